/*
 * Saves SubTask rows in the subtask_info table of transfer_common.db and reads them back. Each
 * method opens its own TransferDbHelper and closes the database before returning, so calls need no
 * setup beyond AppContext holding a context. Failures are printed and swallowed rather than
 * thrown.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import share_files.com.sharesdk.AppContext;
import share_files.com.sharesdk.task.SubTask;

public class SubTaskDao {

    /**
     * Inserts the whole list in one transaction, so if any step throws, none of the rows are kept.
     * Rows are only appended, so saving the same list twice stores duplicates. A null list does
     * nothing.
     */
    public void saveSubTasks(List<SubTask> subTasks) {
        if (subTasks == null) return;
        TransferDbHelper dbHelper = new TransferDbHelper(AppContext.getContext());
        SQLiteDatabase database = null;
        try {
            database = dbHelper.getWritableDatabase();
            if (database.isOpen()) {
                database.beginTransaction();

                for (SubTask subTask : subTasks) {
                    ContentValues values = new ContentValues();

                    // Column names do not match the fields they hold: _subtask_id stores the name,
                    // _parent the hash, _original_path the id and _name the parent id.
                    // querySubTasks reads them back through the same mapping, so the two methods
                    // must change together.
                    values.put("_subtask_id", subTask.getName());
                    values.put("_path", subTask.getPath());
                    values.put("_parent_id", subTask.getGroupId());
                    values.put("_size", subTask.getSize());
                    values.put("_current", subTask.getCurrent());
                    values.put("_type", subTask.getType());
                    values.put("_parent", subTask.getHash());
                    values.put("_original_path", subTask.getId());
                    values.put("_name", subTask.getParentId());

                    database.insert("subtask_info", null, values);

                }
                database.setTransactionSuccessful();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Ending a transaction that was not marked successful rolls back every insert in the
            // batch.
            if (database != null) {
                if (database.inTransaction()) {
                    database.endTransaction();
                }
                database.close();
            }
        }
    }

    /**
     * The clause and args are passed straight to SQLiteDatabase.delete, where a null clause
     * removes every row. Returns true even when nothing matched and false only when an exception
     * occurred.
     */
    public boolean deleteSubTasks(String clause, String[] args) {
        TransferDbHelper dbHelper = new TransferDbHelper(AppContext.getContext());

        try {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            database.delete("subtask_info", clause, args);
            database.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the matching rows in cursor order, an empty list when none match, or null if any
     * read throws.
     */
    public List<SubTask> querySubTasks(String clause, String[] args) {
        TransferDbHelper dbHelper = new TransferDbHelper(AppContext.getContext());

        SQLiteDatabase database = null;
        try {
            database = dbHelper.getReadableDatabase();
            // The read runs inside a transaction that is marked successful only after every row
            // has been copied out.
            database.beginTransaction();
            Cursor cursor = database.query("subtask_info", null, clause, args, null, null, null);

            List<SubTask> list = new ArrayList<>();

            while (cursor != null && cursor.moveToNext()) {
                SubTask subTask = new SubTask();
                subTask.setParentId(cursor.getString(cursor.getColumnIndex("_name")));
                subTask.setPath(cursor.getString(cursor.getColumnIndex("_path")));
                subTask.setName(cursor.getString(cursor.getColumnIndex("_subtask_id")));
                subTask.setGroupId(cursor.getString(cursor.getColumnIndex("_parent_id")));
                subTask.setSize(cursor.getLong(cursor.getColumnIndex("_size")));
                subTask.setCurrent(cursor.getLong(cursor.getColumnIndex("_current")));
                subTask.setType(cursor.getInt(cursor.getColumnIndex("_type")));
                subTask.setHash(cursor.getString(cursor.getColumnIndex("_parent")));
                subTask.setId(cursor.getString(cursor.getColumnIndex("_original_path")));
                list.add(subTask);
            }
            database.setTransactionSuccessful();
            cursor.close();
            return list;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                if (database.inTransaction()) {
                    database.endTransaction();
                }
                database.close();
            }
        }
        return null;
    }
}
