/*
 * Drives the UrcaSqlite plugin end to end by posting JSON messages to the bridge's androidBridge
 * interface and reading the reply script the bridge evaluates in the WebView. Each test starts a
 * fresh app through MainActivityTest.start. call tags each message with a unique callbackId and
 * pumps the main looper until the last evaluated script carries that id. ok and error split
 * answers by their success flag, and count reads the row count of the items table.
 */
package com.galritro.sop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/** Drives each UrcaSqlite job as the page does: a message to the bridge, an answer to the page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.NoServiceWorkers.class)
public class UrcaSqlitePluginTest {
  private ActivityController<MainActivity> app;
  private ShadowWebView webView;
  /**
   * JUnit builds a new instance per test, so ids restart at call1 in each test.
   */
  private int calls;

  @Before
  public void startApp() {
    app = MainActivityTest.start();
    webView = shadowOf(app.get().getBridge().getWebView());
  }

  /** Sends a call and waits for its answer: {success, data} or {success:false, error:{message}}. */
  private JSONObject call(String method, String options) throws Exception {
    // Pre-increment makes the first id call1; the id must be unique because the answer is matched
    // by it alone.
    String id = "call" + ++calls;
    ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(
        "{\"callbackId\":\"" + id + "\",\"pluginId\":\"UrcaSqlite\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    // Polls up to 500 times with 10 ms sleeps, about five seconds, since the answer can arrive
    // after the looper has gone idle.
    for (int tries = 0; tries < 500; tries += 1) {
      shadowOf(Looper.getMainLooper()).idle();
      // Only the latest evaluated script is seen, which suffices because each call waits for its
      // answer before the next is sent.
      String js = webView.getLastEvaluatedJavascript();
      if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) {
        // The reply wraps the JSON answer as a call argument, so the text between the first '('
        // and the last ')' is the answer object.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
      }
      Thread.sleep(10);
    }
    throw new AssertionError("no answer to " + method);
  }

  private JSONObject ok(String method, String options) throws Exception {
    JSONObject answer = call(method, options);
    if (!answer.getBoolean("success")) fail(method + ": " + answer);
    // Yields null when the answer has no data object.
    return answer.optJSONObject("data");
  }

  private String error(String method, String options) throws Exception {
    JSONObject answer = call(method, options);
    assertFalse(answer.getBoolean("success"));
    return answer.getJSONObject("error").getString("message");
  }

  private long count(String name) throws Exception {
    // Needs an items table to exist; the single result row holds the count in column n.
    return ok("query", "{\"name\":\"" + name + "\",\"sql\":\"SELECT count(*) AS n FROM items\"}")
        .getJSONArray("rows").getJSONObject(0).getLong("n");
  }

  @Test
  public void openCreatesTheDatabaseAndRejectsBadNames() throws Exception {
    // The file is the given name with .db appended, as the next check shows.
    ok("open", "{\"name\":\"shop-2026\"}");
    assertTrue(app.get().getDatabasePath("shop-2026.db").exists());
    // A missing name and one holding a path separator get the same message.
    assertEquals("Invalid database name", error("open", "{}"));
    assertEquals("Invalid database name", error("open", "{\"name\":\"../x\"}"));
  }

  @Test
  public void executeCountsChangedRowsAndRollsBackOnFailure() throws Exception {
    JSONObject done = ok("execute", "{\"name\":\"shop\",\"statements\":["
        + "{\"sql\":\"CREATE TABLE items(id INTEGER, label TEXT)\"},"
        + "{\"sql\":\"INSERT INTO items VALUES(?, ?)\",\"params\":[1,\"a\"]},"
        + "{\"sql\":\"INSERT INTO items VALUES(?, ?)\",\"params\":[2,\"b\"]},"
        + "{\"sql\":\"UPDATE items SET label = ?\",\"params\":[\"c\"]}]}");
    // CREATE changes 0 rows, each insert 1, and the update touches both rows: 0+1+1+2 gives 4.
    assertEquals(4, done.getInt("changes"));
    // The second statement names a missing table, so the batch fails and its first insert is
    // undone, leaving 2 rows.
    error("execute", "{\"name\":\"shop\",\"statements\":[{\"sql\":\"INSERT INTO items VALUES(3, 'd')\"},"
        + "{\"sql\":\"INSERT INTO nowhere VALUES(1)\"}]}");
    assertEquals(2, count("shop"));
    done = ok("execute", "{\"name\":\"shop\",\"statements\":[{\"sql\":\"CREATE TABLE notes(t TEXT)\"}]}");
    // A lone CREATE reports 0, so changes are counted per call, not carried over.
    assertEquals(0, done.getInt("changes"));
  }

  @Test
  public void queryAnswersRowsTypedAsBound() throws Exception {
    ok("execute", "{\"name\":\"shop\",\"statements\":[{\"sql\":\"CREATE TABLE t(a, b, c, d, e, f)\"},"
        + "{\"sql\":\"INSERT INTO t VALUES(?, ?, ?, ?, ?, ?)\",\"params\":[null, true, 7, 3.0, 3.5, \"s\"]}]}");
    // x'00' is a blob literal, which the test expects back as JSON null.
    JSONObject row = ok("query", "{\"name\":\"shop\",\"sql\":\"SELECT a, b, c, d, typeof(d) AS dt, e, f,"
        + " x'00' AS g FROM t WHERE f = ?\",\"params\":[\"s\"]}").getJSONArray("rows").getJSONObject(0);
    assertTrue(row.isNull("a"));
    // The bound true is read back as the integer 1.
    assertEquals(1, row.getLong("b"));
    assertEquals(7, row.getLong("c"));
    // typeof shows 3.0 was stored as an integer, while 3.5 stays real.
    assertEquals("integer", row.getString("dt"));
    assertEquals(3.5, row.getDouble("e"), 0);
    assertEquals("s", row.getString("f"));
    assertTrue(row.isNull("g"));
  }

  @Test
  public void closeThenALaterCallReopensAndFindsTheData() throws Exception {
    ok("execute", "{\"name\":\"shop\",\"statements\":[{\"sql\":\"CREATE TABLE items(id)\"},"
        + "{\"sql\":\"INSERT INTO items VALUES(1)\"}]}");
    ok("close", "{\"name\":\"shop\"}");
    // Runs after close, so the plugin must reopen the same file and find the committed row.
    assertEquals(1, count("shop"));
  }

  @Test
  public void removeDeletesTheDatabaseFile() throws Exception {
    ok("open", "{\"name\":\"shop\"}");
    // Removing straight after open shows an open connection does not keep the file.
    ok("remove", "{\"name\":\"shop\"}");
    assertFalse(app.get().getDatabasePath("shop.db").exists());
  }

  @Test
  @SuppressWarnings("unchecked")
  public void destroyClosesEveryConnection() throws Exception {
    ok("open", "{\"name\":\"shop\"}");
    UrcaSqlitePlugin plugin = (UrcaSqlitePlugin) app.get().getBridge().getPlugin("UrcaSqlite").getInstance();
    // Reads the private databases map, keyed by file name with .db, to keep hold of the connection
    // across destroy.
    java.lang.reflect.Field field = UrcaSqlitePlugin.class.getDeclaredField("databases");
    field.setAccessible(true);
    SQLiteDatabase database = ((Map<String, SQLiteDatabase>) field.get(plugin)).get("shop.db");
    app.destroy();
    // The worker closes the connections after the calls already queued.
    for (int tries = 0; database.isOpen() && tries < 500; tries += 1) Thread.sleep(10);
    // Fails if the connection is still open after about five seconds of polling.
    assertFalse(database.isOpen());
  }
}
