import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Version 2.2b of bugzero changed the following:
 *
 *  1) Modify the structure of the file table
 *  2) Add sort_order field to all of the query tables
 */
public class Patch22b extends Patch {
    /**
     * The constructor for the 2.2b update
     * @param props     the schema properties
     * @param logger    the log to use
     */
    public Patch22b(Properties props, Log logger) {
        super(props, logger);
    }

    /**
     * Perform the patch by invoking the various methods.
     * @return true if at least one table was altered
     * @throws DBException
     */
    public boolean doPatch() throws DBException {
        boolean result = false;
        // get the list of existing project IDs
        String[] projectList = (String[])getProjectList().toArray(new String[0]);
        // alter the query and file tables of each project
        for (int i=0; i<projectList.length; ++i) {
            // Both calls are made before the OR so that short-circuiting never skips
            // alterFileTable. The result is true if any one table of any project changed.
            boolean r1 = alterQueryTable(projectList[i]);
            boolean r2 = alterFileTable(projectList[i]);
            if (r1 || r2) result = true;
        }

        return result;
    }

    /**
     * add one new column to each of the available query tables.
     * not cause the upgrade to fail by setting thrown exception to void
     *      -> need to check if the return value to decide on success
     *
     * @param project   the name of the project
     */
    private boolean alterQueryTable(String project)
            throws DBException {
        // Returns false instead of throwing when the ADD fails, for example when sort_order
        // already exists.
        ConnectionPool cpool = ConnectionPool.getPool("bugzero");
        Connection con = null;
        Statement stmt = null;
        boolean result = false;
        String queryTable = new StringBuffer().append(project).append("_query")
                                .toString();
        try {
            con = cpool.checkout();
            stmt = con.createStatement();
            stmt.executeUpdate(new StringBuffer()
                                .append("alter table ").append(queryTable)
                                .append(" add sort_order VARCHAR(50)")
                                .toString());
            con.commit();
            stmt.close();
            System.out.println(new StringBuffer().append("\nAdd column sort_order to ").append(queryTable).append(" succeeded .....\n").toString());
            result = true;
        } catch (SQLException se) {
            // does not impact upgrade.
            Log.warn(new StringBuffer().append("Add column sort_order to ").append(queryTable).append(" failed .... might already exist").toString());
        } finally {
            close(stmt);
            if (con != null) cpool.checkin(con);
        }
        return result;
    }

    /**
     * alter the file table primary key
     *
     * @param project   a valid project ID
     */
    private boolean alterFileTable(String project)
            throws DBException {
        ConnectionPool cpool = ConnectionPool.getPool("bugzero");
        Connection con = null;
        Statement stmt = null;
        boolean result = false;
        String fileTable = new StringBuffer().append(project).append("_file")
                                .toString();
        try {
            con = cpool.checkout();
            stmt = con.createStatement();
            String alterTableSQL = new StringBuffer()
                                .append("alter table ").append(fileTable)
                                .toString();

            // This adds the new key on (trail_id, filename), again named project
            // ID plus "2". It runs after the drop because a table holds only one primary key.
            String addPKeySQL = new StringBuffer()
                                .append("alter table ").append(fileTable)
                                .append(" ADD CONSTRAINT ").append(project)
                                .append("2 PRIMARY KEY(trail_id,filename)")
                                .toString();

            String dbServer = schema.getProperty("database");
            String sql = null;

            // Drop syntax differs by database. For project "abc", microsoft gets "alter table
            // abc_file DROP abc2", Access gets "DROP CONSTRAINT abc2", and others get "DROP
            // PRIMARY KEY".
            if (dbServer.indexOf("microsoft") != -1) {
                sql = new StringBuffer().append(alterTableSQL).append(" DROP ")
                            .append(project).append("2").toString();
            } else if (dbServer.indexOf("access") != -1) {
                sql = new StringBuffer().append(alterTableSQL).append(" DROP CONSTRAINT ").append(project).append("2").toString();
            } else {
                sql = new StringBuffer().append(alterTableSQL).append(" DROP PRIMARY KEY").toString();
            }

            // If the drop fails, the new key is never attempted, and false is returned with a
            // warning.
            stmt.executeUpdate(sql);
            stmt.executeUpdate(addPKeySQL);

            con.commit();
            stmt.close();
            System.out.println(new StringBuffer().append("\nAlter primary key to ").append(fileTable).append(" succeeded .....\n").toString());
            result = true;
        } catch (SQLException se) {
            // does not impact upgrade.
            Log.warn(new StringBuffer().append("Alter primary key to ").append(fileTable).append(" failed .... you might need manually change it.").toString());
        } finally {
            close(stmt);
            if (con != null) cpool.checkin(con);
        }

        return result;
    }
}
