package com.websina.persistence;

import com.websina.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Runs the statements stored by name in conf/sql.properties; the caller commits.
 */
public class TableManager {
    /**
     * Where a stored statement names a project's table, e.g. &lt;id&gt;_filter
     */
    private static final String PROJECT_MARK = "<id>";

    public void executeByQueryName(Connection con, String name) throws SQLException {
        executeByQueryName(con, name, null);
    }

    /**
     * @param projectId the project whose tables the statement names
     */
    public void executeByQueryName(Connection con, String name, String projectId)
            throws SQLException {
        String sql = SQLFileParser.make(name).getSqlString();
        if (projectId != null) sql = StringUtil.replace(sql, PROJECT_MARK, projectId);
        Statement stmt = con.createStatement();
        try {
            stmt.executeUpdate(sql);
        } finally {
            stmt.close();
        }
    }
}
