package cfgModel;

import java.util.ArrayList;
import java.util.List;

/** The configuration of one box: its commands in order, plus its display name and info. */
public class EtdConfigSet {
    private final List<Command> commands;
    private final String etdName;
    private final String etdInfo;

    public EtdConfigSet(List<Command> commands, String etdName, String etdInfo) {
        this.commands = new ArrayList<>(commands);
        this.etdName = etdName;
        this.etdInfo = etdInfo;
    }

    public List<Command> getCommands() {
        return commands;
    }

    public String getEtdName() {
        return etdName;
    }

    public String getEtdInfo() {
        return etdInfo;
    }
}
