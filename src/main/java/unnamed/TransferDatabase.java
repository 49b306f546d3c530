/*
 * Stores transfer history rows in one SQLite table and turns them back into TaskRecord objects.
 * Every operation builds a new helper, opens its own connection, does its work and closes it, so
 * no connection is shared between calls. Writes map record fields onto columns, and reads apply
 * the same mapping in reverse, ordering results by _date, newest first. Failures inside the
 * methods are caught and printed. Callers get no exception, only a missing change or a shorter,
 * empty or null result.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanmevia.shareit.App;
import com.lanmevia.shareit.bean.TaskRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * 历史记录存储数据库
 */
public class TransferDatabase {

    /**
     * Opens transferred_data.db at schema version 1 with the application context from App.
     */
    private static class TransferDbHelper extends SQLiteOpenHelper {

        public TransferDbHelper() {
            super(App.getInstance(), "transferred_data.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The if-not-exists clause makes creation harmless when the table is already there.
            // KEY_EXTRA_1 and KEY_EXTRA_2 are created but never written or read in this class.
            db.execSQL("create table if not exists trans_data_(" +
                    "_id integer primary key autoincrement," +
                    "_date integer," +
                    "_zero_date integer," +
                    "_path text," +
                    "_name text," +
                    "_size integer," +
                    "_transferred integer," +
                    "_state integer," +
                    "_type integer," +
                    "_media_type integer," +
                    "KEY_EXTRA_1 text," +
                    "KEY_EXTRA_2 text)");
        }

        /**
         * With the version fixed at 1 this never runs. Raising the version without adding code
         * here leaves existing tables unchanged, so new columns would be missing on devices that
         * already have the database.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }

    /**
     * Updates existing rows only: a record whose path and createTime match no row changes nothing
     * and is not inserted. All updates share one transaction, so an exception on any record rolls
     * back every update in the batch.
     */
    public void updateAll(List<TaskRecord> records) {
        if (records == null) {
            return;
        }
        SQLiteDatabase dbW = null;
        try {
            TransferDbHelper dbHelper = new TransferDbHelper();
            dbW = dbHelper.getWritableDatabase();
            if (dbW.isOpen()) {
                dbW.beginTransaction();
                for (TaskRecord record : records) {
                    ContentValues values = new ContentValues();
                    // Columns are filled crosswise: state goes to _type, kind to _state, name to
                    // _path and path to _name. insert and all three queries use the same mapping,
                    // so any new reader or writer must follow it.
                    values.put("_type", record.state);
                    values.put("_date", record.createTime);
                    values.put("_size", record.totalSize);
                    values.put("_path", record.name);
                    values.put("_name", record.path);
                    values.put("_transferred", record.doneSize);
                    values.put("_zero_date", record.dateKey);
                    values.put("_state", record.kind);
                    values.put("_media_type", record.mode);
                    // The row is found by _name, which holds record.path, plus _date as a string.
                    // Two records with the same path and time update the same rows.
                    dbW.update("trans_data_", values, "_name=? and _date=?", new String[]{record.path, "" + record.createTime});
                }
                // Marking success here makes endTransaction in finally commit. If an exception
                // skips this line, the batch is rolled back.
                dbW.setTransactionSuccessful();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dbW != null) {
                if (dbW.inTransaction()) {
                    dbW.endTransaction();
                }
                dbW.close();
            }
        }
    }

    /**
     * A null record throws NullPointerException inside the try, which is only printed, so nothing
     * is inserted. _id is assigned by autoincrement.
     */
    public void insert(TaskRecord record) {
        try {
            TransferDbHelper dbHelper = new TransferDbHelper();
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (db.isOpen()) {
                ContentValues values = new ContentValues();
                values.put("_type", record.state);
                values.put("_date", record.createTime);
                values.put("_size", record.totalSize);
                values.put("_path", record.name);
                values.put("_name", record.path);
                values.put("_transferred", record.doneSize);
                values.put("_zero_date", record.dateKey);
                values.put("_state", record.kind);
                values.put("_media_type", record.mode);
                db.insert("trans_data_", null, values);
                db.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * column is placed into the SQL text as given and must name a column of trans_data_; only
     * value is bound as a parameter. Every matching row is deleted.
     */
    public void deleteByColumn(String column, String value) {
        try {
            TransferDbHelper dbHelper = new TransferDbHelper();
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (db.isOpen()) {
                String where = column + "=?";
                String[] params = new String[] { value };
                db.delete("trans_data_", where, params);
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * where and params are passed straight to SQLiteDatabase.delete; a null where deletes every
     * row in the table.
     */
    public void deleteWhere(String where, String[] params) {
        try {
            TransferDbHelper dbHelper = new TransferDbHelper();
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (db.isOpen()) {
                db.delete("trans_data_", where, params);
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null only when the database cannot be opened; after that, any failure yields the
     * rows read so far. limit is passed as the SQL LIMIT text, so 20 becomes "20" and keeps the 20
     * newest rows by _date.
     */
    public List<TaskRecord> queryRecent(int limit) {
        SQLiteDatabase dbR = null;
        try {
            TransferDbHelper dbHelper = new TransferDbHelper();
            dbR = dbHelper.getReadableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        List<TaskRecord> records = new ArrayList<>();
        if (dbR.isOpen()) {
            Cursor cursor = null;
            try {
                dbR.beginTransaction();
                cursor = dbR.query("trans_data_", null, null, null, null, null, "_date desc", "" + limit);
                while (cursor != null && cursor.moveToNext()) {
                    TaskRecord record = new TaskRecord();
                    // getColumnIndex finds every name because the null projection returns all
                    // columns.
                    record.createTime = cursor.getLong(cursor.getColumnIndex("_date"));
                    record.name = cursor.getString(cursor.getColumnIndex("_path"));
                    record.path = cursor.getString(cursor.getColumnIndex("_name"));
                    record.dateKey = cursor.getLong(cursor.getColumnIndex("_zero_date"));
                    record.totalSize = cursor.getLong(cursor.getColumnIndex("_size"));
                    record.doneSize = cursor.getLong(cursor.getColumnIndex("_transferred"));
                    record.state = cursor.getInt(cursor.getColumnIndex("_type"));
                    record.mode = cursor.getInt(cursor.getColumnIndex("_media_type"));
                    record.kind = cursor.getInt(cursor.getColumnIndex("_state"));
                    records.add(record);
                }
                dbR.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (dbR != null) {
                    if (dbR.inTransaction()) {
                        dbR.endTransaction();
                    }
                    dbR.close();
                }
            }
        }
        return records;
    }


    /**
     * Reads rows like queryRecent but with no limit; a null where returns every row. Unlike
     * queryRecent it never returns null, giving an empty list when opening fails.
     */
    public List<TaskRecord> queryWhere(String where, String[] params) {
        List<TaskRecord> records = new ArrayList<>();
        SQLiteDatabase dbR = null;
        Cursor cursor = null;
        try {
            TransferDbHelper dbHelper = new TransferDbHelper();
            dbR = dbHelper.getReadableDatabase();
            if (dbR.isOpen()) {
                dbR.beginTransaction();
                cursor = dbR.query("trans_data_", null, where, params, null, null, "_date desc");
                while (cursor != null && cursor.moveToNext()) {
                    TaskRecord record = new TaskRecord();
                    record.createTime = cursor.getLong(cursor.getColumnIndex("_date"));
                    record.name = cursor.getString(cursor.getColumnIndex("_path"));
                    record.path = cursor.getString(cursor.getColumnIndex("_name"));
                    record.mode = cursor.getInt(cursor.getColumnIndex("_media_type"));
                    record.totalSize = cursor.getLong(cursor.getColumnIndex("_size"));
                    record.dateKey = cursor.getLong(cursor.getColumnIndex("_zero_date"));
                    record.doneSize = cursor.getLong(cursor.getColumnIndex("_transferred"));
                    record.state = cursor.getInt(cursor.getColumnIndex("_type"));
                    record.kind = cursor.getInt(cursor.getColumnIndex("_state"));
                    records.add(record);
                }
                dbR.setTransactionSuccessful();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (dbR != null) {
                if (dbR.inTransaction()) {
                    dbR.endTransaction();
                }
                dbR.close();
            }
        }
        return records;
    }

    /**
     * Combines queryWhere's filter with queryRecent's limit: where "_type=?" with params {"2"} and
     * limit 5 gives at most five rows with that value, newest first.
     */
    public List<TaskRecord> queryWhereLimit(String where, String[] params, int limit) {
        List<TaskRecord> records = new ArrayList<>();
        SQLiteDatabase dbR = null;
        Cursor cursor = null;
        try {
            TransferDbHelper dbHelper = new TransferDbHelper();
            dbR = dbHelper.getReadableDatabase();
            if (dbR.isOpen()) {
                dbR.beginTransaction();
                cursor = dbR.query("trans_data_", null, where, params, null, null, "_date desc", "" + limit);
                while (cursor != null && cursor.moveToNext()) {
                    TaskRecord record = new TaskRecord();
                    record.createTime = cursor.getLong(cursor.getColumnIndex("_date"));
                    record.name = cursor.getString(cursor.getColumnIndex("_path"));
                    record.path = cursor.getString(cursor.getColumnIndex("_name"));
                    record.mode = cursor.getInt(cursor.getColumnIndex("_media_type"));
                    record.totalSize = cursor.getLong(cursor.getColumnIndex("_size"));
                    record.dateKey = cursor.getLong(cursor.getColumnIndex("_zero_date"));
                    record.doneSize = cursor.getLong(cursor.getColumnIndex("_transferred"));
                    record.state = cursor.getInt(cursor.getColumnIndex("_type"));
                    record.kind = cursor.getInt(cursor.getColumnIndex("_state"));
                    records.add(record);
                }
                dbR.setTransactionSuccessful();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (dbR != null) {
                if (dbR.inTransaction()) {
                    dbR.endTransaction();
                }
                dbR.close();
            }
        }
        return records;
    }

    /**
     * Passes Integer.MAX_VALUE, which becomes LIMIT 2147483647, so in practice every row is
     * returned newest first, or null if the database cannot be opened.
     */
    public List<TaskRecord> queryAll() {
        return queryRecent(Integer.MAX_VALUE);
    }
}
