import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.persistence.DatabaseEntity;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * An individual upgrade driver.
 */
public class Patch extends DatabaseEntity {
    /**
     * The Log to use
     */
    protected Log log;

    /**
     * The schema properties to use
     */
    protected Properties schema;

    /**
     * The protected constructor for the patch
     * @param props     the schema properties
     * @param logger    the log to use
     */
    protected Patch(Properties props, Log logger) {
        // The properties and log are kept by reference and shared with every subclass patch.
        schema = props;
        log = logger;
    }

    /**
     * retrieve the list of project IDs inside the bugzero project table.
     *
     * @return  a list of existing project IDs
     */
    protected List getProjectList()
            throws DBException {
        // A SQLException is logged and thrown, so no caller goes on with a partial list. The
        // connection goes back to the pool in finally on every path.
        ConnectionPool cpool = ConnectionPool.getPool("bugzero");
        Connection con = null;
        Statement stmt = null;
        String query = "select project_id from project";
        List result = new ArrayList();

        try {
            con = cpool.checkout();
            stmt = con.createStatement();
            ResultSet rs = stmt.executeQuery(query);
            while (rs.next()) {
                // IDs are trimmed because subclasses join them into table names such as
                // "<id>_issue", where padding would break the name.
                String name = rs.getString(1).trim();
                result.add(name);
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
        return result;
    }

    /**
     * The "database" property must be set. Checks are substring matches and the first hit wins, so
     * order matters: a value containing both "400" and "db2" gets VARCHAR(2000), not LONG VARCHAR.
     */
    protected String getTextType() {
        String type = "TEXT";
        String db = schema.getProperty("database");

        if (db.indexOf("oracle") != -1) {
            type = "VARCHAR2(4000)";
        } else if (db.indexOf("access") != -1) {
            type = "MEMO";
        } else if (db.indexOf("400") != -1) {
            type = "VARCHAR(2000)";
        } else if (db.indexOf("db2") != -1) {
            type = "LONG VARCHAR";
        } else if (db.indexOf("pointbase") != -1) {
            type = "CLOB(64K)";
        }

        return type;
    }

    /**
     * Any database not matched here keeps the standard TIMESTAMP type.
     */
    protected String getTimestampType() {
        String type = "TIMESTAMP";
        String db = schema.getProperty("database");

        if (db.indexOf("oracle") != -1) {
            type = "DATE";
        } else if (db.indexOf("mssql") != -1 || db.indexOf("sybase") != -1) {
            type = "DATETIME";
        }

        return type;
    }
}
