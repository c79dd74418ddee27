/*
 * Holds three constructor values for subclasses and leaves the three callbacks, each keyed by a
 * command id, for them to define.
 */
package command;

/**
 * A listener for the commands of a run: each command is reported with its id when it is issued,
 * and again when it completes or is terminated.
 */
public abstract class Command {

    protected final int nbCmd;
    protected final boolean compiledOnly;
    protected final String[] searchedMethods;

    public Command(int nbCmd, boolean compiledOnly, String... searchedMethods) {
        this.nbCmd = nbCmd;
        this.compiledOnly = compiledOnly;
        // The varargs array is stored as passed, so if a caller hands in an array and later
        // changes it, the change shows here.
        this.searchedMethods = searchedMethods;
    }

    public abstract void onCompleted(int cmdId, int exitCode);

    public abstract void onCommand(int cmdId, String command);

    public abstract void onTerminated(int cmdId, String reason);
}
