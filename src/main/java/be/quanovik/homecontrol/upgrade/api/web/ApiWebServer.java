/*
 * Serves a small HTTP API on a fixed port, sending four request paths to their handlers through
 * one HttpService built in the constructor. run blocks its calling thread. It binds the server
 * socket, retrying every second, then accepts and serves connections one at a time until accept
 * fails. It then closes the socket and binds again for as long as the running flag holds.
 * stopServer clears the flag and closes the socket from another thread, which unblocks accept and
 * lets run return.
 */
package be.quanovik.homecontrol.upgrade.api.web;

import android.content.Context;

import be.quanovik.homecontrol.utils.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.http.HttpException;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

public class ApiWebServer {

    private static final String TAG = "ApiWebServer";
    private static final String ALL_PATTERN = "*";

    public static final String VERSION_PATTERN = "/api/v1/version";
    public static final String STATUS_PATTERN = "/api/v1/status";
    public static final String UPGRADE_PATTERN = "/api/v1/upgrade";
    public static final String DEBUG_PATTERN = "/api/v1/debugmode";
    public static int serverPort = 50333;

    /**
     * Starts true, so isRunning reports true even before run is called. Only stopServer clears it,
     * and once it is cleared run exits at once on this instance.
     */
    private boolean RUNNING = true;
    protected ServerSocket mServerSocket;
    protected Context mContext = null;
    protected BasicHttpProcessor mHttpProc = null;
    protected BasicHttpContext mHttpContext = null;
    protected HttpService mHttpService = null;
    protected HttpRequestHandlerRegistry mRegistry = null;

    public ApiWebServer(Context context){
        Log.d(TAG, "new ApiWebServer");
        this.setContext(context);
        mHttpProc = new BasicHttpProcessor();
        mHttpContext = new BasicHttpContext();

        // Set up the HTTP protocol processor
        mHttpProc.addInterceptor(new ResponseDate());
        mHttpProc.addInterceptor(new ResponseServer());
        mHttpProc.addInterceptor(new ResponseContent());
        mHttpProc.addInterceptor(new ResponseConnControl());

        mHttpService = new HttpService(
                mHttpProc,
                new DefaultConnectionReuseStrategy(),
                new DefaultHttpResponseFactory());

        //set the request registry
        mRegistry = new HttpRequestHandlerRegistry();
        // Register one handler per API endpoint
        mRegistry.register(VERSION_PATTERN, new VersionCommandHandler(context));
        mRegistry.register(STATUS_PATTERN, new StatusCommandHandler(context));
        mRegistry.register(UPGRADE_PATTERN, new UpgradeCommandHandler(context));
        // The trailing asterisk makes this a prefix pattern, so any path beginning with the debug
        // path reaches this handler, not only the exact path.
        mRegistry.register(DEBUG_PATTERN + "*", new DebugCommandHandler(context)); // also with its ?enable= query
        mHttpService.setHandlerResolver(mRegistry);
    }

    public boolean isRunning(){
        return RUNNING;
    }

    public void run() {
        Log.d(TAG, "starting...");
        while (RUNNING) {
            boolean isBind= true, isAccept = true;
            try {
                // Bind loop. setReuseAddress before bind lets a rebind succeed while the old
                // socket on the port lingers. Any failure waits one second and retries with a new
                // socket.
                while (isBind && RUNNING) {
                    try {
                        Log.d(TAG, "connecting ...");
                        mServerSocket = new ServerSocket();
                        mServerSocket.setReuseAddress(true);
                        mServerSocket.bind(new InetSocketAddress(serverPort));
                        isBind = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d(TAG, "should restart in 1 second");
                        Thread.sleep(1000);
                    }
                }
                // Connections are served one after another on this thread, so a slow client delays
                // all others. An exception from accept or from handling a request ends this loop.
                // The socket is then closed, and the outer loop rebinds if still running.
                while (isAccept && RUNNING) {
                    try {
                        Log.d(TAG, "waiting for connection...");
                        Socket socket = mServerSocket.accept();
                        Log.d(TAG, "connection accepted...");
                        this.HandleRequest(socket);
                    } catch (Exception e) {
                        e.printStackTrace();
                        isAccept = false;
                    }
                }
                mServerSocket.close();
            } catch (Exception e) {
                Log.e(TAG, "unhandled exception: ", e);
            }
        }

    }

    /**
     * Binds a fresh connection to the accepted socket and lets HttpService read one request,
     * resolve its handler from the registry and write the response. It then shuts the connection
     * down whether or not handling succeeded, so each connection carries exactly one request.
     */
    private void HandleRequest(Socket socket) throws IOException, HttpException {
        Log.d(TAG, "Handling request...");
        //Setup httpservice HttpServerConnection
        DefaultHttpServerConnection handleConn = null;
        try {
            handleConn = new DefaultHttpServerConnection();
            handleConn.bind(socket, new BasicHttpParams());
            mHttpService.handleRequest(handleConn, mHttpContext);
        } finally {
            handleConn.shutdown();
        }
    }

    /**
     * Closing the socket makes a blocked accept throw, and with the flag cleared both loops of run
     * end.
     */
    public synchronized void stopServer() {
        Log.d(TAG, "stopServer()");
        this.RUNNING = false;
        if (mServerSocket != null) {
            try {
                mServerSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void setContext(Context context) {
        this.mContext = context;
    }

    public Context getContext(){
        return this.mContext;
    }
}
