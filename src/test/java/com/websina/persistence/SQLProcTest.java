/*
 * Checks the statements that SQLStringParser and SQLFileParser make. Values become literals and
 * null becomes NULL. A value stays in place until it is set again. The database setting picks both
 * the stored statement variant and whether backslashes are doubled.
 */
package com.websina.persistence;

import java.io.File;
import java.nio.file.Files;
import java.sql.Timestamp;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SQLProcTest {
    @Test
    public void valuesBecomeLiteralsAndStayUntilSetAgain() {
        // SET_DATE before the second ? is cut from the text, leaving ts= before the timestamp
        // literal.
        SQLProc proc = SQLStringParser.make("UPDATE t SET a=?, ts=SET_DATE? WHERE id=?");
        proc.setString(1, "it's C:\\temp");
        // Timestamp.toString adds .0 for zero nanoseconds, hence 06:07:08.0 in the expected text.
        proc.setTimestamp(2, Timestamp.valueOf("2003-04-05 06:07:08"));
        proc.setInt(3, 7);
        // the tests' database setting is mysql, so the backslash is doubled
        assertEquals("UPDATE t SET a='it''s C:\\\\temp', ts={ts '2003-04-05 06:07:08.0'} WHERE id=7", proc.getSqlString());

        // id keeps 7 from the earlier setInt.
        proc.setString(1, null);
        proc.setTimestamp(2, null);
        assertEquals("UPDATE t SET a=NULL, ts=NULL WHERE id=7", proc.getSqlString());
    }

    @Test
    public void otherKindsOfServerGetTheirOwnStatementAndKeepBackslashes() throws Exception {
        File settings = new File(ClassLoader.getSystemResource("conf/database.properties").toURI());
        byte[] mysql = Files.readAllBytes(settings.toPath());
        // the shared map reads the setting once: let it read mysql before the swap
        DatabaseMap.getMap();
        // SQLFileParser and a new DatabaseMap read the rewritten file again, while the shared map
        // keeps mysql.
        Files.write(settings.toPath(), "database=oracle\n".getBytes("UTF-8"));
        try {
            String sql = SQLFileParser.make("create_table_reminder").getSqlString();
            assertTrue(sql, sql.indexOf("remind_ts DATE,") != -1 && sql.indexOf("email_body VARCHAR2(4000),") != -1);
            assertEquals("C:\\temp it''s", new DatabaseMap().escape("C:\\temp it's"));
        } finally {
            // Restored in finally so later tests read mysql again.
            Files.write(settings.toPath(), mysql);
        }
    }
}
