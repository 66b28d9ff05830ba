package com.websina.persistence;

import com.websina.util.PropertyLoader;

/**
 * Makes a SQLProc of a statement stored by name in conf/sql.properties.
 */
public class SQLFileParser {
    /**
     * @param name  the statement's name
     */
    public static SQLProc make(String name) {
        return SQLStringParser.make(PropertyLoader.getProperties("conf/sql").getProperty(name));
    }
}
