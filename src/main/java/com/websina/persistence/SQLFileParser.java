package com.websina.persistence;

import com.websina.util.PropertyLoader;

import java.util.Properties;

/**
 * Makes a SQLProc of a statement stored by name in conf/sql.properties.
 */
public class SQLFileParser {
    /**
     * @param name  the statement's name; the kind of server's own statement, stored as
     *              name.&lt;database setting of conf/database.properties&gt;, comes first
     */
    public static SQLProc make(String name) {
        Properties sql = PropertyLoader.getProperties("conf/sql");
        String database = PropertyLoader.getProperties("conf/database").getProperty("database");
        return SQLStringParser.make(sql.getProperty(name + "." + database, sql.getProperty(name)));
    }
}
