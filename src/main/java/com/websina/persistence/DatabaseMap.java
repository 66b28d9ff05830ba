package com.websina.persistence;

import com.websina.util.PropertyLoader;

/**
 * How values are written into SQL text.
 */
public class DatabaseMap {
    private static final DatabaseMap map = new DatabaseMap();

    public static DatabaseMap getMap() {
        return map;
    }

    /**
     * The database setting of conf/database.properties, read once
     */
    private String database = PropertyLoader.getProperties("conf/database").getProperty("database");

    /**
     * @param s     a value to go inside a single-quoted SQL literal
     * @return      the value with its single quotes doubled, and its backslashes too where the
     *              database setting is mysql, which reads a backslash in a literal as an escape
     */
    public String escape(String s) {
        s = s.replace("'", "''");
        if ("mysql".equals(database))
            s = s.replace("\\", "\\\\");
        return s;
    }
}
