/*
 * Stand-in for the platform's GoogleHttpClient, which this machine does not have: an Apache
 * DefaultHttpClient with the given user agent. When the system property "egs.server" is set (for
 * example http://127.0.0.1:8123), every request goes to that host and port, its path and query
 * unchanged.
 */
package com.google.android.net;

import android.content.Context;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.HttpContext;

public class GoogleHttpClient extends DefaultHttpClient {

    public GoogleHttpClient(Context context, String userAgent, boolean gzipEnabled) {
        getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
    }

    @Override
    protected HttpRoutePlanner createHttpRoutePlanner() {
        final String server = System.getProperty("egs.server");
        if (server == null) {
            return super.createHttpRoutePlanner();
        }
        return new HttpRoutePlanner() {
            public HttpRoute determineRoute(HttpHost target, HttpRequest request,
                    HttpContext context) {
                return new HttpRoute(HttpHost.create(server));
            }
        };
    }
}
