/*
 * Stand-in for RootTools (com.stericson.RootTools), a library for running shell commands as root,
 * which no package registry serves. Only the members the app calls. It runs commands in a plain
 * "sh -c" shell, with the app's own user id: it does not gain root. isRootAvailable() tells
 * whether an "su" binary is on the PATH, isAccessGiven() whether that plain shell runs as root.
 */
package com.stericson.RootTools;

import com.stericson.RootTools.execution.Shell;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public class RootTools {

    /**
     * When true, each command is logged before it runs.
     */
    public static boolean debugMode = false;

    /**
     * @return true when an executable "su" is found in a directory of the PATH
     */
    public static boolean isRootAvailable() {
        String path = System.getenv("PATH");
        if (path == null) {
            return false;
        }
        for (String dir : path.split(File.pathSeparator)) {
            File su = new File(dir, "su");
            if (su.isFile() && su.canExecute()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true when the shell that runs the commands has user id 0
     */
    public static boolean isAccessGiven() {
        try {
            // No su is run, so no root prompt appears, unlike RootTools, which asks su for the id
            // and so asks the user to grant access.
            Process process = new ProcessBuilder("sh", "-c", "id -u").redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = reader.readLine();
            process.waitFor();
            return line != null && line.trim().equals("0");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * @param root ignored: the stand-in has only the plain shell
     */
    public static Shell getShell(boolean root) {
        return new Shell();
    }
}
