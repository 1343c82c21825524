package logger;

import java.util.LinkedHashMap;
import java.util.Map;

/** Process-wide log: info to stdout, errors to stderr. Errors never throw; assertions do. */
public class Logger {
    private static Logger instance;

    // Registered hardware ids and their labels; the latest label of an id wins.
    private final Map<Integer, String> hwIds = new LinkedHashMap<>();

    private Logger() {
    }

    public static synchronized Logger getInstance() {
        if (instance == null) {
            instance = new Logger();
        }
        return instance;
    }

    public void info(String msg) {
        System.out.println("INFO: " + msg);
    }

    public void error(String msg) {
        System.err.println("ERROR: " + msg);
    }

    /** Logs {@code msg} as an error when the expected condition does not hold. */
    public void error(boolean cond, String msg) {
        if (!cond) {
            error(msg);
        }
    }

    /** Logs the failure and stops the run when {@code cond} is false. */
    public void assertion(boolean cond, String msg) {
        if (!cond) {
            error(msg);
            throw new AssertionError(msg);
        }
    }

    /** Registers a hardware id with its label and logs it. */
    public void addHwId(int hwId, String label) {
        hwIds.put(hwId, label);
        info(String.format("hwId 0x%x: %s", hwId, label));
    }
}
