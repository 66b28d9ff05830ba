package com.websina.persistence;

import java.sql.Timestamp;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SQLProcTest {
    @Test
    public void valuesBecomeLiteralsAndStayUntilSetAgain() {
        SQLProc proc = SQLStringParser.make("UPDATE t SET a=?, ts=SET_DATE? WHERE id=?");
        proc.setString(1, "it's");
        proc.setTimestamp(2, Timestamp.valueOf("2003-04-05 06:07:08"));
        proc.setInt(3, 7);
        assertEquals("UPDATE t SET a='it''s', ts=TIMESTAMP '2003-04-05 06:07:08.0' WHERE id=7", proc.getSqlString());

        proc.setString(1, null);
        proc.setTimestamp(2, null);
        assertEquals("UPDATE t SET a=NULL, ts=NULL WHERE id=7", proc.getSqlString());
    }
}
