package com.websina.persistence;

import java.sql.Timestamp;

/**
 * A statement whose values, numbered from 1, are put into its text as SQL literals. A value
 * stays until it is set again.
 */
public class SQLProc {
    /**
     * The text around the values: parts[i] stands before value i+1, the last part after all
     */
    private String[] parts;

    /**
     * The literals of the values, NULL until set
     */
    private String[] values;

    SQLProc(String[] textParts) {
        parts = textParts;
        values = new String[parts.length - 1];
        for (int i = 0; i < values.length; i++) values[i] = "NULL";
    }

    /**
     * @param s     the value, a quoted literal, or NULL for null
     */
    public void setString(int index, String s) {
        values[index - 1] = s == null ? "NULL" : quote(s);
    }

    public void setInt(int index, int i) {
        values[index - 1] = Integer.toString(i);
    }

    /**
     * @param ts    the value, a JDBC timestamp escape {ts '...'} that the driver turns into its
     *              server's own literal, or NULL for null
     */
    public void setTimestamp(int index, Timestamp ts) {
        values[index - 1] = ts == null ? "NULL" : "{ts " + quote(ts.toString()) + "}";
    }

    /**
     * @return  the statement with the current values in place
     */
    public String getSqlString() {
        StringBuffer sb = new StringBuffer(parts[0]);
        for (int i = 0; i < values.length; i++) sb.append(values[i]).append(parts[i + 1]);
        return sb.toString();
    }

    private String quote(String s) {
        return new StringBuffer("'").append(DatabaseMap.getMap().escape(s)).append("'").toString();
    }
}
