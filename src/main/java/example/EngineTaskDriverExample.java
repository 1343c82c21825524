/*
 * Runs a two-box pipeline end to end. main checks the arguments and picks the chip, then builds a
 * copy box and a ReLU box that are linked by one L1 tensor. It converts both with tdbToEtd and
 * prints each result through print, then the restart and boot lists. Last, it writes four listing
 * files. tensor builds every descriptor, and chip parses the chip name.
 */
package example;

import cfgModel.Command;
import cfgModel.Config;
import cfgModel.ConfigList;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import dsp.common.EtensorDescriptor;
import dsp.common.Shape;
import dsp.common.TensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.CopyEngTdb;
import dsp.etdmodel.boxes.ReluTdb;

import engineTask.sdspCommon.EngineTaskDriverSys;
import engineTask.sdspCommon.IEngineTaskDriverSysApi;

import hwDescManager.common.HwDescSystems;

import java.io.File;
import java.util.List;

import routine.acml.AcmlSdsp;

import services.graph.basic.Node;

/**
 * Does what the calling compiler does: selects a chip, hands boxes to the engine-task driver and
 * prints each box's configuration, then the restart and boot configurations, and saves the
 * routine list and binary listing.
 * Usage: EngineTaskDriverExample CARACAL|TIGER|LYNX outputFolder
 */
public class EngineTaskDriverExample {

    public static void main(String[] args) {
        // Any argument count other than two skips parsing, and an unknown chip name also yields
        // null. Both end with the usage line and exit status 2; an unknown name prints its own
        // message first.
        HwDescSystems chip = args.length == 2 ? chip(args[0]) : null;
        if (chip == null) {
            System.err.println("usage: EngineTaskDriverExample CARACAL|TIGER|LYNX outputFolder");
            System.exit(2);
        }
        // The driver singleton is initialised and given the chip before the API is fetched and
        // before any box is converted.
        EngineTaskDriverSys.init();
        EngineTaskDriverSys.getInstance().setCrSystem(chip);
        IEngineTaskDriverSysApi api = EngineTaskDriverSys.getInstance().getEngineTaskDriverSysApi();

        // a 64x16 feature map of 8-bit values copied from L2 into the vector engine's memory,
        // then a ReLU from there back into L2
        CopyEngTdb copy = new CopyEngTdb("copyIn");
        // The source is in L2 at 0x1000. The destination, L1_SDSPA at 0x200 with a 64x16 shape, is
        // the same bank, address and shape that relu reads below, which links the two boxes.
        copy.setInPort(CopyEngTdb.inPort, tensor(MemBankNames.L2, 0x1000, 64, 16));
        copy.setOutPortData(CopyEngTdb.outPort, tensor(MemBankNames.L1_SDSPA, 0x200, 64, 16));
        ReluTdb relu = new ReluTdb("relu");
        // ReluTdb is a SizeConstrainsTdb, so its ports use the input0/output0 names rather than
        // constants.
        relu.setInPort("input0", tensor(MemBankNames.L1_SDSPA, 0x200, 64, 16));
        relu.setOutPortData("output0", tensor(MemBankNames.L2, 0x2000, 64, 16));
        relu.setParamData(ReluTdb.funcName, "Relu");

        // Boxes go in copy first, then relu. Each returned node is cast to EtdBox, so a node of
        // another type would throw ClassCastException.
        for (Node etd : api.tdbToEtd(List.<Node>of(copy, relu))) {
            EtdConfigSet set = ((EtdBox<?>) etd).getConfiguration();
            // A null info string prints nothing rather than the word null.
            String info = set.getEtdInfo() == null ? "" : " " + set.getEtdInfo();
            System.out.println("== " + etd.getName() + " (" + etd.getNodeType() + "): " + set.getEtdName() + info);
            for (Command command : set.getCommands()) {
                for (ConfigList list : command.getEngCfgList()) {
                    print(list);
                }
            }
        }
        System.out.println("== restart");
        print(api.getRestartVal());
        System.out.println("== boot A");
        print(api.getBootA());
        System.out.println("== boot C");
        print(api.getBootC());

        // The result of mkdirs is not checked, and an existing folder is simply reused.
        File folder = new File(args[1]);
        folder.mkdirs();
        // SDSP-A and SDSP-C each get a routine list and a binary listing, four files in all.
        AcmlSdsp.getSdspA().saveRoutinesList(new File(folder, "sdspa_routines.txt").getPath());
        AcmlSdsp.getSdspA().saveBin(new File(folder, "sdspa_bin.txt").getPath());
        AcmlSdsp.getSdspC().saveRoutinesList(new File(folder, "sdspc_routines.txt").getPath());
        AcmlSdsp.getSdspC().saveBin(new File(folder, "sdspc_bin.txt").getPath());
    }

    /**
     * Compares the exact, case-sensitive enum name against these three chips only; anything else,
     * e.g. "lynx", prints a message and returns null.
     */
    private static HwDescSystems chip(String name) {
        for (HwDescSystems chip : List.of(HwDescSystems.CARACAL, HwDescSystems.TIGER, HwDescSystems.LYNX)) {
            if (chip.name().equals(name)) {
                return chip;
            }
        }
        System.err.println("Unknown chip: " + name);
        return null;
    }

    /**
     * dims become both the shape and, through getDimDistances, the strides. For example, 64, 16
     * gives a 64x16 mantissa starting at base in the given bank.
     */
    private static EtensorDescriptor tensor(MemBankNames bank, int base, int... dims) {
        Shape shape = new Shape(dims);
        // one shared exponent, kept in no memory bank, so only the mantissa is moved
        TensorDescriptor exp = new TensorDescriptor(new Shape(1), List.of(1), 0, 8, 32, 0, MemBankNames.NONE);
        return new EtensorDescriptor(new TensorDescriptor(shape, shape.getDimDistances(), base, 8, 32, 0, bank), exp);
    }

    /**
     * Prints one header per config list, leaving out the routine when its name is null, then one
     * row per config.
     */
    private static void print(ConfigList list) {
        String routine = list.getRoutineName() == null ? "" : " routine " + list.getRoutineName();
        System.out.println("  engine " + list.getEngineType() + " " + list.getEngAlloc() + routine);
        for (Config cfg : list.getCfgList()) {
            // addrStr is padded to 28 columns and the address is printed as six hex digits with
            // leading zeros (0x1234 prints as 0x001234). The value follows in hex, with an
            // argument marker where the config is flagged.
            System.out.printf("    %-28s 0x%06X 0x%X%s%n", cfg.addrStr, cfg.addr, cfg.value,
                    cfg.isArgumentConfig() ? " (argument)" : "");
        }
    }
}
