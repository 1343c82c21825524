/*
 * Holds one routine's program image and its argument configuration for an SDSP engine. Arguments
 * are first registered by name and id with put, then given values with set, which appends to
 * configList at the id shifted left by WorkInProcess.addressAdjust. getConfigList checks that
 * configList's size equals the number of registered names. The binary is a list whose first
 * element holds data lines and whose second holds mask lines, each a string of binary digits,
 * which the hex methods pack into byte buffers. addToSdsp registers the routine in the AcmlSdsp
 * list for its engine type, where the routine name keeps duplicates out.
 */
package routine.acml;

import cfgModel.Config;
import cfgModel.ConfigList;

import controlResources.common.EngCapabilities;
import controlResources.common.EnginesCommon;
import controlResources.common.EnginesTigerCaracal;
import controlResources.common.IEngines;

import dsp.common.TestOptions;
import dsp.common.Tuple2;

import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lynxWorkInProcess.WorkInProcess;

/**
 * Provides services over routine configuration
 */
public class AcmlFunc {
    private EngCapabilities.EngineType engineType; // analog of SdspInstance, choose DSPC or DSPA
    private IEngines engAlloc = EnginesCommon.UNDEFINED; // kernel load engine
    private final Map<String, Integer> argsMap = new LinkedHashMap<>(); // "TRANSFER_SIZE", "DATAIN_BASE_ADDR", etc.
    private List<String[]> bin;
    /**
     * Key AcmlSdsp uses to keep one entry per routine; the two-argument constructor takes the
     * runtime class's simple name, so all instances of one subclass share a name.
     */
    private final String routineName;
    public ConfigList configList;

    public AcmlFunc(EngCapabilities.EngineType engineType, List<String[]> bin) {
        this.engineType = engineType;
        // engineType must be assigned before setAllocEngine reads it, and engAlloc must be set
        // before it is handed to the new ConfigList.
        setAllocEngine();
        this.bin = bin;
        configList = new ConfigList(engineType);
        configList.setEngAlloc(engAlloc);
        this.routineName = this.getClass().getSimpleName();
    }

    public AcmlFunc(EngCapabilities.EngineType engineType, List<String[]> bin, String routineName) {
        this.engineType = engineType;
        setAllocEngine();
        this.bin = bin;
        configList = new ConfigList(engineType);
        configList.setEngAlloc(engAlloc);
        this.routineName = routineName;
    }

    public String getRoutineName() {
        return this.routineName;
    }

    public void setEngineType(EngCapabilities.EngineType engineType) {
        this.engineType = engineType;
    }

    private void setAllocEngine() {
        // DSPA maps to SDSP_A, DSPC to SDSP_C, and any other type, null included, falls to SCPU.
        if (engineType == EngCapabilities.EngineType.DSPA) engAlloc = EnginesTigerCaracal.SDSP_A;
        else                               if (engineType == EngCapabilities.EngineType.DSPC) engAlloc = EnginesTigerCaracal.SDSP_C;
        else                               engAlloc = EnginesTigerCaracal.SCPU;
    }

    public void setBin(List<String[]> bin) {
        this.bin = bin;
    }

    public void addToSdsp() {
        // AcmlSdsp.add keeps the first routine registered under a name, so a later call with the
        // same name adds nothing.
        AcmlSdsp.getSdsp(engineType).add(this); // add to sdsp_A or sdsp_C list of this routine (if not added before)
    }

    public static boolean isExist(EngCapabilities.EngineType engineType, String routineName) {
        return AcmlSdsp.getSdsp(engineType).isExist(routineName);
    }

    /*
     * Return the current config, checking it matches the registered arguments
     */
    public ConfigList getConfigList() {
        configList.setRoutineName(this.routineName);
        // With assertions disabled the assert(false) does nothing, so a mismatch is only logged
        // and the list is still returned.
        if (configList.size() != argsMap.size()) {
            TestOptions.getInstance().logger.error("ERROR AcmlFunc 1:" + this.getClass().getSimpleName()
                    + ", configList.size()=" + configList.size()
                    + ", argsMap.size()=" + argsMap.size() + ", Not Match!!!");
            assert (false);
        }
        return configList;
    }

    /*
     * Register an argument name with its id, to be used later by set(name, value)
     */
    public void put(String name, Integer id) {
        // Re-registering a name replaces its id while the LinkedHashMap keeps its original
        // position.
        argsMap.put(name, id);
    }

    /**
     * Register series of argument names and ids.
     *
     * @param map series of (flag, id)
     */
    public void put(Map<String, Integer> map) {
        for (Map.Entry<String, Integer> pair : map.entrySet()) {
            argsMap.put(pair.getKey(), pair.getValue());
        }
    }

    /**
     * The unused int only separates this overload from put(Map<String, Integer>), which would
     * otherwise erase to the same signature. The id is the first element of each tuple.
     */
    public void put(Map<String, Tuple2<Integer, Integer> > map, int dummy) {
        for (var entry : map.entrySet()) {
            put(entry.getKey(), entry.getValue().first);
        }
    }

    public void set(String name, int valueNum) {
        // An unregistered name is logged and, with assertions off, ignored, so nothing is added to
        // configList.
        if (!argsMap.containsKey(name)) {
            TestOptions.getInstance().logger.error("ERROR AcmlFunc 3:" + this.getClass().getSimpleName() + "." + name + ": Not found!!!");
            assert (false);
            return;
        }
        configList.add(argsMap.get(name) << WorkInProcess.addressAdjust, name, valueNum);
    }

    public void setArgument(int argId) {
        // Builds a config with first value 0 under the fixed name "DNN_REST_ARG_DATA"; setArgument
        // appends it to configList, getArgument only returns a new one, and neither touches
        // argsMap.
        Config config = new Config(0, "DNN_REST_ARG_DATA", argId, true);
        configList.add(config);
    }

    public Config getArgument(int argId) {
        return new Config(0, "DNN_REST_ARG_DATA", argId, true);
    }

    public int getBinSize() {
        return bin.get(0).length;
    }

    public int getBinDataSize() {
        return bin.get(0).length;
    }

    public int getBinMaskSize() {
        return bin.get(1).length;
    }

    public int getBinWidth() {
        // Width is the character count of the first data line, i.e. bits per line; it is 0 when
        // bin is null or has no data lines.
        if (bin != null && bin.get(0).length > 0) {
            return bin.get(0)[0].length();
        }
        return 0;
    }

    public int getArgsSize() {
        return argsMap.size();
    }

    public String[] getBin() {
        return bin.get(0);
    }

    public String[] getDataBin() {
        return bin.get(0);
    }

    public String[] getMaskBin() {
        return bin.get(1);
    }

    private void revByteArr(byte[] in) {
        // Reverses in place by swapping from both ends toward the middle; null is ignored.
        if (in == null) return;
        int indx1 = 0;
        int indx2 = in.length - 1;

        while (indx2 > indx1) {
             byte curr = in[indx2];
             in[indx2--] = in[indx1];
             in[indx1++] = curr;
        }
    }

    /*
     * Return routine binary as byte-reversed lines of width / 8 bytes, padded with zero bytes
     */
    public byte [] getHex(int width) {

        // Each line gets width / 8 bytes, so width should be a multiple of 8; the buffer starts
        // zeroed, so lines with fewer significant bytes are padded with trailing zero bytes.
        byte[] buffer = new byte[bin.get(0).length * (width / 8)];

        for (int line = 0; line < bin.get(0).length; line++) {
            BigInteger bigInteger = new BigInteger(bin.get(0)[line], 2);
            // toByteArray is big-endian and may add a leading 0x00 sign byte; after reversal that
            // byte sits last and Math.min drops it. Example, width 16, line "1000000000000001":
            // toByteArray gives 00 80 01, reversed 01 80 00, and the first two bytes 01 80 are
            // copied.
            byte[] byteArray = bigInteger.toByteArray();
            revByteArr(byteArray);
            System.arraycopy(byteArray, 0, buffer, line * (width / 8), Math.min(byteArray.length, width / 8));
        }
        return buffer;
    }

    public byte [] getDataHex() {
        // Same packing as getHex(512): 64 bytes per data line.
        byte[] buffer = new byte[bin.get(0).length * 64];

        for (int line = 0; line < bin.get(0).length; line++) {
            BigInteger bigInteger = new BigInteger(bin.get(0)[line], 2);
            byte[] byteArray = bigInteger.toByteArray();
            revByteArr(byteArray);
            System.arraycopy(byteArray, 0, buffer, line * 64, Math.min(byteArray.length, 64));
        }
        return buffer;
    }

    public byte [] getMaskHex() {
        // Mask lines come from bin element 1 and are packed the same way, 64 bytes each.
        byte[] buffer = new byte[bin.get(1).length * 64];

        for (int line = 0; line < bin.get(1).length; line++) {
            BigInteger bigInteger = new BigInteger(bin.get(1)[line], 2);
            byte[] byteArray = bigInteger.toByteArray();
            revByteArr(byteArray);
            System.arraycopy(byteArray, 0, buffer, line * 64, Math.min(byteArray.length, 64));
        }
        return buffer;
    }

    public EngCapabilities.EngineType getEngineType() {
        return this.engineType;
    }
}
