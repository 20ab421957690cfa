package com.google.android.providers.enhancedgooglesearch;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The suggest and log servers of the tests: an HTTP server on 127.0.0.1, named through egs.server,
 * that keeps each request (URI and Cookie header) and answers with mStatus and mBody.
 */
class SuggestFixture {

  static final Uri QUERY_URI = Uri.parse(
      "content://" + SuggestionProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);

  /** One entry of each kind, as the suggest server sends them. */
  static final String QS = "[\"pizza hut\",\"\",0]";
  static final String NS = "[\"http://www.pizza.com/\",\"Pizza\",5]";
  static final String ONEBOX = "[\"/search?q=weather\",\"Weather\",14,0,3,\"20C\",\"Sunny\",false,"
      + "\"weather nyc\",\"/images/weather/sunny.gif\"]";
  static final String LISTING = "[\"1a2b\",\"Joe's Pizza\",10,0,0,0,0,[\"555-1234\"],"
      + "\"http://joes.example.com/\",0,\"0.5 mi\",\"7 Carmine St\"]";
  static final String RP = "[\"pizza\",\"\",11]";
  static final String HIST = "[\"pizza near me\",\"\",13]";

  volatile int mStatus = 200;
  volatile String mBody = response(0);

  private final LinkedBlockingQueue<String[]> mRequests = new LinkedBlockingQueue<String[]>();
  private final HttpServer mServer;

  SuggestFixture() throws IOException {
    mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    mServer.createContext("/", exchange -> {
      mRequests.add(new String[] {
          exchange.getRequestURI().toString(), exchange.getRequestHeaders().getFirst("Cookie") });
      byte[] body = mBody.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(mStatus, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    mServer.start();
    System.setProperty("egs.server", "http://127.0.0.1:" + mServer.getAddress().getPort());
  }

  void close() {
    mServer.stop(0);
    System.clearProperty("egs.server");
  }

  /**
   * The first request whose URI holds the fragment, as {URI, Cookie}, waiting 5 s at most; others
   * (such as the random latency log) are passed over.
   */
  String[] request(String fragment) throws InterruptedException {
    long end = System.currentTimeMillis() + 5000;
    String[] request;
    while ((request = mRequests.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS))
        != null) {
      if (request[0].contains(fragment)) {
        return request;
      }
    }
    throw new AssertionError("no request with " + fragment);
  }

  /** A suggest response with these flags and entries. */
  static String response(int flags, String... entries) {
    return "[\"q\",[" + String.join(",", entries) + "],[1,\"127.0.0.1\",2,\"sig\"]," + flags + "]";
  }

  static Cursor query(Context context, Uri uri) {
    return context.getContentResolver().query(uri, null, null, null, null);
  }

  static Cursor query(Context context, String text) {
    return query(context, QUERY_URI.buildUpon().appendPath(text).build());
  }

  static String column(Cursor cursor, String name) {
    return cursor.getString(cursor.getColumnIndexOrThrow(name));
  }
}
