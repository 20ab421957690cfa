package com.google.android.providers.enhancedgooglesearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SuggestionProviderTest {

  private static final Uri QUERY_URI = Uri.parse(
      "content://" + SuggestionProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);

  private HttpServer mServer;
  private String mRequest;
  private String mCookie;
  private String mBody;

  @Before
  public void setUp() throws Exception {
    mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    mServer.createContext("/", exchange -> {
      mRequest = exchange.getRequestURI().toString();
      mCookie = exchange.getRequestHeaders().getFirst("Cookie");
      byte[] body = mBody.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    mServer.start();
    System.setProperty("egs.server", "http://127.0.0.1:" + mServer.getAddress().getPort());
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions("android.permission.GLOBAL_SEARCH");
  }

  @After
  public void tearDown() {
    mServer.stop(0);
    System.clearProperty("egs.server");
  }

  private Cursor query(String text) {
    return RuntimeEnvironment.getApplication().getContentResolver().query(
        QUERY_URI.buildUpon().appendPath(text).build(), null, null, null, null);
  }

  private static String column(Cursor cursor, String name) {
    return cursor.getString(cursor.getColumnIndexOrThrow(name));
  }

  @Test
  public void suggestionsForTypedTextBuildOneRowPerEntry() {
    mBody = "[\"pizza\",[[\"pizza hut\",\"\",0],[\"http://pizza.example.com/\",\"Pizza\",5]],"
        + "[1234,\"127.0.0.1\",99,\"sig\"],0]";
    Cursor cursor = query("pizza");

    assertEquals(2, cursor.getCount());
    cursor.moveToFirst();
    assertEquals("pizza hut", column(cursor, SearchManager.SUGGEST_COLUMN_TEXT_1));
    assertEquals(Intent.ACTION_WEB_SEARCH, column(cursor, SearchManager.SUGGEST_COLUMN_INTENT_ACTION));
    assertEquals("pizza hut", column(cursor, SearchManager.SUGGEST_COLUMN_QUERY));
    cursor.moveToNext();
    assertEquals("Pizza", column(cursor, SearchManager.SUGGEST_COLUMN_TEXT_1));
    assertTrue(column(cursor, SearchManager.SUGGEST_COLUMN_TEXT_2).contains(">pizza.example.com<"));
    assertEquals("http://pizza.example.com/",
        column(cursor, SearchManager.SUGGEST_COLUMN_INTENT_DATA));
    assertEquals(String.valueOf(R.drawable.globe),
        column(cursor, SearchManager.SUGGEST_COLUMN_ICON_1));

    assertTrue(mRequest, mRequest.startsWith("/m/gne/suggest?q=pizza&hl="));
    assertTrue(mRequest, mRequest.endsWith("&feeds=qs,ns,onebox,list,rp"));
    assertNull(mCookie);
  }
}
