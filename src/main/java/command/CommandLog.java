/*
 * Records every command string passed to onCommand, one per line, and also logs it with its id.
 * Completion and termination events are ignored, and toString returns the accumulated text in
 * arrival order.
 */
package command;

import t2.Logger;

public class CommandLog extends Command {

    private StringBuilder log = new StringBuilder();

    public CommandLog(int nbCmd, boolean compiledOnly, String... searchedMethods) {
        super(nbCmd, compiledOnly, searchedMethods);
    }

    @Override
    public void onCompleted(int cmdId, int exitCode) {}

    @Override
    public void onCommand(int cmdId, String command) {
        log.append(command).append('\n');
        Logger.log("Command", "ID: " + cmdId + ", " + command);
    }

    @Override
    public void onTerminated(int cmdId, String reason) {}

    @Override
    public String toString() {
        return log.toString();
    }
}
