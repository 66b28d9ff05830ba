import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Version 2.3 of bugzero changed the following:
 *
 *  1) Modify THE issue table
 *  2) Add field_7 and field_8 columns to the issue tables
 */
public class Patch23 extends Patch {
    /**
     * The constructor for the 2.3 update
     * @param props     the schema properties
     * @param logger    the log to use
     */
    public Patch23(Properties props, Log logger) {
        super(props, logger);
    }

    /**
     * Perform the patch by invoking the various methods.
     * @return true if at least one issue table was altered
     * @throws DBException
     */
    public boolean doPatch() throws DBException {
        boolean result = false;

        // get the list of existing project IDs
        String[] projectList = (String[])getProjectList().toArray(new String[0]);

        // add two more fields to the issue tables.
        for (int i=0; i<projectList.length; ++i) {
            // Every project is attempted. The result is true if at least one issue table gained
            // the columns.
            boolean r = alterIssueTable(projectList[i]);
            if (r) result = true;
        }

        return result;
    }

    /**
     * alter issue tables add two new columns
     * not cause the upgrade to fail by setting thrown exception to void
     *      -> need to check if the return value to decide on success
     *
     * @param project   a valid project ID
     */
    private boolean alterIssueTable(String project)
            throws DBException {
        // Both ADDs share one try. If field_7 already exists, field_8 is never attempted, and
        // false is returned with only a warning.
        ConnectionPool cpool = ConnectionPool.getPool("bugzero");
        Connection con = null;
        Statement stmt = null;
        boolean result = false;
        String issueTable = new StringBuffer().append(project).append("_issue")
                                .toString();
        try {
            con = cpool.checkout();
            stmt = con.createStatement();
            stmt.executeUpdate(new StringBuffer()
                                .append("alter table ").append(issueTable)
                                .append(" add field_7 VARCHAR(255)")
                                .toString());
            stmt.executeUpdate(new StringBuffer()
                                .append("alter table ").append(issueTable)
                                .append(" add field_8 VARCHAR(255)")
                                .toString());
            // true is reached only after both ADDs and the commit succeed.
            con.commit();
            stmt.close();
            System.out.println(new StringBuffer().append("\nAdd columns field_7 and field_8 to ").append(issueTable).append(" succeeded .....\n").toString());
            result = true;
        } catch (SQLException se) {
            // does not impact upgrade.
            Log.warn(new StringBuffer().append("Add columns field_7 and field_8 to ").append(issueTable).append(" failed .... might already exist").toString());
        } finally {
            close(stmt);
            if (con != null) cpool.checkin(con);
        }
        return result;
    }
}
