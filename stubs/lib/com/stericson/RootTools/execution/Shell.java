/*
 * Stand-in for RootTools' Shell (com.stericson.RootTools.execution), which no package registry
 * serves; see RootTools.java. It runs each added command in its own "sh -c" process on a
 * background thread and reports its output lines and exit code to the Command.
 */
package com.stericson.RootTools.execution;

import com.stericson.RootTools.RootTools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Shell {

    /**
     * Starts the command and returns at once; the command's callbacks follow on a worker thread.
     */
    public Command add(final Command command) {
        final String script = command.getCommand();
        if (RootTools.debugMode) {
            System.out.println("RootTools: " + script);
        }
        // Each command gets its own process, so commands may overlap and no cd or variable carries
        // over, unlike RootTools, which feeds one lasting shell in turn.
        new Thread("RootToolsShell-" + command.getId()) {
            @Override
            public void run() {
                try {
                    Process process = new ProcessBuilder("sh", "-c", script).redirectErrorStream(true).start();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        command.output(command.getId(), line);
                    }
                    command.commandCompleted(command.getId(), process.waitFor());
                } catch (IOException e) {
                    command.commandTerminated(command.getId(), e.getMessage());
                } catch (InterruptedException e) {
                    command.commandTerminated(command.getId(), "interrupted");
                }
            }
        }.start();
        return command;
    }
}
