import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Version 2.2 of bugzero changed the following:
 *
 *  1) Modify some of the index
 *  2) Drop field_0 column
 *  3) Add project_name and project_status columns to the project table
 */
public class Patch22 extends Patch {
    /**
     * The constructor for the 2.2 update
     * @param props     the schema properties
     * @param logger    the log to use
     */
    public Patch22(Properties props, Log logger) {
        // The shared properties and log are kept in Patch.
        super(props, logger);
    }

    /**
     * Perform the patch by invoking the various methods.
     * @throws DBException
     */
    public void doPatch() throws DBException {
        // 1) create new table fieldname
        createTable ();

        // get the list of existing project IDs
        String[] projectList = (String[])getProjectList().toArray(new String[0]);

        // 2) add new column project_name and project_status to project table
        alterProjectTable1();
        alterProjectTable2();
        // 3) change the field_name info. due to introduction of a new field
        alterFieldsetTable();

        // 4) change index for existing issue trail tables
        // 5) add new field_6 column to issue tables
        //    adjust the issue table values
        for (int i=0; i<projectList.length; ++i) {
            // Fieldset codes and issue columns are both shifted up by one below. This keeps
            // fieldset field_name k describing issue column field_k.
            alterTrailTable(projectList[i]);
        }
        for (int i=0; i<projectList.length; ++i) {
            alterIssueTable(projectList[i]);
        }


        // 6) delete field_0 column from existing issue tables
        //    does not impact upgrade if fail, return void
        for (int i=0; i<projectList.length; ++i) {
            // field_0 is dropped only after alterIssueTable has copied its value into field_1. A
            // failure only warns.
            dropIssueTableColumn(projectList[i]);
        }
    }

    /**
     * Skipped when the schema already lists table.fieldname. A failure is logged, not thrown.
     */
    private void createTable() throws DBException {
        // check to see if the table already exists. If so, do nothing
        if (schema.getProperty("table.fieldname") != null) return;

        ConnectionPool cpool = ConnectionPool.getPool("bugzero");
        Connection con = null;
        Statement stmt = null;
        StringBuffer sb = new StringBuffer();
        sb.append("CREATE TABLE fieldname (\n");
        sb.append("  project_id VARCHAR(50) NOT NULL,\n");
        sb.append("  field_name INT NOT NULL,\n");
        sb.append("  field_label VARCHAR(255) NOT NULL,\n");
        // One label per field per project.
        sb.append("  CONSTRAINT fieldname_pk PRIMARY KEY");
        sb.append(" (project_id, field_name)");
        sb.append(")");

        String createSQL = sb.toString();
        try {
            con = cpool.checkout();
            stmt = con.createStatement();
            stmt.executeUpdate(createSQL);
            con.commit();
            stmt.close();
            System.out.println("\nCreat new table fieldname successfully .....\n");
        } catch (SQLException se) {
            log.error(createSQL);
            log.error(se);

        } finally {
            close(stmt);
            if (con != null) cpool.checkin(con);
        }
    }

    /**
     * 1. add one new column to project table: project_name
     */
    private void alterProjectTable1() throws DBException {
        // if column project_name exist already, do nothing
        if (schema.getProperty("column.project.project_name") != null) return;

        ConnectionPool cpool = ConnectionPool.getPool("bugzero");
        Connection con = null;
        Statement stmt = null;
        try {
            con = cpool.checkout();
            stmt = con.createStatement();
            // A failure here is only warned about and does not stop the upgrade.
            stmt.executeUpdate("alter table project add project_name VARCHAR(255)");
            con.commit();
            stmt.close();
            System.out.println("\nAdd column project_name to the project table successfully .....\n");
        } catch (SQLException se) {
            // does not impact upgrade.
            Log.warn("Adding column project_name to the project table failed ...........");
        } finally {
            close(stmt);
            if (con != null) cpool.checkin(con);
        }
    }

    /**
     * 2. add new column project_status to project table
     */
    private void alterProjectTable2() throws DBException {
        // if column project_status exist already, do nothing
        if (schema.getProperty("column.project.project_status") != null) return;

        ConnectionPool cpool = ConnectionPool.getPool("bugzero");
        Connection con = null;
        Statement stmt = null;
        try {
            con = cpool.checkout();
            stmt = con.createStatement();
            stmt.executeUpdate("alter table project add project_status CHAR(1)");
            con.commit();
            stmt.close();
            System.out.println("\nAdd column project_status to the project table successfully .....\n");
        } catch (SQLException se) {
            // Unlike project_name, a failure here goes through rollback.
            rollback(se, con, "Adding column project_status to the project table failed ...........");
        } finally {
            close(stmt);
            if (con != null) cpool.checkin(con);
        }
    }

    /**
     * 3. increases field_name by one for each of the field_name column
     */
    private void alterFieldsetTable() throws DBException {
        ConnectionPool cpool = ConnectionPool.getPool("bugzero");
        Connection con = null;
        Statement stmt = null;

        try {
            con = cpool.checkout();
            stmt = con.createStatement();

            // test if table update has been updated.
            ResultSet rs = stmt
                .executeQuery("select * from fieldset where field_name=6");
            // A row with field_name 6 marks the shift as done. Without this check a second run
            // would move every code up again.
            if (rs.next()) {
                // table has already been updated. do nothing
                rs.close();
                stmt.close();
                return;
            }
            // increase field_name one by one. the order here cannot change
            stmt.executeUpdate("UPDATE fieldset SET field_name=6 where field_name=5");
            stmt.executeUpdate("UPDATE fieldset SET field_name=5 where field_name=4");
            stmt.executeUpdate("UPDATE fieldset SET field_name=4 where field_name=3");
            stmt.executeUpdate("UPDATE fieldset SET field_name=3 where field_name=2");
            stmt.executeUpdate("UPDATE fieldset SET field_name=2 where field_name=1");
            stmt.executeUpdate("UPDATE fieldset SET field_name=1 where field_name=0");

            // All six moves are committed together.
            con.commit();
            stmt.close();
            System.out.println("\nUpdate fieldset table successfully .....\n");
        } catch (SQLException se) {
            rollback(se, con, "Update fieldset table failed ...........");
        } finally {
            close(stmt);
            if (con != null) cpool.checkin(con);
        }
    }

    /**
     * update the given project's issue table.
     *
     * @param project   the name of the project
     */
    private void alterIssueTable(String project)
            throws DBException {
        // No existence check. On a second run the ADD fails and the shift is skipped through
        // rollback.
        ConnectionPool cpool = ConnectionPool.getPool("bugzero");
        Connection con = null;
        Statement stmt = null;

        try {
            con = cpool.checkout();
            stmt = con.createStatement();
            String issueTable = new StringBuffer().append(project).append("_issue")
                                    .toString();

            // add new filed_6 column
            stmt.executeUpdate("ALTER TABLE " + issueTable +
                    " ADD field_6 VARCHAR(255)");

            // shift index
            String updateStr = new StringBuffer().append("UPDATE ").append(issueTable)
                                    .append(" SET ").append("field_6 = field_5, ")
                                    .append("field_5 = field_4, ")
                                    .append("field_4 = field_3, ")
                                    .append("field_3 = field_2, ")
                                    .append("field_2 = field_1, ")
                                    .append("field_1 = field_0")
                                    .toString();
            // Assignments run from field_6 down, so even a database that applies them left to
            // right reads each source before overwriting it. A row with field_0 = 'a' and field_1
            // = 'b' ends with field_1 = 'a' and field_2 = 'b'. field_0 keeps 'a' until it is
            // dropped.
            stmt.executeUpdate(updateStr);

            con.commit();
            stmt.close();
            System.out.println("\nAdd new column field_6 and update to issue tables successfully .....\n");
        } catch (SQLException se) {
            rollback(se, con, "Adding column field_6 and update issues table failed ...........");
        } finally {
            close(stmt);
            if (con != null) cpool.checkin(con);
        }
    }

    /**
     * modify one of the indexes for all the trail tables
     * not cause the upgrade to fail, a failure is only logged
     *
     * @param project   the name of the project
     */
    private void alterTrailTable(String project)
            throws DBException {
        // first figure out database
        String dbServer = schema.getProperty("database");
        // The old index is named project ID plus "1". For project "abc", MySQL and Access get
        // "DROP INDEX abc1 ON abc_trail", microsoft and sybase get "DROP INDEX abc_trail.abc1",
        // and all others get "DROP INDEX abc1".
        ConnectionPool cpool = ConnectionPool.getPool("bugzero");
        Connection con = null;
        Statement stmt = null;

        try {
            con = cpool.checkout();
            stmt = con.createStatement();
            String trailTable = new StringBuffer().append(project).append("_trail")
                                    .toString();

            // drop obselete index first
            String sql = "DROP INDEX ";
            String indexName = new StringBuffer().append(project).append("1")
                                .toString();
            if (dbServer.indexOf("mysql") != -1 || dbServer.indexOf("access") != -1) {
                sql = new StringBuffer().append(sql).append(indexName)
                            .append(" ON ").append(trailTable)
                            .toString();
            } else if (dbServer.indexOf("microsoft") != -1 || dbServer.indexOf("sybase") != -1) {
                sql = new StringBuffer().append(sql).append(trailTable)
                            .append(".").append(indexName)
                            .toString();
            } else {
                sql = new StringBuffer().append(sql).append(indexName)
                            .toString();
            }
            // The name is reused for the new issue_id index, so the drop must come first. The
            // added ts index is named project ID plus "7".
            stmt.executeUpdate(sql);
            // create new index
            stmt.executeUpdate("CREATE INDEX " + indexName + " ON " +
                    trailTable + " (issue_id)");
            // create a new index on the "ts" field
            stmt.executeUpdate("CREATE INDEX " + project + "7" + " ON " +
                    trailTable + " (ts)");
            con.commit();
            stmt.close();
            System.out.println("\nModify indexes on the trail tables successfully .....\n");
        } catch (SQLException se) {
            // does not impact upgrade.
            Log.warn("Modifying indexes on the trail tables failed ......, might already there");
        } finally {
            close(stmt);
            if (con != null) cpool.checkin(con);
        }
    }

    /**
     * drop obsolete columns from existing issue tables.
     * not cause the upgrade to fail, a failure is only logged
     *
     * @param project   a valid project ID
     */
    private void dropIssueTableColumn(String project)
            throws DBException {
        ConnectionPool cpool = ConnectionPool.getPool("bugzero");
        Connection con = null;
        Statement stmt = null;

        try {
            con = cpool.checkout();
            stmt = con.createStatement();
            String issueTable = new StringBuffer().append(project).append("_issue")
                                    .toString();
            // Only warned on failure, so databases that cannot drop columns keep field_0.
            stmt.executeUpdate("ALTER TABLE " + issueTable +
                    " DROP COLUMN field_0");

            con.commit();
            stmt.close();
            System.out.println("\nObsolete column field_0 was successfully dropped from issue table .....\n");
        } catch (SQLException se) {
            Log.warn("Drop issue table column field_0 failed ... If you are using DB2 or PostgreSql,\nno need to worry, you cannot drop columns.");
        } finally {
            close(stmt);
            if (con != null) cpool.checkin(con);
        }
    }
}
