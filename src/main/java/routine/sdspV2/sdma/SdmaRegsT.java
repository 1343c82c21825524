/*
 * Maps each per-axis setting of the sdma N-dimensional address generators, zero padding and slicer
 * onto its register identifier. There is one table per setting, and the entry for axis or base i
 * sits at index i. Callers such as Slicer loop an axis index over a table and pair the chosen
 * register with a value taken from the tensor shapes, so a table's order decides which axis each
 * register receives. The int constants give the loop bounds and the table sizes that these loops
 * rely on.
 */
package routine.sdspV2.sdma;

import controlResources.common.SdmaRegsE;

public class SdmaRegsT
{
    // unity sdma NdDim AGUs registers
    // --------------------------------
    static public final SdmaRegsE srcMeminc[] =
    {
        SdmaRegsE.ZPAD_MULT_AXIS_0,
        SdmaRegsE.ZPAD_MULT_AXIS_1,
        SdmaRegsE.ZPAD_MULT_AXIS_2,
        SdmaRegsE.ZPAD_MULT_AXIS_3
    };

    /**
     * The source increment, repeat, offset and modulo tables each map index 0..3 to the registers
     * numbered 1..4, so index i selects register i+1.
     */
    static public final SdmaRegsE srcInc[]   =
            {
                    SdmaRegsE.SRC_ND_AGU_INC_1,
                    SdmaRegsE.SRC_ND_AGU_INC_2,
                    SdmaRegsE.SRC_ND_AGU_INC_3,
                    SdmaRegsE.SRC_ND_AGU_INC_4,
            };
    static public final SdmaRegsE srcRpt[]   =
            {
                    SdmaRegsE.SRC_ND_AGU_RPT_1,
                    SdmaRegsE.SRC_ND_AGU_RPT_2,
                    SdmaRegsE.SRC_ND_AGU_RPT_3,
                    SdmaRegsE.SRC_ND_AGU_RPT_4,
            };
    static public final SdmaRegsE srcOff[]   =
            {
                    SdmaRegsE.SRC_ND_AGU_OFST_1,
                    SdmaRegsE.SRC_ND_AGU_OFST_2,
                    SdmaRegsE.SRC_ND_AGU_OFST_3,
                    SdmaRegsE.SRC_ND_AGU_OFST_4,
            };
    static public final SdmaRegsE srcMod[]   =
            {
                    SdmaRegsE.SRC_ND_AGU_MOD_1,
                    SdmaRegsE.SRC_ND_AGU_MOD_2,
                    SdmaRegsE.SRC_ND_AGU_MOD_3,
                    SdmaRegsE.SRC_ND_AGU_MOD_4,
            };

    /**
     * Sink memory increment per axis. Slicer writes all four entries from the input meminc, and in
     * one of its modes it then adds index 2 again with value 0.
     */
    static public final SdmaRegsE snkMeminc[] =
            {
                    SdmaRegsE.SNK_MULT_AXIS_0,  // TODO change name to be fixed
                    SdmaRegsE.SNK_MULT_AXIS_1,
                    SdmaRegsE.SNK_MULT_AXIS_2,
                    SdmaRegsE.SNK_MULT_AXIS_3
            };
    static public final SdmaRegsE snkInc[]   =
            {
                    SdmaRegsE.SNK_ND_AGU_INC_1,
                    SdmaRegsE.SNK_ND_AGU_INC_2,
                    SdmaRegsE.SNK_ND_AGU_INC_3,
                    SdmaRegsE.SNK_ND_AGU_INC_4
            };
    static public final SdmaRegsE snkRpt[]   =
            {
                    SdmaRegsE.SNK_ND_AGU_RPT_1,
                    SdmaRegsE.SNK_ND_AGU_RPT_2,
                    SdmaRegsE.SNK_ND_AGU_RPT_3,
                    SdmaRegsE.SNK_ND_AGU_RPT_4
            };
    static public final SdmaRegsE snkOff[]   =
            {
                    SdmaRegsE.SNK_ND_AGU_OFST_1,
                    SdmaRegsE.SNK_ND_AGU_OFST_2,
                    SdmaRegsE.SNK_ND_AGU_OFST_3,
                    SdmaRegsE.SNK_ND_AGU_OFST_4
            };
    static public final SdmaRegsE snkMod[]   =
            {
                    SdmaRegsE.SNK_ND_AGU_MOD_1,
                    SdmaRegsE.SNK_ND_AGU_MOD_2,
                    SdmaRegsE.SNK_ND_AGU_MOD_3,
                    SdmaRegsE.SNK_ND_AGU_MOD_4,
            };


    /**
     * Zero-padding low and high threshold registers for source axes 0 to 3, indexed the same way
     * as srcMeminc.
     */
    static public final SdmaRegsE srcZpadThrLow[]  =
            {
                    SdmaRegsE.ZPAD_THRESH_LW_AXIS_0,
                    SdmaRegsE.ZPAD_THRESH_LW_AXIS_1,
                    SdmaRegsE.ZPAD_THRESH_LW_AXIS_2,
                    SdmaRegsE.ZPAD_THRESH_LW_AXIS_3
            };
    static public final SdmaRegsE srcZpadThrHigh[] =
            {
                    SdmaRegsE.ZPAD_THRESH_HGH_AXIS_0,
                    SdmaRegsE.ZPAD_THRESH_HGH_AXIS_1,
                    SdmaRegsE.ZPAD_THRESH_HGH_AXIS_2,
                    SdmaRegsE.ZPAD_THRESH_HGH_AXIS_3
            };

    /**
     * Slicer keep-window bounds per sink axis. Slicer fills index i with the leading cut and with
     * the last kept position of axis i, and it reads all four entries, so this table must hold at
     * least maxDimSizesAgu entries.
     */
    static public final SdmaRegsE sinkSlicerThrLow[]  =// slicer low thresh
            {
                    SdmaRegsE.SLICER_THRESH_LW_AXIS_0,
                    SdmaRegsE.SLICER_THRESH_LW_AXIS_1,
                    SdmaRegsE.SLICER_THRESH_LW_AXIS_2,
                    SdmaRegsE.SLICER_THRESH_LW_AXIS_3,

            };
    static public final SdmaRegsE sinkSlicerThrHigh[] =//for slicer
            {
                    SdmaRegsE.SLICER_THRESH_HGH_AXIS_0,
                    SdmaRegsE.SLICER_THRESH_HGH_AXIS_1,
                    SdmaRegsE.SLICER_THRESH_HGH_AXIS_2,
                    SdmaRegsE.SLICER_THRESH_HGH_AXIS_3

            };

    /**
     * Each base table holds numOfBases entries, with every base split into a low and a high
     * register. A full address for base i therefore needs both snkBaseLow[i] and snkBaseHigh[i].
     */
    static public final SdmaRegsE snkBaseLow[] =
            {
                    SdmaRegsE.SNK_ND_AGU_BASE_0_LOW,
                    SdmaRegsE.SNK_ND_AGU_BASE_1_LOW,
                    SdmaRegsE.SNK_ND_AGU_BASE_2_LOW,
            };
    static public final SdmaRegsE snkBaseHigh[] =
            {
                    SdmaRegsE.SNK_ND_AGU_BASE_0_HIGH,
                    SdmaRegsE.SNK_ND_AGU_BASE_1_HIGH,
                    SdmaRegsE.SNK_ND_AGU_BASE_2_HIGH,
                    // TODO add the higher bases

            };

    static public final SdmaRegsE srcBaseLow[] =
            {
                    SdmaRegsE.SRC_ND_AGU_BASE_0_LOW, // TODO add the higher base as well
                    SdmaRegsE.SRC_ND_AGU_BASE_1_LOW,
                    SdmaRegsE.SRC_ND_AGU_BASE_2_LOW,
            }; // TODO replace to ord
    static public final SdmaRegsE srcBaseHigh[] =
            {
                    SdmaRegsE.SRC_ND_AGU_BASE_0_HIGH, // TODO add the higher base as well
                    SdmaRegsE.SRC_ND_AGU_BASE_1_HIGH,
                    SdmaRegsE.SRC_ND_AGU_BASE_2_HIGH,
            }; // TODO replace to ord

    /**
     * Number of axes the address generators handle. Slicer loops dim from 0 up to this bound and
     * indexes the sink tables with it, so every table read in those loops needs this many entries.
     */
    static public final int maxDimSizesAgu=4;
    static public final int maxDimSizesZp=3;



    /**
     * Count of base registers per side, matching the three entries in each base table.
     */
    static public final int numOfBases=3; // constant data structure


}
