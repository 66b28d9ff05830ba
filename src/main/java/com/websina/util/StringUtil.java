package com.websina.util;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * String helpers for the comma-separated choice lists of the old project table.
 */
public class StringUtil {
    /**
     * @param s     a comma-separated list, or null
     * @return      its items in order, trimmed, empty ones left out; null for null
     */
    public static List makeList(String s) {
        if (s == null) return null;
        List list = new ArrayList();
        StringTokenizer st = new StringTokenizer(s, ",");
        while (st.hasMoreTokens()) {
            String item = st.nextToken().trim();
            if (item.length() > 0) list.add(item);
        }
        return list;
    }

    /**
     * @param s     a comma-separated list, or null
     * @return      the items of makeList as an array; null for null
     */
    public static String[] makeArray(String s) {
        List list = makeList(s);
        if (list == null) return null;
        return (String[]) list.toArray(new String[0]);
    }

    /**
     * @return  s with every occurrence of from replaced by to
     */
    public static String replace(String s, String from, String to) {
        StringBuffer sb = new StringBuffer();
        int start = 0;
        int i;
        while ((i = s.indexOf(from, start)) != -1) {
            sb.append(s.substring(start, i)).append(to);
            start = i + from.length();
        }
        return sb.append(s.substring(start)).toString();
    }
}
