/*
 * Checks that getValue reads pairs as alternating name and value, so a value's own text, an
 * unknown name, or a trailing name with no value gives null.
 */
package com.wiyun.offer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class KeyValueTableTest {

    @Test
    public void findsTheValueAfterItsName() {
        final KeyValueTable table = new KeyValueTable();
        table.pairs = new String[] { "lang", "zh", "coins", "500", "last" };
        assertEquals("500", table.getValue("coins"));
        assertNull(table.getValue("zh"));
        assertNull(table.getValue("size"));
        assertNull(table.getValue("last"));
    }
}
