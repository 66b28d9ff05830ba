package com.websina.persistence;

import com.websina.util.PropertyLoader;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Connections to the database that conf/database.properties names: url, user, password, and
 * database, the kind of server (mysql, postgresql, oracle, mssql, ...).
 */
public class ConnectionPool {
    /**
     * The pools by name
     */
    private static final Map pools = new HashMap();

    /**
     * The settings of conf/database.properties
     */
    private Properties settings;

    /**
     * The connections checked in and not yet checked out again
     */
    private List idle = new ArrayList();

    private ConnectionPool(Properties props) {
        settings = props;
    }

    /**
     * @param name  the pool's name
     * @return      the pool of that name, made on first use
     */
    public static synchronized ConnectionPool getPool(String name) {
        ConnectionPool pool = (ConnectionPool) pools.get(name);
        if (pool == null) {
            pool = new ConnectionPool(PropertyLoader.getProperties("conf/database"));
            pools.put(name, pool);
        }
        return pool;
    }

    /**
     * @return  the database setting, the kind of server
     */
    public String getDatabaseName() {
        return settings.getProperty("database");
    }

    /**
     * @return  an idle connection, or a new one; auto-commit is off
     * @throws DBException when no connection can be made
     */
    public synchronized Connection checkout() throws DBException {
        if (!idle.isEmpty()) return (Connection) idle.remove(idle.size() - 1);
        try {
            Connection con = DriverManager.getConnection(settings.getProperty("url"),
                    settings.getProperty("user"), settings.getProperty("password"));
            con.setAutoCommit(false);
            return con;
        } catch (SQLException e) {
            throw new DBException(e);
        }
    }

    /**
     * Rolls back what the borrower left uncommitted and keeps the connection for the next
     * checkout; one that can't be rolled back is closed.
     */
    public synchronized void checkin(Connection con) {
        try {
            con.rollback();
            idle.add(con);
        } catch (SQLException e) {
            close(con);
        }
    }

    /**
     * Closes the idle connections.
     */
    public synchronized void clearPool() {
        for (int i = 0; i < idle.size(); i++) close((Connection) idle.get(i));
        idle.clear();
    }

    private void close(Connection con) {
        try {
            con.close();
        } catch (SQLException e) {
            // nothing more to do with it
        }
    }
}
