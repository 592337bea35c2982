/*
 * Kills running apps and changes package states on the device, partly through root shells. A
 * lazily created singleton keeps the first Context and its ActivityManager. The kill methods match
 * running services and processes by substring, and the package methods pass pm enable or pm
 * disable to su. The static runScript family writes a script to run.sh, runs it on a ScriptRunner
 * thread through sh or su -c, collects its output and returns the exit code after at most a
 * timeout. Failures are mostly logged instead of thrown.
 */
package be.quanovik.homecontrol.upgrade.usb;

import android.app.ActivityManager;
import android.content.Context;

import be.quanovik.homecontrol.utils.Log;

import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.execution.Command;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.List;

public class ApplicationHelper {

    public static final String TAG = "ApplicationHelper";

    /**
     * Package acted on by disableHampooApp, enableHampooApp and disableViaRootTools.
     */
    protected static final String HAMPOO_PACKAGE_NAME = "com.hampoo.updatesystem";

    protected static final String DISABLE_PACKAGE_COMMAND = "pm disable";
    protected static final String ENABLE_PACKAGE_COMMAND = "pm enable";

    /**
     * Created by the first getInstance call and never cleared by this class, so later calls ignore
     * the context they pass.
     */
    protected static ApplicationHelper mInstance;

    protected Context mContext;
    protected ActivityManager mActivityManager;

    /**
     * Set once a root probe succeeds and never reset, so later hasRootAccess calls skip the probe.
     */
    private boolean hasroot = false;

    protected ApplicationHelper(Context context) {
        mContext = context;
        mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
    }

    public static ApplicationHelper getInstance(Context context) {

        if (mInstance == null) {
            mInstance = new ApplicationHelper(context);
        }
        return mInstance;
    }

    /**
     * Looks through at most 100 running services and handles only the first whose package name
     * contains the string, so "foo" also matches "com.foo.bar". That pid gets both killProcess and
     * SIGNAL_KILL, further matches keep running, and any exception is only logged.
     */
    public void killService(final String service) {
        Log.d(TAG, "killService: " + service);
        final List<ActivityManager.RunningServiceInfo> runningServices = mActivityManager.getRunningServices(100);
        for (ActivityManager.RunningServiceInfo rs : runningServices) {
            if (rs.service.getPackageName().contains(service)) {
                Log.d(TAG, "sendKILL: PID:" + rs.pid + " " + rs.service.getPackageName());
                try {
                    int pid = android.os.Process.getUidForName(service);
                    Log.d(TAG, "Found PID:" + pid);
                    android.os.Process.killProcess(rs.pid);
                    android.os.Process.sendSignal(rs.pid, android.os.Process.SIGNAL_KILL);
                    android.os.Process.killProcess(pid);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
                break;
            }
        }
    }

    /**
     * Same pattern as killService, but over running app processes matched by a substring of the
     * process name.
     */
    public void killProcess(final String process) {
        Log.d(TAG, "killProcess: " + process);
        final List<ActivityManager.RunningAppProcessInfo> runningServices = mActivityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo rs : runningServices) {
            if (rs.processName.contains(process)) {
                Log.d(TAG, "sendKILL: PID: " + rs.pid + rs.processName);
                try {
                    int pid = android.os.Process.getUidForName(process);
                    Log.d(TAG, "Found PID:" + pid);
                    android.os.Process.killProcess(rs.pid);
                    android.os.Process.sendSignal(rs.pid, android.os.Process.SIGNAL_KILL);
                    android.os.Process.killProcess(pid);
                } catch (Exception e) {
                    Log.d(TAG, e.getMessage());
                }
                break;
            }
        }
    }

    /**
     * Delegates to ActivityManager, which only affects processes of that package that the system
     * treats as background.
     */
    public void killBackgroundProcesses(final String process) {
        Log.d(TAG, "killBackgroundProcesses: " + process);
        mActivityManager.killBackgroundProcesses(process);
    }

    /**
     * Runs the three strategies in order: service, app process, then background processes; each
     * runs even if the one before found nothing.
     */
    public void killApp(final String app) {
        Log.d(TAG, "killApp: " + app);
        killService(app);
        killProcess(app);
        killBackgroundProcesses(app);
    }


    /**
     * Builds "pm disable <name>" and blocks in runCommandInSuWithParam until the shell exits; the
     * name ends up inside double quotes, so it must not contain one.
     */
    protected void disablePackage(String packageName) {
        Log.d(TAG, "disablePackage: " + packageName);
        runCommandInSuWithParam("pm disable " + packageName);
    }

    protected void enablePackage(String packageName) {
        Log.d(TAG, "enablePackage: " + packageName);
        runCommandInSuWithParam("pm enable " + packageName);
    }

    /**
     * Starts an interactive su shell and feeds the command on its stdin; the trailing "exit" line
     * makes the shell end so waitFor can return. Output and exit status are not read.
     */
    protected void runCommandInSu(String command) {
        Log.d(TAG, "runCommandInSu: " + command);
        try {
            Process process = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            os.writeBytes(command + "\n");
            os.flush();

            os.writeBytes("exit\n");
            os.flush();
            process.waitFor();
        } catch (IOException e) {
            Log.w(TAG, "disablePackage() Exception: ", e);
        } catch (InterruptedException e) {
            Log.w(TAG, "disablePackage() Exception: ", e);
        }
    }

    protected void runCommandInSuWithParam(String command) {
        Log.d(TAG, "runCommandInSuWithParam: " + command);
        // Example: "pm enable x" becomes su -c "pm enable x", which the outer sh -c parses so the
        // quoted text reaches su as one argument; the exit code is ignored.
        final String suCommand = "su -c \"" + command + "\"";
        Log.d(TAG, "runCommand: sh -c " + suCommand);
        try {
            final Process process = Runtime.getRuntime().exec(new String[]{"sh", "-c", suCommand});
            process.waitFor();
        } catch (IOException e) {
            Log.w(TAG, "disablePackage() Exception: ", e);
        } catch (InterruptedException e) {
            Log.w(TAG, "disablePackage() Exception: ", e);
        }
    }

    /**
     * Runs the disable as a root script with the 40 s default timeout and logs whatever it
     * printed; inside the root shell the script starts sh -c and su -c again.
     */
    public void disableHampooApp() {
        final StringBuilder output = new StringBuilder();
        try {
            runScriptAsRoot(mContext, "sh -c \"su -c pm disable " + HAMPOO_PACKAGE_NAME + "\"", output);
        } catch (IOException e) {
            Log.w(TAG, "runScriptAsRoot: " + HAMPOO_PACKAGE_NAME);
            e.printStackTrace();
        }
        Log.d(TAG, "output: " + output.toString());
    }

    public void enableHampooApp() {
        enablePackage(HAMPOO_PACKAGE_NAME);
    }

    /**
     * Path through the RootTools library: it needs both a su binary and granted access, then
     * queues a "pm disable" Command with id 0 on a root shell. Output lines are only logged and
     * commandCompleted is empty, so nothing here reports whether the disable took effect.
     */
    public void disableViaRootTools() {
        RootTools.debugMode = true;
        if (RootTools.isRootAvailable()) {
            Log.d(TAG, "SU ok!");
            if (RootTools.isAccessGiven()) {
                Log.d(TAG, "isAccessGiven ok!");

                Command command = new Command(0, "pm disable " + HAMPOO_PACKAGE_NAME) {
                    @Override
                    public void commandOutput(int id, String line) {
                        Log.d(TAG, "commandOutput: " + line);
                    }

                    @Override
                    public void commandTerminated(int id, String reason) {
                        Log.d(TAG, "commandTerminated: " + reason);
                    }

                    @Override
                    public void output(int id, String line) {
                        Log.d(TAG, "output: " + line);
                    }

                    @Override
                    public void commandCompleted(int i, int i1) {

                    }
                };

                try {
                    RootTools.getShell(true).add(command);
                } catch (Exception e) {
                    Log.w(TAG, "exception: ", e);
                    e.printStackTrace();
                }
            } else {
                Log.w(TAG, "no isAccessGiven!");
            }
        } else {
            Log.w(TAG, "no SU!");
        }
    }


    /**
     * Runs the script on a ScriptRunner thread and waits for it: with timeout > 0 for at most that
     * many milliseconds, otherwise without limit. Returns the process exit code, or -1 when the
     * process did not finish or never started; output goes into res when it is not null.
     */
    public static int runScript(Context ctx, final String script, StringBuilder res, long timeout, boolean asroot) {
        // Every call writes the same run.sh file in the app's private "bin" directory.
        final File file = new File(ctx.getDir("bin", 0), "run.sh");
        final ScriptRunner runner = new ScriptRunner(file, script, res, asroot);

        runner.start();
        try {
            if (timeout > 0) {
                runner.join(timeout);
            } else {
                runner.join();
            }
            // The interrupt ends the runner's sleep so it records the timeout note; 150 ms later
            // the process is killed, with 50 ms more for the thread to finish.
            if (runner.isAlive()) {
                // Timed-out
                runner.interrupt();
                runner.join(150);
                runner.destroy();
                runner.join(50);
            }
        } catch (InterruptedException ex) {
        }
        return runner.exitcode;
    }

    /**
     * Checks if we have root access.
     *
     * @param ctx context
     * @param showErrors indicates if errors should be logged
     * @return boolean true if we have root
     */
    public boolean hasRootAccess(final Context ctx, boolean showErrors) {
        // Only success is cached, so after a failure each call probes again.
        if (hasroot) return true;
        final StringBuilder res = new StringBuilder();
        try {
            //Run an empty script just to check root access
            if (runScriptAsRoot(ctx, "exit 0", res) == 0) {
                hasroot = true;
                return true;
            }
        } catch (Exception e) {
        }
        // The message, including any output from the probe, is logged only when showErrors is
        // true; the result is false either way.
        if (showErrors) Log.e(TAG, "Could not acquire root access.\n" +
                "You need a rooted phone to run DroidWall.\n\n" +
                "If this phone is already rooted, please make sure DroidWall has enough permissions to execute the \"su\" command.\n" +
                "Error message: " + res.toString());
        return false;
    }

    /**
     * A timeout of zero or below waits without limit.
     */
    public static int runScriptAsRoot(Context ctx, final String script, StringBuilder res, final long timeout) {
        return runScript(ctx, script, res, timeout, true);
    }

    public static int runScriptAsRoot(Context ctx, final String script, final StringBuilder res) throws IOException {
        return runScriptAsRoot(ctx, script, res, 40000);
    }

    /**
     * Non-root variant, run through sh with the same 40 000 ms timeout.
     */
    public static int runScript(Context ctx, final String script, final StringBuilder res) throws IOException {
        return runScript(ctx, script, res, 40000, false);
    }

    /**
     * Internal thread used to execute scripts.
     */
    private static final class ScriptRunner extends Thread {
        private final File file;
        private final String script;
        private final StringBuilder result;
        private final boolean asroot;
        /**
         * Stays -1 until exitValue succeeds, which is how the polling loop and runScript tell a
         * finished process from a running or failed one.
         */
        public int exitcode = -1;
        /**
         * Set by the runner thread and cleared by destroy, which either thread may call; the
         * polling loop ends once it is null.
         */
        private Process exec;

        /**
         * Creates a new script runner.
         *
         * @param file   temporary script file
         * @param script script to run
         * @param result string builder to accumulate the script output
         * @param asroot if true, executes the script as root
         */
        public ScriptRunner(File file, String script, StringBuilder result, boolean asroot) {
            this.file = file;
            this.script = script;
            this.result = result;
            this.asroot = asroot;
        }

        @Override
        public void run() {
            try {
                file.createNewFile();
                final String abspath = file.getAbsolutePath();
                // make sure we have execution permission on the script file
                Runtime.getRuntime().exec("chmod 777 " + abspath).waitFor();
                // Write the script to be executed
                final OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file));
                // The shebang is added only when /system/bin/sh exists; su -c runs the file
                // directly, while sh reads it as input.
                if (new File("/system/bin/sh").exists()) {
                    out.write("#!/system/bin/sh\n");
                }
                out.write(script);
                // Keeps the appended "exit" on its own line, e.g. "exit 0" becomes "exit
                // 0\nexit\n".
                if (!script.endsWith("\n")) {
                    out.write("\n");
                }
                out.write("exit\n");
                out.flush();
                out.close();
                if (this.asroot) {
                    // Create the "su" request to run the command
                    exec = Runtime.getRuntime().exec("su -c " + abspath);
                } else {
                    // Create the "sh" request to run the command
                    exec = Runtime.getRuntime().exec("sh " + abspath);
                }
                // Polls every 50 ms: exitValue throws IllegalThreadStateException while the
                // process runs, leaving exitcode at -1, and up to 8192 available bytes per read
                // from stdout and stderr are appended to result.
                final InputStream stdout = exec.getInputStream();
                final InputStream stderr = exec.getErrorStream();
                final byte buf[] = new byte[8192];
                int read = 0;
                while (exec != null) {
                    try {
                        this.exitcode = exec.exitValue();
                    } catch (IllegalThreadStateException ex) {
                    }
                    if (stdout.available() > 0) {
                        read = stdout.read(buf);
                        if (result != null) result.append(new String(buf, 0, read));
                    }
                    if (stderr.available() > 0) {
                        read = stderr.read(buf);
                        if (result != null) result.append(new String(buf, 0, read));
                    }
                    if (this.exitcode != -1) break;
                    Thread.sleep(50);
                }
            } catch (InterruptedException ex) {
                // Reached when runScript interrupts a timed-out runner during the sleep or the
                // chmod wait.
                if (result != null) result.append("\nOperation timed-out");
            } catch (Exception ex) {
                if (result != null) result.append("\n" + ex);
            } finally {
                // Kills the process and clears exec on success, timeout and error alike.
                destroy();
            }
        }

        /**
         * Synchronized because runScript calls it from its own thread while the runner calls it in
         * finally; a second call finds exec null and does nothing.
         */
        public synchronized void destroy() {
            if (exec != null) exec.destroy();
            exec = null;
        }
    }

    private static final String SCRIPT_FILE = "run.sh";
}
