package cfgModel;

import java.util.ArrayList;
import java.util.List;

/** One command: engine programs issued together, in the order they were added. */
public class Command {
    public boolean closeCmnd = true;
    /** Grouping/split key read by the downstream scheduler. */
    public int splitValue = 0;
    private final List<ConfigList> engCfgList = new ArrayList<>();
    private Integer expectedCycles;

    public Command() {
    }

    public Command(boolean closeCmnd) {
        this.closeCmnd = closeCmnd;
    }

    /** Appends one engine program; empty lists are kept. */
    public void add(ConfigList list) {
        engCfgList.add(list);
    }

    /** Appends the other command's programs in order; this command keeps its own flags. */
    public void add(Command other) {
        engCfgList.addAll(other.getEngCfgList());
    }

    public List<ConfigList> getEngCfgList() {
        return engCfgList;
    }

    public Integer getExpectedCycles() {
        return expectedCycles;
    }

    public void setExpectedCycles(Integer cycles) {
        this.expectedCycles = cycles;
    }
}
