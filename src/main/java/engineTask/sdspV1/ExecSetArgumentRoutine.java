/*
 * Builds a command that runs the SetArgument16Bit routine with a value pointer, a multiplier and
 * an argument slot address at 0xff00 plus the argument id.
 */
package engineTask.sdspV1;

import cfgModel.Command;
import cfgModel.EtdBox;

import routine.acml.RoutineAdapter;
import routine.sdspV1.api.sdspa.SetArgument16Bit;

public class ExecSetArgumentRoutine {

  public static Command exec(int argId, int increment, int valuePtr, EtdBox etd, boolean init){
    SetArgument16Bit routine1 = new SetArgument16Bit();
    Command command = new Command();
    routine1.set("IN_VALUE_PTR", valuePtr);
    routine1.set("MULTIPY_VALUE", increment);
    // argId 5 gives address 0xff05.
    int writeAddress = 0xff00 + argId;
    routine1.set("WRITE_TO_ARGUMENT_PTR", writeAddress);
    command.add(RoutineAdapter.getConfigList(routine1));
    // The split value is the increment, raised by 17 on init, so increment 3 gives 20.
    command.splitValue = increment;
    if (init) {
      command.splitValue += 17;
    }
    return command;
  }

}
