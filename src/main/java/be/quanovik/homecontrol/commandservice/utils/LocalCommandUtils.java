/*
 * Opens TCP connections to a device on the local network and writes commands to them as JSON
 * lines. connect returns a connected socket or null. sendCommand turns a command name and its
 * parameters into one JSON object and writes it as a single flushed line on a writer the caller
 * supplies.
 */
package be.quanovik.homecontrol.commandservice.utils;

import android.net.TrafficStats;
import android.os.Bundle;

import be.quanovik.homecontrol.BuildConfig;
import be.quanovik.homecontrol.commandservice.Command;
import be.quanovik.homecontrol.utils.Log;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

import mobi.zennotix.utils.StringUtils;

public class LocalCommandUtils {

    private static final char DISCOVERINGCHARACTER      = 'D';
    private static final String DISCOVERINGTAG          = "DISCOVERING";
    /**
     * The port depends on the build: 8080 when IS_TOUCH is set, 8000 otherwise.
     */
    private static final int CONNECTINGPORT             = BuildConfig.IS_TOUCH ? 8080 : 8000;

    private static final int THREADSTATS_TAG = 10003;

    public static Socket connect(final InetAddress inetAddrress) {
        try {
            // tag the socket traffic of this thread
            TrafficStats.setThreadStatsTag(THREADSTATS_TAG);
            // The Socket constructor connects before returning and throws IOException on failure.
            // Both that case and an unconnected socket return null.
            Socket socket = new Socket(inetAddrress, CONNECTINGPORT);
            if (socket.isConnected()) {
                Log.e("SOCKET", "Socket is connected");
                return socket;
            }
            Log.e("SOCKET", "Socket is closed");
            socket.close();
        } catch (IOException e) {
            Log.e("SOCKET", "IOException");
            e.printStackTrace();
        }
        return null;
    }

    public static boolean sendCommand(String inCommandName, Bundle inCommandParams, PrintWriter inWriter) {

        // Returns false without writing when StringUtils.isEmpty is true for the name or the
        // writer is null. Null params are passed on to getAsJsonObject as they are.
        if (StringUtils.isEmpty(inCommandName) || inWriter == null) {
            return false;
        }

        JsonObject result = Command.getAsJsonObject(inCommandName, inCommandParams);

        Log.d("SOCKET-OUT", result.toString());
        // println ends the object with a line separator, and flush sends it at once. PrintWriter
        // swallows IO errors, so true only means the line was handed to the writer.
        inWriter.println(result.toString());
        inWriter.flush();

        return true;
    }





}
