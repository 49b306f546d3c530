/*
 * Base for table definitions, each of which supplies its own CREATE statement for TransferDbHelper
 * to run.
 */
package unnamed;

public abstract class Table {
    public abstract String getCreateSql();
}
