package hwDescManager.common;

/** Fixed register values. ICM bits: 0 = DFM write, 1 = DFM read, 2 = read on out port 1. */
public class CfgConst {
    /** RMA_CFG value of an empty command that only enables chaining. */
    public static final int CHAIN_ENABLE_ONLY = 1;

    public static final int COPY_ICM_NODFM = 0;
    public static final int COPY_ICM_DFM_WRITE = 1;
    public static final int COPY_ICM_DFM_READ_OUT_PORT0 = 2;
    public static final int COPY_ICM_DFM_READ_OUT_PORT1 = 6;
    public static final int COPY_ICM_DFM_READ_WRITE = 3;

    // Restart mask bits: 0 = DFM write, 1 = DFM read.
    public static final int COPY_RSTRT_MSK_NODFM = 0;
    public static final int COPY_RSTRT_MSK_DFM_WRITE = 1;
    public static final int COPY_RSTRT_MSK_DFM_READ = 2;
    public static final int COPY_RSTRT_MSK_DFM_READ_WRITE = 3;

    private CfgConst() {
    }
}
