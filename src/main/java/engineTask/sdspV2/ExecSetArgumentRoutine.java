/*
 * Builds one command that runs the 16-bit set-argument routine. The routine is given the value
 * pointer, the increment as its multiply value, and a write address of ASIP_TO_ARGUMENT_ADDRESS +
 * argId. FindMaxVectorEtd uses it to fill argument slots 0 and 1.
 */
package engineTask.sdspV2;

import asminstruction.CSMAddresses;

import cfgModel.Command;
import cfgModel.EtdBox;

import routine.acml.RoutineAdapter;
import routine.sdspV2.api.sdspa.SetArgument16Bit;

public class ExecSetArgumentRoutine {

    public static Command exec(int argId, int increment, int valuePtr, EtdBox etd, boolean init){
        SetArgument16Bit routine = new SetArgument16Bit();
        Command command = new Command();

        routine.set("IN_VALUE_PTR", valuePtr);       // Address of increment value register
        routine.set("MULTIPY_VALUE", increment);
        final int writeAddress = CSMAddresses.ASIP_TO_ARGUMENT_ADDRESS + argId;
        routine.set("WRITE_TO_ARGUMENT_PTR_HIGH", 0);
        routine.set("WRITE_TO_ARGUMENT_PTR_LOW", writeAddress);
        command.add( RoutineAdapter.getConfigList(routine) );
        command.splitValue = increment;
        // splitValue starts as the increment and is raised by 17 for init; an increment of 4 gives
        // 21.
        if (init) {
            command.splitValue = command.splitValue + 17;
        }

        return command;
    }
}
