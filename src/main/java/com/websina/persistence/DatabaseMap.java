package com.websina.persistence;

/**
 * How values are written into SQL text.
 */
public class DatabaseMap {
    private static final DatabaseMap map = new DatabaseMap();

    public static DatabaseMap getMap() {
        return map;
    }

    /**
     * @param s     a value to go inside a single-quoted SQL literal
     * @return      the value with its single quotes doubled
     */
    public String escape(String s) {
        return s.replace("'", "''");
    }
}
