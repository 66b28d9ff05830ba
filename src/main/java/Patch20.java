import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.persistence.DatabaseEntity;
import com.websina.persistence.SQLProc;
import com.websina.persistence.SQLStringParser;
import com.websina.util.StringUtil;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Version 2.0 of bugzero do the following changes to the schema:
 *
 *  1) Create a table fieldset
 *  2) insert existing choices to the new table fieldset
 *  3) add some columns to the issue table
 *  4) drop some columns from the project table
 *  5) drop some columns from the issue table
 */
public class Patch20 extends DatabaseEntity {
    /**
     * Log
     */
    private Log log;

    /**
     * The schema properties to use
     */
    private Properties schema;

    /**
     * The name of the project_area2 column
     */
    private String area2Column;

    /**
     * The constructor for the 2.0 update
     * @param props     the schema properties
     * @param logger    the log to use
     */
    public Patch20(Properties props, Log logger) {
        schema = props;
        log = logger;
        // The project_area2 column's real name comes from the schema properties. It is pasted
        // verbatim into the select, update and drop statements below.
        area2Column = props.getProperty("column.project.project_area2");
    }

    /**
     * Perform the patch by invoking the various methods.
     * @throws DBException
     */
    public void doPatch() throws DBException {
        // 1) add a new table fieldset
        createTable ();

        // 2) populate the new fieldset table
        Map projectList = getProjectList();

        // The order of steps matters. The fieldset rows and the new field_n columns are filled
        // from the old project and issue columns, so steps 2 and 3 must finish before steps 4 and
        // 5 drop those columns. The project map is read once and reused, so the drops do not
        // change which projects are visited.
        for (Iterator i = projectList.keySet().iterator(); i.hasNext(); ) {
            String project = (String)i.next();
            // Five lists, indexed 0 to 4: version, version2, environment, environment2 and area2.
            List[] choices = (List[])projectList.get(project);
            populateTable(project, choices);
        }

        // 3) add columns to the issue tables
        for (Iterator i = projectList.keySet().iterator(); i.hasNext(); ) {
            String project = (String)i.next();
            alterIssueTable(project);
        }

        // 4) drop 5 columns from project table
        dropProjectTableColumns();

        // 5) drop 5 columns from the issue tables
        for (Iterator i = projectList.keySet().iterator(); i.hasNext(); ) {
            String project = (String)i.next();
            dropIssueTableColumns(project);
        }
    }

    /**
     * Skipped when the schema already lists table.fieldset. A create failure is only logged, so
     * doPatch goes on and the later inserts fail instead.
     */
    private void createTable() throws DBException {
        // check to see if the table already exists. If so, do nothing
        if (schema.getProperty("table.fieldset") != null) return;

        ConnectionPool cpool = ConnectionPool.getPool("bugzero");
        Connection con = null;
        Statement stmt = null;

        StringBuffer sb = new StringBuffer();
        sb.append("CREATE TABLE fieldset (\n");
        sb.append("  project_id VARCHAR(50) NOT NULL,\n");
        sb.append("  field_name INT NOT NULL,\n");
        sb.append("  item VARCHAR(255) NOT NULL,\n");
        sb.append("  item_order INT NOT NULL,\n");
        // The key means the same item twice within one field of one project makes an insert fail.
        // That sends the whole project's populate to rollback.
        sb.append("  CONSTRAINT fieldset_pk PRIMARY KEY");
        sb.append(" (project_id, field_name, item)");
        sb.append(")");

        String createSQL = sb.toString();
        try {
            con = cpool.checkout();
            stmt = con.createStatement();
            stmt.executeUpdate(createSQL);
            con.commit();
            stmt.close();
            System.out.println("\nCreate new table fieldset successfully .....\n");
        } catch (SQLException se) {
            log.error(createSQL);
            log.error(se);

        } finally {
            close(stmt);
            if (con != null) cpool.checkin(con);
        }
    }

    /**
     * populate the newly created fieldset table.
     *
     * @param project   the project ID
     * @param choices   the choices of version, version2, env, env2 and area2
     */
    private void populateTable(String project, List[] choices)
            throws DBException {
        ConnectionPool cpool = ConnectionPool.getPool("bugzero");
        Connection con = null;
        Statement stmt = null;
        String insertSql = null;
        String lastSql = null;
        insertSql = new StringBuffer()
                        .append("INSERT INTO fieldset (item,item_order,field_name,project_id)")
                        .append("VALUES (?,?,?,?)")
                        .toString();

        try {
            con = cpool.checkout();
            stmt = con.createStatement();
            // One statement template serves every row. Parameter 4 is set once per project, 3 once
            // per field, and 1 and 2 once per item.
            SQLProc sqlproc = SQLStringParser.make(insertSql);
            sqlproc.setString(4, project);
            for (int fieldIndex=0; fieldIndex<5; ++fieldIndex) {
                // A field with no list adds no rows.
                if (choices[fieldIndex] == null) continue;
                // field_name stores the array index 0 to 4, the same number as the issue column
                // field_0 to field_4 filled in alterIssueTable.
                sqlproc.setInt(3, fieldIndex);

                int j = 0;
                for (Iterator i = choices[fieldIndex].iterator();
                     i.hasNext(); ++j) {
                    // add params to sql statement
                    sqlproc.setString(1, (String)i.next());
                    // item_order is the item's position counted from 0, so the third choice gets
                    // 2.
                    sqlproc.setInt(2, j);
                    // The last statement built is kept so a failure can report which insert broke.
                    lastSql = sqlproc.getSqlString();
                    log.debug(lastSql);
                    stmt.executeUpdate(lastSql);
                }
            }
            // One commit covers all the rows for this project.
            con.commit();
            System.out.println("\nNew table fieldset was populated successfully .....\n");
        } catch (SQLException se) {
            rollback(se, con, lastSql,
                    "Populate table fieldset failed ...........");

        } finally {
            close(stmt);
            if (con != null) cpool.checkin(con);
        }
    }

    /**
     * retrieve the project IDs inside the bugzero project table together
     * with their field choices.
     *
     * @return  a map of existing project IDs to their field choices
     */
    private Map getProjectList()
            throws DBException {
        // A SQLException is logged and thrown, so no column is dropped for an unread project.
        // Iteration order of the HashMap is unspecified, so projects are patched in no fixed
        // order.
        ConnectionPool cpool = ConnectionPool.getPool("bugzero");
        Connection con = null;
        Statement stmt = null;
        StringBuffer sb = new StringBuffer();
        sb.append("select project_id,").append("project_version, project_version2,");
        sb.append("environment, environment2,").append(area2Column);
        sb.append(" from project");
        String query = sb.toString();
        Map projectMap = new HashMap();

        try {
            con = cpool.checkout();
            stmt = con.createStatement();
            ResultSet rs = stmt.executeQuery(query);
            while (rs.next()) {
                // Result columns 2 to 6 fill indices 0 to 4 in select order.
                List[] choices = new List[5];
                // get project_id
                String name = rs.getString(1).trim();
                // get versions
                choices[0] = StringUtil.makeList(rs.getString(2));
                choices[1] = StringUtil.makeList(rs.getString(3));
                // get environments
                choices[2] = StringUtil.makeList(rs.getString(4));
                choices[3] = StringUtil.makeList(rs.getString(5));
                // get area
                choices[4] = StringUtil.makeList(rs.getString(6));
                projectMap.put(name, choices);
            }
            rs.close();
            stmt.close();
        } catch (SQLException se) {
            log.error(query);
            log.error(se);
            throw new DBException(se);
        } finally {
            close(stmt);
            if (con != null) cpool.checkin(con);
        }
        return projectMap;
    }

    /**
     * add 6 columns to the given project's issue table.
     *
     * @param project   the name of the project
     */
    private void alterIssueTable(String project)
            throws DBException {
        // Six columns are added but the update fills only field_0 to field_4, so field_5 stays
        // empty. The UPDATE has no WHERE clause and copies into every row.
        ConnectionPool cpool = ConnectionPool.getPool("bugzero");
        Connection con = null;
        Statement stmt = null;

        try {
            con = cpool.checkout();
            stmt = con.createStatement();

            String issueTable = new StringBuffer().append(project).append("_issue")
                                    .toString();

            // add six new columns to each of the issue table
            stmt.executeUpdate("ALTER TABLE " + issueTable +
                    " ADD field_0 VARCHAR(255)");
            stmt.executeUpdate("ALTER TABLE " + issueTable +
                    " ADD field_1 VARCHAR(255)");
            stmt.executeUpdate("ALTER TABLE " + issueTable +
                    " ADD field_2 VARCHAR(255)");
            stmt.executeUpdate("ALTER TABLE " + issueTable +
                    " ADD field_3 VARCHAR(255)");
            stmt.executeUpdate("ALTER TABLE " + issueTable +
                    " ADD field_4 VARCHAR(255)");
            stmt.executeUpdate("ALTER TABLE " + issueTable +
                    " ADD field_5 VARCHAR(255)");
            // update each issue table to populate field_0 -> field_4
            String updateStr = new StringBuffer().append("UPDATE ").append(issueTable)
                                    .append(" SET ").append("field_0 = project_version, ")
                                    .append("field_1 = project_version2, ")
                                    .append("field_2 = environment, ")
                                    .append("field_3 = environment2, ")
                                    .append("field_4 = ")
                                    .append(area2Column)
                                    .toString();
            stmt.executeUpdate(updateStr);
            con.commit();
            System.out.println("\nAdd new columns to issue tables successfully .....\n");
        } catch (SQLException se) {
            // Nothing is committed if any ADD or the UPDATE fails.
            rollback(se, con, "Add columns to the issue table failed ...........");

        } finally {
            close(stmt);
            if (con != null) cpool.checkin(con);
        }
    }

    /**
     * drop obsolete columns from the project table.
     */
    private void dropProjectTableColumns()
            throws DBException {
        // Must run after populate and alter, which still read these columns. The first failing
        // drop skips the rest and only logs a warning, so the upgrade goes on.
        ConnectionPool cpool = ConnectionPool.getPool("bugzero");
        Connection con = null;
        Statement stmt = null;

        try {
            con = cpool.checkout();
            stmt = con.createStatement();
            stmt.executeUpdate("ALTER TABLE project DROP COLUMN project_version");
            stmt.executeUpdate("ALTER TABLE project DROP COLUMN project_version2");
            stmt.executeUpdate("ALTER TABLE project DROP COLUMN environment");
            stmt.executeUpdate("ALTER TABLE project DROP COLUMN environment2");
            // the project_area2 column
            stmt.executeUpdate(
                    new StringBuffer()
                        .append("ALTER TABLE project DROP COLUMN ")
                        .append(area2Column)
                        .toString());
            con.commit();
            System.out.println("\nObsolete columns were successfully dropped from table project .....\n");
        } catch (SQLException se) {
            Log.warn("Drop project table columns failed ...... If you are using DB2 or PostgreSql,\nno need to worry, you cannot drop columns.");
        } finally {
            close(stmt);
            if (con != null) cpool.checkin(con);
        }
    }

    /**
     * drop obsolete columns from existing issue tables.
     *
     * @param project   a valid project ID
     */
    private void dropIssueTableColumns(String project)
            throws DBException {
        // Same rule as the project table: a failure skips the remaining drops for this table and
        // is only warned about.
        ConnectionPool cpool = ConnectionPool.getPool("bugzero");
        Connection con = null;
        Statement stmt = null;

        try {
            con = cpool.checkout();
            stmt = con.createStatement();
            String issueTable = new StringBuffer().append(project).append("_issue")
                                    .toString();
            // 4 fixed columns to drop
            stmt.executeUpdate("ALTER TABLE " + issueTable +
                    " DROP COLUMN project_version");
            stmt.executeUpdate("ALTER TABLE " + issueTable +
                    " DROP COLUMN project_version2");
            stmt.executeUpdate("ALTER TABLE " + issueTable +
                    " DROP COLUMN environment");
            stmt.executeUpdate("ALTER TABLE " + issueTable +
                    " DROP COLUMN environment2");
            // the project_area2 column
            stmt.executeUpdate(
                    new StringBuffer()
                        .append("ALTER TABLE ")
                        .append(issueTable)
                        .append(" DROP COLUMN ")
                        .append(area2Column)
                        .toString());
            con.commit();
            System.out.println("\nObsolete columns were successfully dropped from issue tables .....\n");
        } catch (SQLException se) {
            Log.warn("Drop issue table columns failed ....... If you are using DB2 or PostgreSql,\nno need to worry, you cannot drop columns.");
        } finally {
            close(stmt);
            if (con != null) cpool.checkin(con);
        }
    }
}
