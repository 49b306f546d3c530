/*
 * Keeps one Task per hash in the task_info table and finds it again by hash. saveTask() replaces a
 * row in three steps: findTask() looks for an existing row, deleteTasks() removes it, and then a
 * new row is inserted. Each step opens and closes its own connection, so together they do not form
 * one transaction. Errors are printed and turn into a null or false result.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import share_files.com.sharesdk.AppContext;
import share_files.com.sharesdk.task.Task;

public class TaskDao {

    /**
     * The hash is the key and is stored in the _original_path column. Any earlier row with that
     * hash is removed first, so as long as only this method inserts, the table holds at most one
     * row per hash.
     */
    public void saveTask(Task task) {
        Task oldTask = findTask(task.getHash());
        if (oldTask != null) {
            // Deletes every row with this hash, not only the one that findTask returned.
            deleteTasks(TaskTable.originalPathColumn + "=?", new String[]{task.getHash()});
        }

        TransferDbHelper dbHelper = new TransferDbHelper(AppContext.getContext());
        SQLiteDatabase database = null;
        try {
            database = dbHelper.getWritableDatabase();
            if (database.isOpen()) {
                ContentValues values = new ContentValues();
                values.put(TaskTable.originalPathColumn, task.getHash());
                values.put(TaskTable.pathColumn, task.getPath());
                values.put(TaskTable.currentColumn, task.getCurrent());
                values.put(TaskTable.sizeColumn, task.getSize());
                values.put(TaskTable.taskIdColumn, task.getId());
                values.put(TaskTable.groupIdColumn, task.getGroupId());
                values.put(TaskTable.mediaTypeColumn, task.getMediaType());
                values.put(TaskTable.transTypeColumn, task.getTransferType());
                values.put(TaskTable.stateColumn, task.getState());

                // insert signals failure by returning -1 rather than throwing, so a failed insert
                // here leaves no row at all for the hash.
                database.insert("task_info", null, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }

    /**
     * Returns true only if at least one row was removed; a null clause removes every row.
     */
    public boolean deleteTasks(String clause, String[] args) {
        SQLiteDatabase writableDatabase = null;
        try {
            TransferDbHelper dbHelper = new TransferDbHelper(AppContext.getContext());
            writableDatabase = dbHelper.getWritableDatabase();
            int count = writableDatabase.delete("task_info", clause, args);
            return count > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (writableDatabase != null) {
                writableDatabase.close();
            }
        }
    }

    /**
     * Matches against the column that saveTask fills with task.getHash(). When several rows match,
     * only the first in cursor order is returned. Null means there was no match or the read
     * failed.
     */
    public Task findTask(String originalPath) {
        TransferDbHelper dbHelper = new TransferDbHelper(AppContext.getContext());
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = dbHelper.getReadableDatabase();
            cursor = database.query("task_info", null, TaskTable.originalPathColumn + "=?", new String[]{originalPath}, null, null, null);

            if (cursor != null && cursor.moveToNext()) {
                Task task = new Task();

                String hash = cursor.getString(cursor.getColumnIndex(TaskTable.originalPathColumn));
                String path = cursor.getString(cursor.getColumnIndex(TaskTable.pathColumn));
                long current = cursor.getLong(cursor.getColumnIndex(TaskTable.currentColumn));
                long size = cursor.getLong(cursor.getColumnIndex(TaskTable.sizeColumn));
                String saveId = cursor.getString(cursor.getColumnIndex(TaskTable.taskIdColumn));
                String groupId = cursor.getString(cursor.getColumnIndex(TaskTable.groupIdColumn));
                int type = cursor.getInt(cursor.getColumnIndex(TaskTable.mediaTypeColumn));
                int transType = cursor.getInt(cursor.getColumnIndex(TaskTable.transTypeColumn));
                int state = cursor.getInt(cursor.getColumnIndex(TaskTable.stateColumn));

                task.setHash(hash);
                task.setPath(path);
                task.setCurrent(current);
                task.setSize(size);
                task.setId(saveId);
                task.setGroupId(groupId);
                task.setMediaType(type);
                task.setTransferType(transType);
                task.setState(state);

                return task;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs after the early return inside try as well, so the cursor and database are
            // closed on every path.
            Closer.closeQuietly(cursor);
            if (database != null) {
                database.close();
            }
        }

        return null;
    }
}
