/*
 * A ContentProvider that exposes three SQLite tables: per-process resource samples, network usage
 * and power readings. They sit under an authority built from the app's package name. onCreate
 * registers the path segments "resource", "net" and "power" with the UriMatcher, and getTableName
 * turns the matched code into a table name. Each query, insert, update and delete matches the URI
 * first and returns null or 0 for any unregistered path. Writes notify observers of the same URI,
 * and query cursors watch that URI so they see those notifications. The nested DbHelper creates
 * all three tables when the database file is first created.
 */
package com.velnetec.platform.performance.internal;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.Locale;

public class ApmProvider extends ContentProvider {

  /**
   * Suffix joined to the package name to form the authority.
   */
  private static final String CONTENT_AUTHORITY = "ApmProvider";
  /**
   * Match codes exist only to be turned back into table names by getTableName.
   */
  private static final int URI_CODE_PROCESS = 1000;
  private static final int URI_CODE_NET_USAGE = 2000;
  private static final int URI_CODE_POWER = 3000;

  private final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
  private DbHelper dbHelper = null;

  /**
   * Process-wide cache, filled from the first Context passed to getAuthority.
   */
  private static String authority;

  /**
   * Returns the cached value or builds "<package>.ApmProvider"; for package com.example the result
   * is "com.example.ApmProvider".
   */
  public static String getAuthority(Context context) {
    if (authority != null) return authority;
    return authority = String.format("%s.%s", context.getPackageName(), CONTENT_AUTHORITY);
  }

  @Override public boolean onCreate() {
    // The addURI calls below read the static field directly, so it must be filled first.
    getAuthority(getContext());
    // The "resource" path maps to the table named "process".
    uriMatcher.addURI(authority, "resource", URI_CODE_PROCESS);
    uriMatcher.addURI(authority, "net", URI_CODE_NET_USAGE);
    uriMatcher.addURI(authority, "power", URI_CODE_POWER);
    // SQLiteOpenHelper opens the file and runs DbHelper.onCreate on the first getWritableDatabase
    // call, not here.
    dbHelper = new DbHelper(getContext(), "zplatform_performance.db", null, 1);
    return true;
  }

  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    int match = uriMatcher.match(uri);
    // Unregistered paths yield null rather than an exception.
    if (match == UriMatcher.NO_MATCH) return null;
    // A writable database is used even for reads; the first call also creates the tables.
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    Cursor cursor = db.query(getTableName(match), projection, selection, selectionArgs, null, null, sortOrder);
    // Tying the cursor to this URI lets its observers react to notifyChange calls made by insert,
    // update and delete on the same URI.
    if (cursor != null) cursor.setNotificationUri(getContext().getContentResolver(), uri);
    return cursor;
  }

  @Override public String getType(Uri uri) {
    // No MIME type is reported for any URI.
    return null;
  }

  @Override public Uri insert(Uri uri, ContentValues values) {
    int match = uriMatcher.match(uri);
    if (match == UriMatcher.NO_MATCH) return null;
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    long rowId = db.insert(getTableName(match), null, values);
    // SQLiteDatabase.insert returns -1 on error; any non-positive id is treated as failure and no
    // observers are notified.
    if (rowId <= 0) return null;
    getContext().getContentResolver().notifyChange(uri, null);
    return Uri.withAppendedPath(uri, String.valueOf(rowId));
  }

  @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
    int match = uriMatcher.match(uri);
    if (match == UriMatcher.NO_MATCH) return 0;
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    int count = db.delete(getTableName(match), selection, selectionArgs);
    // Notifies when rows were removed, or when no selection was given (a whole-table delete), even
    // if the table was already empty.
    if (count != 0 || selection == null) {
      getContext().getContentResolver().notifyChange(uri, null);
    }
    return count;
  }

  @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    int match = uriMatcher.match(uri);
    if (match == UriMatcher.NO_MATCH) return 0;
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    int count = db.update(getTableName(match), values, selection, selectionArgs);
    // Same notification rule as delete: rows changed, or no selection given.
    if (count != 0 || selection == null) {
      getContext().getContentResolver().notifyChange(uri, null);
    }
    return count;
  }

  /**
   * Returns null for any other code, but callers pass only codes that already matched.
   */
  private String getTableName(int matchCode) {
    if (matchCode == URI_CODE_NET_USAGE) {
      return DbHelper.TABLE_NET_USAGE;
    } else if (matchCode == URI_CODE_PROCESS) {
      return DbHelper.TABLE_RESOURCE;
    } else if (matchCode == URI_CODE_POWER) {
      return DbHelper.TABLE_POWER;
    }
    return null;
  }

  /**
   * Owns the schema; the column constants match the keys writers put into ContentValues, such as
   * "type", "ts", "count" and "url" for net_usage.
   */
  public static class DbHelper extends SQLiteOpenHelper {

    private static final String TABLE_NET_USAGE = "net_usage";
    private static final String TABLE_NET_USAGE_URL = "url";
    private static final String TABLE_NET_USAGE_TYPE = "type";
    private static final String TABLE_NET_USAGE_COUNT = "count";
    private static final String TABLE_NET_USAGE_TIMESTAMP = "ts";

    /**
     * The table is named "process", while its URI path is "resource".
     */
    private static final String TABLE_RESOURCE = "process";
    private static final String TABLE_RESOURCE_TIMESTAMP = "ts";
    private static final String TABLE_RESOURCE_MEMORY = "memory";
    private static final String TABLE_RESOURCE_FILE_DESCRIPTOR = "fd";
    private static final String TABLE_RESOURCE_THREAD = "thread";

    private static final String TABLE_POWER = "power";
    private static final String TABLE_POWER_TIMESTAMP = "ts";
    private static final String TABLE_POWER_PROCESS_CPU = "p_cpu";
    private static final String TABLE_POWER_PROCESS_OTHER = "p_other";
    private static final String TABLE_POWER_GPS = "gps";
    private static final String TABLE_POWER_CPU = "cpu";
    private static final String TABLE_POWER_WAKELOCK = "wakeup";
    private static final String TABLE_POWER_SENSOR = "sensor";
    private static final String TABLE_POWER_WIFI = "wifi";
    private static final String TABLE_POWER_MOBILE = "mobile";
    private static final String TABLE_POWER_DURATION_REAL = "real";
    private static final String TABLE_POWER_DURATION_UPTIME = "uptime";

    private static final String TABLE_POWER_MOBILE_DATA = "mobile_data";
    private static final String TABLE_POWER_WIFI_DATA = "wifi_data";

    DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
      super(context, name, factory, version);
    }

    /**
     * Runs once, when the database file is first created; each statement also uses IF NOT EXISTS.
     */
    @Override public void onCreate(SQLiteDatabase db) {
      createNetTable(db);
      createProcessTable(db);
      createPowerTable(db);
    }

    /**
     * Has no migration steps; it is only invoked when the version passed from ApmProvider.onCreate
     * exceeds the stored one.
     */
    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private void createNetTable(SQLiteDatabase db) {
      // _id INTEGER PRIMARY KEY aliases SQLite's rowid, so the id returned by insert is this _id
      // and rows can be ordered by insertion.
      String sql = String.format(Locale.US, "CREATE TABLE IF NOT EXISTS %s (%s INTEGER PRIMARY KEY, %s TEXT, %s INTEGER, %s INTEGER, %s INTEGER)",
          TABLE_NET_USAGE,
          BaseColumns._ID,
          TABLE_NET_USAGE_URL,
          TABLE_NET_USAGE_TYPE,
          TABLE_NET_USAGE_COUNT,
          TABLE_NET_USAGE_TIMESTAMP
      );
      db.execSQL(sql);
    }

    private void createProcessTable(SQLiteDatabase db) {
      String sql = String.format(Locale.US, "CREATE TABLE IF NOT EXISTS %s (%s INTEGER PRIMARY KEY, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER)",
          TABLE_RESOURCE,
          BaseColumns._ID,
          TABLE_RESOURCE_TIMESTAMP,
          TABLE_RESOURCE_MEMORY,
          TABLE_RESOURCE_FILE_DESCRIPTOR,
          TABLE_RESOURCE_THREAD
      );
      db.execSQL(sql);
    }

    private void createPowerTable(SQLiteDatabase db) {
      // Fourteen columns follow the table name; the fourteen names in the argument list must stay
      // in the same order as the placeholders.
      String sql = String.format(Locale.US,
          "CREATE TABLE IF NOT EXISTS %s (" +
              "%s INTEGER PRIMARY KEY, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER," +
              "%s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, " +
              "%s INTEGER, %s INTEGER, %s INTEGER" +
              ")",
          TABLE_POWER,
          BaseColumns._ID, TABLE_POWER_TIMESTAMP, TABLE_POWER_DURATION_REAL, TABLE_POWER_DURATION_UPTIME, TABLE_POWER_CPU,
          TABLE_POWER_GPS, TABLE_POWER_SENSOR, TABLE_POWER_WAKELOCK, TABLE_POWER_WIFI, TABLE_POWER_MOBILE, TABLE_POWER_PROCESS_CPU,
          TABLE_POWER_PROCESS_OTHER, TABLE_POWER_MOBILE_DATA, TABLE_POWER_WIFI_DATA
      );
      db.execSQL(sql);
    }
  }
}
