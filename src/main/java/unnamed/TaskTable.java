/*
 * Holds the task_info column names shared by TaskDao, together with the CREATE statement built
 * from them, so the schema and the queries use the same strings.
 */
package unnamed;

public class TaskTable extends Table{

    /**
     * TaskDao reads these fields directly. The table is created only for a new database, so
     * renaming a column here does not change a table that already exists.
     */
    static String originalPathColumn = "_original_path";
    static String pathColumn = "_path";
    static String currentColumn = "_current";
    static String sizeColumn = "_size";
    static String taskIdColumn = "_task_id";
    static String groupIdColumn = "_group_id";
    static String mediaTypeColumn = "_media_type";
    static String transTypeColumn = "_trans_type";
    static String stateColumn = "_state";

    @Override
    public String getCreateSql() {
        return "create table if not exists task_info (" +
                "_id integer primary key autoincrement," +
                originalPathColumn + " varchar(255)," +
                pathColumn + " varchar(255)," +
                currentColumn + " integer," +
                sizeColumn + " integer," +
                taskIdColumn + " varchar(255)," +
                groupIdColumn + " varchar(255)," +
                mediaTypeColumn + " integer," +
                transTypeColumn + " integer," +
                stateColumn + " integer)";
    }
}
