/*
 * Wraps one app-wide SQLite database behind static methods that build SQL from table names and
 * column lists, and exchange rows as maps of column name to value. _Setup must run first: it
 * records the context and opens the database named after the app_name resource, and database
 * access then goes through BuildDatabase, which opens the handles only once a context is known.
 * Tables are created or extended on demand by _CreateTable, with an in-process name list that
 * skips repeat calls, while onCreate and onUpgrade do nothing. Reads return text or blob values,
 * and writes send every non-blob value as text.
 */
package au.lorronia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import au.quatetia.EMDebug;

import com.annimon.stream.Stream;
import com.elevenminds.android_utilities.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EMLocalRequest extends SQLiteOpenHelper {
    private static String __DB_NAME;
    private static int __VERSION;
    private static Context __CTX;
    /**
     * Names passed to _CreateTable in this process; entries are removed when tables are dropped
     * through _Perform or _Clear.
     */
    private static List<String> allCreatedTables = new ArrayList<String>();
    private static SQLiteDatabase __WRITABLE_DATABASE;
    private static SQLiteDatabase __READ_ONLY_DATABASE;

    public static void _Setup(final Context CTX) {

        // E.g. an app_name of "My App" gives the database name "my_app".
        __DB_NAME = CTX.getResources().getString(R.string.app_name).toLowerCase().replace(" ", "_");

        EMDebug._E(EMLocalRequest.class.getName(), "database name:" + __DB_NAME);

        __CTX = CTX;
        __VERSION = 1;
        BuildDatabase();

    }

    private static void BuildDatabase() {

        // Before _Setup the context is null, so nothing opens and the getters return null.
        if (__READ_ONLY_DATABASE == null || __WRITABLE_DATABASE == null) {
            if (__CTX != null) {
                final EMLocalRequest db = new EMLocalRequest(__CTX, __DB_NAME, __VERSION);

                __READ_ONLY_DATABASE = db.getReadableDatabase();
                __WRITABLE_DATABASE = db.getWritableDatabase();
            }
        }

    }

    private static SQLiteDatabase GetReadOnlyDB() {
        BuildDatabase();
        return __READ_ONLY_DATABASE;
    }

    private static SQLiteDatabase GetWritableDB() {
        BuildDatabase();
        return __WRITABLE_DATABASE;
    }

    protected EMLocalRequest(final Context ctx, final String name, final int v) {
        super(ctx, name, null, v, null);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int i, int j) {
    }

    public static <T> List<HashMap<String, T>> _Load(final String table, final String[] columns, final String where) {
        return _Load(table, "", columns, where);
    }

    /**
     * Selects every column with no WHERE clause; the empty columns array joins to an empty string.
     */
    public static List<HashMap<String, Object>> _Load(String table) {
        return _Load(table, "*", new String[]{}, null);
    }

    public static List<HashMap<String, Object>> _Load(String table, String selectColumns) {
        return _Load(table, selectColumns, new String[]{}, null);
    }

    public static List<HashMap<String, Object>> _Load(String table, String selectColumns, String[] columns) {
        return _Load(table, selectColumns, columns, null);
    }

    public static List<HashMap<String, Object>> _Load(String table, String selectColumns, String where, String[] columns) {
        return _Load(table, selectColumns, columns, where);
    }

    public static <T> List<HashMap<String, T>> _Load(String table, String selectColumns, String[] columns, String where) {
        final SQLiteDatabase db = GetReadOnlyDB();

        if (selectColumns == null) {
            selectColumns = "";
        }
        if (where == null) {
            where = "";
        }

        // Example: _Load("sqlite_master", new String[]{"name"}, "WHERE type='table'") builds
        // "SELECT  name FROM sqlite_master WHERE type='table'"; the where text must carry its own
        // WHERE keyword.
        final String query = String.format("SELECT %s %s FROM %s %s", selectColumns, TextUtils.join(", ", columns), table, where);
        List<HashMap<String, T>> result = null;
        Cursor cursor = null;

        try {
            cursor = db.rawQuery(query, null);
            // The result list is created only when the cursor has a first row, so an empty result
            // set and a failed query both return null rather than an empty list.
            if (cursor.moveToFirst()) {
                result = new ArrayList<HashMap<String, T>>();
            } else {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (result != null) {
            final int columnCount = cursor.getColumnCount();
            do {
                final HashMap<String, T> map = new HashMap<String, T>();
                for (byte i = 0; i < columnCount; i++) {
                    // Blob columns keep their bytes; every other type, numbers included, is read
                    // as a string, so the stored values are String or byte[].
                    map.put(cursor.getColumnName(i), cursor.getType(i) == Cursor.FIELD_TYPE_BLOB ? (T) cursor.getBlob(i) : (T) cursor.getString(i));
                }
                result.add(map);

            } while (cursor.moveToNext());

            cursor.close();
        }

        return result;
    }

    public static void _CreateTable(final String tableName, final HashMap<String, String> columns) {
        // The name is recorded on the first call, so later calls in the same process return here
        // even with new columns, until the table is dropped.
        if (AlreadyCreatedTable(tableName)) {
            EMDebug._I(EMLocalRequest.class.getName(), "Table already exists");
            return;
        }

        // Each entry becomes "name TYPE", and entries are joined by commas in map order, e.g. {id:
        // INTEGER, name: TEXT} gives "id INTEGER,name TEXT"; the map must be non-empty for reduce
        // to yield a value.
        String values = Stream.of(columns.entrySet())
                .map(set -> set.getKey() + " " + set.getValue())
                .reduce((c1, c2) -> c1 + "," + c2)
                .get();

        // An existing table is not recreated; AlterColumns adds any listed column it lacks.
        if (!ExistsTable(tableName)) {
            final SQLiteDatabase db = GetWritableDB();

            String sql = String.format("CREATE TABLE IF NOT EXISTS %s (%s)", tableName, values);
            EMDebug._I(EMLocalRequest.class.getName(), sql);

            db.execSQL(sql);
        } else {
            AlterColumns(tableName, values);
        }
    }

    @Deprecated
    public static void _CreateTable(final String tableName, final String[] columns) {
        if (AlreadyCreatedTable(tableName)) {
            return;
        }

        String values = TextUtils.join(", ", columns);
        if (!ExistsTable(tableName)) {
            final SQLiteDatabase db = GetWritableDB();

            String sql = String.format("CREATE TABLE IF NOT EXISTS %s (%s)", tableName, values);
            db.execSQL(sql);
            db.compileStatement(sql).close();
        } else {
            AlterColumns(tableName, values);
        }
    }

    public static boolean _Perform(final String query) {
        EMDebug._W(EMLocalRequest.class.getName(), query);
        final SQLiteDatabase db = GetWritableDB();
        try {
            db.execSQL(query);
            // The last space-separated word is taken as the table name, e.g. "DROP TABLE IF EXISTS
            // users" yields "users", so a later _CreateTable for that name runs again.
            if (query.trim().contains("DROP TABLE")) {
                String[] split = query.trim().split(" ");
                String tableName = split[split.length - 1];
                allCreatedTables.remove(tableName);
            }
            return true;
        } catch (Exception e) {
            final String msg = e.getMessage();
            EMDebug._E(EMLocalRequest.class.getName(), msg);
            return false;
        }
    }

    public static <T> boolean _Save(String table, List<HashMap<String, T>> inputData, final String[] keysToBeIgnored) {
        final SQLiteDatabase db = GetWritableDB();

        String[] toBeIgnored = keysToBeIgnored;

        if (toBeIgnored == null) {
            // With no list given, every key of the first row is listed, so the ignored list below
            // ends up empty and rows are inserted whole.
            Set<String> set = inputData.get(0).keySet();
            toBeIgnored = set.toArray(new String[set.size()]);
        }

        // Keys of the first row that are not in keysToBeIgnored are removed from every row, so the
        // listed keys are the ones written. E.g. rows {id, name, tmp} with {"id","name"} insert
        // only id and name. inputData must hold at least one row.
        List<String> ignored = new ArrayList<String>(inputData.get(0).keySet());
        ignored.removeAll(new ArrayList<String>(Arrays.asList(toBeIgnored)));

        for (HashMap<String, T> map : inputData) {
            if (ignored.size() > 0) {
                // copy so the caller's map is left untouched
                map = new HashMap<String, T>(map);
            }

            map.keySet().removeAll(ignored);

            db.insert(table, null, ToContentValues(map));
        }

        // Insert results are not checked; true is returned whenever no exception escapes.
        return true;

    }

    private static <T> ContentValues ToContentValues(final Map<String, T> map) {
        final ContentValues values = new ContentValues();
        for (Map.Entry<String, T> entry : map.entrySet()) {
            // Blobs stay bytes; anything else goes as text, which the column's affinity converts.
            final Object value = entry.getValue();
            if (value instanceof byte[]) {
                values.put(entry.getKey(), (byte[]) value);
            } else {
                values.put(entry.getKey(), value != null ? String.valueOf(value) : null);
            }
        }
        return values;
    }

    private static List<Object> ObjectsForKeys(final Object[] keys, final Map map) {
        List<Object> list = new ArrayList<Object>();
        for (Object t : keys) {
            // A missing key gives null, so the list has one entry per key, in the order of keys.
            list.add(map.get(t));
        }
        return list;
    }

    public static <T> boolean _UpdateTable(String tableName, String keyColumn, List<HashMap<String, T>> inputData, final String[] fieldsToSet) {
        final SQLiteDatabase db = GetWritableDB();

        String[] toBeSet = fieldsToSet;
        if (fieldsToSet == null) {
            Set<String> set = inputData.get(0).keySet();
            toBeSet = set.toArray(new String[set.size()]);
        }
        // As in _Save, keys of the first row outside toSet are removed from each row; the key
        // column is added so its value survives for the WHERE clause. E.g. key "id", fields
        // {"name"}, row {id:7, name:"a", age:3} sets id and name where id = "7".
        List<String> ignored = new ArrayList<String>(inputData.get(0).keySet());
        List<String> toSet = new ArrayList<String>(Arrays.asList(toBeSet));

        if (fieldsToSet != null) {
            toSet.add(keyColumn);
        }

        ignored.removeAll(toSet);

        for (HashMap<String, T> map : inputData) {
            if (ignored.size() > 0) {
                // copy so the caller's map is left untouched
                map = new HashMap<String, T>(map);
            }

            map.keySet().removeAll(ignored);

            String where = String.format("%s = ?", keyColumn);

            // Each row is updated by its own statement that matches keyColumn against that row's
            // key value as text.
            db.updateWithOnConflict(tableName, ToContentValues(map), where,
                    new String[]{String.valueOf(map.get(keyColumn))},
                    SQLiteDatabase.CONFLICT_ABORT);
        }

        return true;
    }

    public static Context _GetContext() {
        return __CTX;
    }

    /**
     * Tables whose names contain "android", and SQLite's own sqlite_ tables, are skipped. Dropped
     * names are appended to droppedTables. Returns false if sqlite_master yields no rows or any
     * drop fails.
     */
    public static boolean _Clear(@NonNull List<String> droppedTables) {
        // sqlite_master lists every table; a null result means no rows or a failed query.
        List<HashMap<String, Object>> tables = EMLocalRequest._Load("sqlite_master", new String[]{"name"}, "WHERE type='table'");
        if (tables == null) {
            return false;
        }

        boolean alreadyCleaned = true;

        for (HashMap<String, Object> table : tables) {
            if (((String) table.get("name")).contains("android") || ((String) table.get("name")).startsWith("sqlite_")) {
                continue;
            }

            String tableName = (String) table.get("name");

            String query = "DROP TABLE IF EXISTS " + tableName;

            EMDebug._W(EMLocalRequest.class.getName(), query);

            // _Perform also removes the name from allCreatedTables; a failed drop marks the clear
            // as incomplete, but the loop continues.
            boolean ok = _Perform(query);
            if (ok) {
                droppedTables.add(tableName);
                allCreatedTables.remove(tableName);
            } else {
                alreadyCleaned = false;
            }
        }

        return alreadyCleaned;
    }

    private static boolean ExistsTable(String tableName) {
        final Cursor EXISTS = GetReadOnlyDB().rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?;", new String[]{tableName});
        final boolean ok = EXISTS.getCount() > 0;
        EXISTS.close();
        return ok;
    }

    private static void AlterColumns(String tableName, String values) {
        String[] columns = values.split(",");
        SQLiteDatabase database = GetReadOnlyDB();
        Cursor tableInfo = database.rawQuery("PRAGMA table_info(" + tableName + ");", null);

        if (tableInfo == null) {
            return;
        }

        List<String> tableColumnNames = new ArrayList<>();
        while (tableInfo.moveToNext()) {
            String columnName = tableInfo.getString(tableInfo.getColumnIndex("name"));
            tableColumnNames.add(columnName);
        }

        tableInfo.close();

        for (int i = 0; i < columns.length; i++) {
            // The first word of each definition is its name, so for " name TEXT" the leading space
            // is trimmed and "name" is checked; a missing column is added with its full
            // definition.
            String colName = columns[i].trim().split(" ")[0].trim();
            if (!tableColumnNames.contains(colName)) {
                String alterQuery = String.format("ALTER TABLE %s ADD COLUMN %s", tableName, columns[i]);
                database.execSQL(alterQuery);
            }
        }
    }

    /**
     * Checks and records in one step, so the first call for a name returns false and every later
     * one returns true.
     */
    private static boolean AlreadyCreatedTable(String tableName) {
        if (allCreatedTables.contains(tableName)) {
            return true;
        }
        allCreatedTables.add(tableName);

        return false;
    }
}
