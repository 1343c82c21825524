package dsp.common;

import logger.Logger;

/** Run options shared by the whole process. */
public class TestOptions {
    private static TestOptions instance;

    public final Logger logger = Logger.getInstance();
    // Debug mode lets the chip be set more than once; switched on by -DdebugMode=true.
    private final boolean debugMode = Boolean.getBoolean("debugMode");

    private TestOptions() {
    }

    public static synchronized TestOptions getInstance() {
        if (instance == null) {
            instance = new TestOptions();
        }
        return instance;
    }

    /** Logs the failure and stops the run when {@code cond} is false. */
    public void assertion(boolean cond, String msg) {
        logger.assertion(cond, msg);
    }

    public boolean isDebugMode() {
        return debugMode;
    }
}
