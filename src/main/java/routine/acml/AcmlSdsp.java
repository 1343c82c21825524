package routine.acml;

import controlResources.common.EngCapabilities;

import dsp.common.Message;
import dsp.common.TestOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Contain routines list mapping to associated binary files
 * SDSP-A or SDSP-C, depends on enumeration type
 * The context of this object is hardware depended.
 */
public class AcmlSdsp {

    private final EngCapabilities.EngineType engineType;
    private final List<AcmlFunc> acmlFuncList = new ArrayList<>();
    private final List<String> routinesNamesList = new ArrayList<>();

    private static AcmlSdsp acmlSdspA = null; // Singleton !
    private static AcmlSdsp acmlSdspC = null; // Singleton !
    private static AcmlSdsp acmlScpu = null; // Singleton !

    private AcmlSdsp(EngCapabilities.EngineType engineType) {

        this.engineType = engineType;

        acmlFuncList.clear();
        routinesNamesList.clear();
    }

    public static void init() {
        // Drops only the A and C instances, so the next getter builds an empty one. The SCPU
        // instance keeps its routines.
        acmlSdspA = null;
        acmlSdspC = null;
    }

    /**
     * Any type other than DSPA or DSPC goes to the SCPU instance. Each instance is created on
     * first request.
     */
    public static AcmlSdsp getSdsp(EngCapabilities.EngineType engineType) {
        if (engineType == EngCapabilities.EngineType.DSPA) return getSdspA();
        else if (engineType == EngCapabilities.EngineType.DSPC) return getSdspC();
        else return getScpus();
    }

    // singleton - One for All
    public static AcmlSdsp getSdspA() {
        if (acmlSdspA == null) {
            acmlSdspA = new AcmlSdsp(EngCapabilities.EngineType.DSPA);
        }
        return acmlSdspA;
    }

    // singleton - One for All
    public static AcmlSdsp getSdspC() {
        if (acmlSdspC == null) {
            acmlSdspC = new AcmlSdsp(EngCapabilities.EngineType.DSPC);
        }
        return acmlSdspC;
    }

    /*
     * Tiger Caracal SCPU contexts
     */
    public static AcmlSdsp getScpus() {
        if (acmlScpu == null) {
            acmlScpu = new AcmlSdsp(EngCapabilities.EngineType.SCPU);
        }
        return acmlScpu;
    }

    public List<String> getRoutineNamesList() {
        return routinesNamesList;
    }

    /**
     * Appends without the name check used by add.
     */
    public void addRoutneName(String name) {
        routinesNamesList.add(name);
    }

    public List<AcmlFunc> getAcmlFuncList() {
        return acmlFuncList;
    }

    public void addAcmlFuncList(AcmlFunc routne) {
        acmlFuncList.add(routne);
    }

    /*
     * Add AcmlFunc object to common list.
     * Rule:
     * don't owerride existented
     */
    public void add(AcmlFunc acmlFunc) {
        // The first routine registered under a name wins, and later ones with that name are
        // dropped. This keeps both lists the same length and in step.
        String routineName = acmlFunc.getRoutineName();
        if (!routinesNamesList.contains(routineName)) {
            routinesNamesList.add(routineName);
            acmlFuncList.add(acmlFunc);
        }
    }

    /*
     * Check whether a routine with this name was already added.
     */
    public boolean isExist(String name) {
        return routinesNamesList.contains(name);
    }

    /*
     * Save full sDSP routine list in file.
     */
    public void saveRoutinesList(String fileName) throws RuntimeException {

        TestOptions.getInstance().logger.info("save: " + fileName);

        StringBuilder string = new StringBuilder();
        for (String routinesNames : routinesNamesList) {
            // Every name, including the last, ends with "\n".
            string.append(routinesNames).append("\n");
        }

        Message message = new Message(string.toString());
        message.toFile(fileName);
    }

    /*
     * Save full sDSP binary routine in file. As in input base, but with cumulated line addresses.
     */
    public void saveBin(String fileName) throws RuntimeException {

        TestOptions.getInstance().logger.info("save: " + fileName);

        // Line addresses run on across routines: a 3-line routine followed by a 2-line one gives
        // 0x0000 to 0x0004. Addresses have at least four hex digits. Separators go only between
        // lines, so there is no trailing line break.
        String string = "";
        int instNum = 0;
        for (AcmlFunc acmlFunc : acmlFuncList) {
            String[] bin = acmlFunc.getBin();
            for (int id = 0; id < bin.length; id++) {
                if (instNum != 0) string += System.lineSeparator();
                string += String.format("0x%04X", instNum);
                instNum++;
                string += ": " + bin[id];
            }
        }

        Message message = new Message(string);
        message.toFile(fileName);
    }

    /*
     *  Check that all routine instances inside have the expected bit width
     */
    public boolean isSdspWidthValid(int expectedWidth) {
        boolean valid = true;
        // Checks every routine, logging each mismatch rather than stopping at the first. A routine
        // without data lines reports width 0.
        for (AcmlFunc acmlFunc : acmlFuncList) {
            int width = acmlFunc.getBinWidth();
            if (width != expectedWidth) {
                TestOptions.getInstance().logger.info("Width size in "
                        + acmlFunc.getClass().getSimpleName() + " is: " + width
                        + ". Should be " + expectedWidth);
                valid = false;
            }
        }
        return valid;
    }

    public static void clearSdsp() {
        acmlSdspA = null;
        acmlSdspC = null;
    }
}
