package com.google.android.providers.enhancedgooglesearch;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.google.android.net.GoogleHttpClient;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Sends logging data to the server in the background.
 */
public class GenieLogger {
    private static final String TAG = "EGS:Logger";  // logcat tag
    private static final boolean DBG = false;

    // Basic Message Loop stuff.
    private static final int MSG_LOG = 0;
    private static final String LOGGING_THREAD_NAME = "GenieLogger";
    private static final int LOGGING_THREAD_PRIORITY = Process.THREAD_PRIORITY_BACKGROUND;
    private final LoggingHandler mHandler;

    public GenieLogger(Context context) {
        this(context, SuggestionProvider.USER_AGENT);
    }

    private GenieLogger(Context context, String userAgent) {
        this(new GoogleHttpClient(context, userAgent, false /* gzipEnabled */));
    }

    /**
     * Each instance starts its own background thread, so log() returns at once and network I/O
     * never runs on the caller's thread.
     */
    private GenieLogger(HttpClient httpClient) {
        // We start up the message loop to asynchronously process logging calls.
        HandlerThread handlerThread = new HandlerThread(LOGGING_THREAD_NAME,
                LOGGING_THREAD_PRIORITY);
        // The thread has to be started before getLooper() is called. getLooper() blocks until the
        // new thread has created its looper.
        handlerThread.start();
        mHandler = new LoggingHandler(httpClient, handlerThread.getLooper());
    }

    /**
     * Null data is dropped silently. Requests are sent one at a time on the logging thread, in the
     * order log() was called.
     */
    public void log(LoggingData loggingData) {
        if (loggingData != null) {
            mHandler.sendLogMessage(loggingData);
        }
    }
    
    /**
     * The worker handler uses a separate thread to issue logging calls,
     * since they're all for GETs anyway, and we don't care about the results.
     */
    private class LoggingHandler extends Handler {
        private final HttpClient mHttpClient;

        public LoggingHandler(HttpClient httpClient, Looper looper) {
            super(looper);
            mHttpClient = httpClient;
        }

        public void sendLogMessage(LoggingData loggingData) {
            Message m = Message.obtain();
            m.what = MSG_LOG;
            m.obj = loggingData;
            sendMessage(m);
        }

        @Override public void handleMessage(Message m) {
            switch (m.what) {
                case MSG_LOG:
                    LoggingData loggingData = (LoggingData) m.obj;
                    performLog(loggingData);
                    break;
            }
        }

        /**
         * IOExceptions are only logged, so one failed request does not stop the handler from
         * processing later messages. A null URL means there is nothing to send.
         */
        private void performLog(LoggingData loggingData) {
            try {
                String url = loggingData.toUrl();
                if (url != null) {
                    HttpGet method = new HttpGet(url);
                    executeAndForget(method);
                }
            } catch (IOException e) {
                Log.w(TAG, "Error sending log request: " + e);
            }
        }

        /**
         * Issues a request to the server, and discards the result.
         *
         * This is used for cases where we're only performing a simple
         * command on the server - no data will be returned.
         *
         * @param method the HttpUriRequest describing the request to perform
         * @throws IOException if there's a network/connection error.
         */
        private void executeAndForget(HttpUriRequest method) throws IOException {
            HttpResponse response = mHttpClient.execute(method);
            if (response != null) {
                StatusLine status = response.getStatusLine();
                if (status != null) {
                    int statusCode = status.getStatusCode();
                    // A status other than 200 is only logged at info level. Nothing is retried.
                    if (statusCode != HttpStatus.SC_OK) {
                        Log.i(TAG, statusCode + " " + status.getReasonPhrase());
                    }
                }
                // The body is never read. Closing the content stream lets the client release the
                // connection for reuse.
                HttpEntity resEntity = response.getEntity();
                if (resEntity != null) {
                    InputStream instream = resEntity.getContent();
                    if (instream != null) {
                        instream.close();
                    }
                }
            }
        }
    }
}
