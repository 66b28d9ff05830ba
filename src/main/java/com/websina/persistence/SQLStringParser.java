package com.websina.persistence;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes a SQLProc of a statement whose values are marked ?; SET_DATE? marks a date value.
 */
public class SQLStringParser {
    private static final String DATE_MARK = "SET_DATE";

    /**
     * @param sql   the statement, its values marked ? and numbered from 1 in their order
     */
    public static SQLProc make(String sql) {
        List parts = new ArrayList();
        int start = 0;
        int i;
        while ((i = sql.indexOf('?', start)) != -1) {
            String part = sql.substring(start, i);
            if (part.endsWith(DATE_MARK)) part = part.substring(0, part.length() - DATE_MARK.length());
            parts.add(part);
            start = i + 1;
        }
        parts.add(sql.substring(start));
        return new SQLProc((String[]) parts.toArray(new String[0]));
    }
}
