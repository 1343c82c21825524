package configRegs.common;

/**
 * SDSP configuration registers (crop/resize units). A name is the register path with '.'
 * replaced by '_', e.g. DNN_RGN_SDSP_A0.SDSP_A.BILINU0.MODE_NEAREST.
 */
public enum CfgConvRegisters {
    DNN_RGN_SDSP_A0_SDSP_A_NCO2DU0_NITEMS_OUT_X,
    DNN_RGN_SDSP_A0_SDSP_A_NCO2DU0_NITEMS_OUT_Y,
    DNN_RGN_SDSP_A0_SDSP_A_BILINU0_NITEMS_IN_X,
    DNN_RGN_SDSP_A0_SDSP_A_BILINU0_NITEMS_IN_Y,
    DNN_RGN_SDSP_A0_SDSP_A_BILINU0_MODE_4BUFFERS,
    DNN_RGN_SDSP_A0_SDSP_A_BILINU0_MODE_NEAREST
}
