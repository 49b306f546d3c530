/*
 * Defines the subtask_info schema that TransferDbHelper creates and SubTaskDao fills. SubTaskDao
 * stores fields under columns whose names differ from them (see its mapping), and it never writes
 * _place_1 or _place_2.
 */
package unnamed;

public class SubTaskTable extends Table {
    @Override
    public String getCreateSql() {
        return "create table if not exists subtask_info (" +
                "_id integer primary key autoincrement," +
                "_path varchar(255)," +
                "_subtask_id varchar(255)," +
                "_parent_id varchar(255)," +
                "_size integer," +
                "_current integer," +
                "_type integer," +
                "_parent varchar(255)," +
                "_name varchar(255)," +
                "_place_1 varchar(255)," +
                "_place_2 varchar(255)," +
                "_original_path varchar(255))";
    }
}
