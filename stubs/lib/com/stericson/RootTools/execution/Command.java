/*
 * Stand-in for RootTools' Command (com.stericson.RootTools.execution), which no package registry
 * serves; see RootTools.java. A command line (several are run one after the other) with the
 * callbacks that Shell.add reports to.
 */
package com.stericson.RootTools.execution;

public abstract class Command {

    private final int id;
    private final String[] command;

    public Command(int id, String... command) {
        this.id = id;
        this.command = command;
    }

    int getId() {
        return id;
    }

    /**
     * @return the command lines, joined to run in order
     */
    String getCommand() {
        StringBuilder sb = new StringBuilder();
        for (String line : command) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(line);
        }
        return sb.toString();
    }

    /**
     * Receives each output line (stdout and stderr); by default hands it to commandOutput.
     */
    public void output(int id, String line) {
        commandOutput(id, line);
    }

    public abstract void commandOutput(int id, String line);

    /**
     * The command could not be run or was cut off.
     */
    public abstract void commandTerminated(int id, String reason);

    /**
     * The command ended with exitCode.
     */
    public abstract void commandCompleted(int id, int exitCode);
}
