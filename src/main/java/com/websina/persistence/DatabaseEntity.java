package com.websina.persistence;

import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The base of the classes that change the database.
 */
public class DatabaseEntity {
    /**
     * Logs the message and the error, then rolls back what con did since its last commit.
     * The caller goes on after it.
     *
     * @throws DBException when the rollback itself fails
     */
    protected void rollback(SQLException se, Connection con, String msg) throws DBException {
        rollback(se, con, null, msg);
    }

    /**
     * As rollback(se, con, msg), and logs the statement that failed first.
     */
    protected void rollback(SQLException se, Connection con, String sql, String msg)
            throws DBException {
        if (sql != null) Log.error(sql);
        Log.error(msg);
        Log.error(se);
        try {
            con.rollback();
        } catch (SQLException e) {
            throw new DBException(e);
        }
    }

    /**
     * Closes the statement, and with it its result set, on every path of the caller; one that is
     * null or closed already is left as it is.
     */
    protected void close(Statement stmt) {
        if (stmt == null) return;
        try {
            stmt.close();
        } catch (SQLException e) {
            // nothing more to do with it
        }
    }
}
