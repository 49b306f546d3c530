/*
 * Opens transfer_common.db and creates the task and subtask tables from their Table definitions
 * the first time the database file is made.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TransferDbHelper extends SQLiteOpenHelper {

    public TransferDbHelper(Context context) {
        // Version 1 with an onUpgrade that does nothing, so raising this number alone leaves
        // existing tables untouched.
        super(context, "transfer_common.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        TaskTable taskTable = new TaskTable();
        db.execSQL(taskTable.getCreateSql());

        SubTaskTable subTaskTable = new SubTaskTable();
        db.execSQL(subTaskTable.getCreateSql());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
