/*
 * Checks that makeList trims items, drops empty ones between or after commas, gives an empty list
 * for blank input and null for null.
 */
package com.websina.util;

import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class StringUtilTest {
    @Test
    public void choiceListsAreTrimmedWithoutEmptyItems() {
        assertEquals(Arrays.asList(new String[] {"1.0", "2.0 beta", "mac"}), StringUtil.makeList(" 1.0,2.0 beta ,, mac,"));
        assertEquals(0, StringUtil.makeList(" , ").size());
        assertNull(StringUtil.makeList(null));
    }
}
