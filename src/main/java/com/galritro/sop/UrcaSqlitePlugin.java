/*
 * Gives the web layer named SQLite databases in the app's database directory, through Capacitor
 * calls to open, execute, query, close and remove them. Every call runs on one single-thread
 * worker, so the connection cache is read and written only on that thread and calls run in the
 * order they were queued. Each call turns its name into a file, reuses or opens a cached
 * connection, and binds JSON parameters by position. It then resolves with a result, or rejects
 * with the error's message. Batches run in one transaction, and query rows come back as objects
 * keyed by column name.
 */
package com.galritro.sop;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteStatement;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "UrcaSqlite")
public class UrcaSqlitePlugin extends Plugin {
  /**
   * One worker thread keeps database work off the calling thread and serializes every access to
   * the databases map.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  /**
   * Cached connections keyed by file name, for example "notes.db"; entries are added in db and
   * removed by close, remove and destroy.
   */
  private final Map<String, SQLiteDatabase> databases = new HashMap<>();

  private interface Task { void run() throws Exception; }

  /**
   * Any exception thrown inside the task rejects the call, using the message or, when that is
   * null, the exception's toString.
   */
  private void background(PluginCall call, Task task) {
    executor.execute(() -> {
      try { task.run(); } catch (Exception error) { call.reject(error.getMessage() != null ? error.getMessage() : error.toString()); }
    });
  }

  /**
   * A missing name defaults to an empty string, which fails the pattern; "notes" becomes
   * "notes.db", while "a b" or a name over 80 characters is rejected.
   */
  private String dbName(PluginCall call) {
    String raw = call.getString("name", "");
    if (raw == null || !raw.matches("[A-Za-z0-9_\\-]{1,80}")) throw new IllegalArgumentException("Invalid database name");
    return raw + ".db";
  }

  /**
   * Returns the cached connection while it is open. Otherwise it creates the database directory if
   * needed, opens or creates the file with write-ahead logging, and replaces the cache entry.
   */
  private SQLiteDatabase db(String file) {
    SQLiteDatabase current = databases.get(file);
    if (current != null && current.isOpen()) return current;
    File path = getContext().getDatabasePath(file);
    File parent = path.getParentFile();
    if (parent != null && !parent.exists()) parent.mkdirs();
    SQLiteDatabase opened = SQLiteDatabase.openOrCreateDatabase(path, null);
    opened.enableWriteAheadLogging();
    databases.put(file, opened);
    return opened;
  }

  /**
   * SQLite positions start at 1, so params[0] binds to position 1; JSON null binds NULL, booleans
   * bind as 1 or 0, and strings and other values bind as text.
   */
  private static void bindAll(SQLiteProgram statement, JSONArray params) throws JSONException {
    if (params == null) return;
    for (int i = 0; i < params.length(); i += 1) {
      int position = i + 1;
      Object value = params.isNull(i) ? null : params.get(i);
      if (value == null) statement.bindNull(position);
      else if (value instanceof Boolean) statement.bindLong(position, ((Boolean) value) ? 1L : 0L);
      else if (value instanceof Integer || value instanceof Long) statement.bindLong(position, ((Number) value).longValue());
      else if (value instanceof Number) {
        // Whole numbers that a double holds exactly are bound as integers.
        double number = ((Number) value).doubleValue();
        // For example, 3.0 binds as the long 3, 2.5 as a double, and 1e16, being past the bound,
        // as a double.
        if (number == Math.rint(number) && Math.abs(number) < 9e15) statement.bindLong(position, (long) number);
        else statement.bindDouble(position, number);
      } else statement.bindString(position, value.toString());
    }
  }

  @PluginMethod
  public void open(PluginCall call) {
    // Only opens or creates the file and caches the connection; the result is empty.
    background(call, () -> { db(dbName(call)); call.resolve(); });
  }

  @PluginMethod
  public void execute(PluginCall call) {
    background(call, () -> {
      SQLiteDatabase database = db(dbName(call));
      JSArray statements = call.getArray("statements", new JSArray());
      int changes = 0;
      // If any statement fails, setTransactionSuccessful is skipped and endTransaction rolls the
      // whole batch back, and the error rejects the call.
      database.beginTransaction();
      try {
        for (int i = 0; i < statements.length(); i += 1) {
          JSONObject item = statements.getJSONObject(i);
          SQLiteStatement statement = database.compileStatement(item.getString("sql"));
          try {
            bindAll(statement, item.optJSONArray("params"));
            // Counts rows changed by each statement; a statement that changes no rows adds 0.
            // SQLite repeats the last INSERT/UPDATE/DELETE's count after other statements, so the
            // count is added only when the connection's total of changed rows moved.
            long before = DatabaseUtils.longForQuery(database, "SELECT total_changes()", null);
            int changed = statement.executeUpdateDelete();
            if (DatabaseUtils.longForQuery(database, "SELECT total_changes()", null) != before) changes += changed;
          } finally { statement.close(); }
        }
        database.setTransactionSuccessful();
      } finally { database.endTransaction(); }
      JSObject result = new JSObject();
      result.put("changes", changes);
      call.resolve(result);
    });
  }

  @PluginMethod
  public void query(PluginCall call) {
    background(call, () -> {
      SQLiteDatabase database = db(dbName(call));
      String sql = call.getString("sql", "");
      JSArray params = call.getArray("params", new JSArray());
      JSArray rows = new JSArray();
      // The cursor factory binds the parameters to the compiled query before the cursor exists;
      // its JSONException becomes an unchecked exception because the factory cannot throw checked
      // ones.
      Cursor cursor = database.rawQueryWithFactory((target, driver, editTable, query) -> {
        try { bindAll(query, params); }
        catch (JSONException error) { throw new IllegalArgumentException(error.getMessage()); }
        return new SQLiteCursor(driver, editTable, query);
      }, sql, null, null);
      try {
        String[] columns = cursor.getColumnNames();
        while (cursor.moveToNext()) {
          JSObject row = new JSObject();
          for (int i = 0; i < columns.length; i += 1) {
            // Integers come back as longs and floats as doubles, while both NULL and BLOB columns
            // fall to the default and become JSON null.
            switch (cursor.getType(i)) {
              case Cursor.FIELD_TYPE_INTEGER: row.put(columns[i], cursor.getLong(i)); break;
              case Cursor.FIELD_TYPE_FLOAT: row.put(columns[i], cursor.getDouble(i)); break;
              case Cursor.FIELD_TYPE_STRING: row.put(columns[i], cursor.getString(i)); break;
              default: row.put(columns[i], JSONObject.NULL); break;
            }
          }
          rows.put(row);
        }
      } finally { cursor.close(); }
      JSObject result = new JSObject();
      result.put("rows", rows);
      call.resolve(result);
    });
  }

  @PluginMethod
  public void close(PluginCall call) {
    background(call, () -> {
      // Closing a name that was never opened still resolves.
      SQLiteDatabase database = databases.remove(dbName(call));
      if (database != null && database.isOpen()) database.close();
      call.resolve();
    });
  }

  @PluginMethod
  public void remove(PluginCall call) {
    background(call, () -> {
      String file = dbName(call);
      SQLiteDatabase database = databases.remove(file);
      if (database != null && database.isOpen()) database.close();
      // The connection is dropped first so the file is not deleted while still in use;
      // deleteDatabase also removes its journal and other auxiliary files.
      SQLiteDatabase.deleteDatabase(getContext().getDatabasePath(file));
      call.resolve();
    });
  }

  @Override
  protected void handleOnDestroy() {
    // Closes every open connection on the worker, after the tasks already queued, then stops it.
    executor.execute(() -> {
      for (SQLiteDatabase database : databases.values()) if (database.isOpen()) database.close();
      databases.clear();
    });
    // shutdown still runs the queued tasks, including the close task above, but accepts no new
    // ones.
    executor.shutdown();
  }
}
