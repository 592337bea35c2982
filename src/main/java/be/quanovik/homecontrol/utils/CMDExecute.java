/*
 * Runs an external command in a working directory and returns its standard output and error merged
 * into one string.
 */
package be.quanovik.homecontrol.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class CMDExecute {

    /**
     * Synchronized, so one instance runs one command at a time. A null workDirectory starts
     * nothing and returns "". Any exception is printed, and the text read before it is returned.
     * Each 1024-byte chunk is decoded with the platform charset.
     */
    public synchronized String run(String[] cmd, String workDirectory) throws IOException {
        String result = "";
        try {
            ProcessBuilder builder = new ProcessBuilder(cmd);
            // Set working directory
            InputStream is = null;
            if (workDirectory != null) {
                builder.directory(new File(workDirectory));
                builder.redirectErrorStream(true);
                is = builder.start().getInputStream();
                byte[] buffer = new byte[1024];
                int read;
                while ((read = is.read(buffer)) != -1) {
                    result = result + new String(buffer, 0, read);
                }
            }
            if (is != null) {
                is.close();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }
}
