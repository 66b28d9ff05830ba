/*
 * Integration tests that run the upgrade programs' main methods on a real database, then compare
 * what they printed and what they left in tables against fixed expected strings. Each test starts
 * from an empty database. emptyDatabase first empties the shared pool's idle list, then drops and
 * recreates the catalog that a fresh settings connection opened on. Test data comes from SQL
 * scripts that load splits on semicolons, and rows reads results back as one comparable string.
 * run swaps System.out for a buffer around a reflective call of main, so a failure in main arrives
 * wrapped in InvocationTargetException, which upgradeFails unwraps.
 */
import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.util.PropertyLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Runs Upgrade.main and Patch40.main on the MariaDB database named in the test
 * conf/database.properties, made afresh for each test, and reads what they printed and left.
 * The databases to upgrade are the scripts in src/test/resources/db.
 */
public class UpgradeTest {
    /**
     * Stored form of the plain password secret, as patch40HashesOnlyPlainPasswords shows; the
     * old-database test expects it for the first person.
     */
    private static final String SECRET_MD5 = "5EF50BDFAEBA5BE9DABDC9804099A663";

    /**
     * Setup and check connection, opened by emptyDatabase and closed by close; it comes from
     * DriverManager, not the pool, so it keeps the driver's default auto-commit and each execute
     * takes effect at once.
     */
    private Connection con;

    @Before
    public void emptyDatabase() throws Exception {
        // idle pool connections would still point at the database dropped here
        ConnectionPool.getPool("bugzero").clearPool();
        // The same settings the pool reads, so the database wiped here is the one the programs
        // under test connect to.
        Properties db = PropertyLoader.getProperties("conf/database");
        con = DriverManager.getConnection(db.getProperty("url"), db.getProperty("user"), db.getProperty("password"));
        // The database to wipe is whatever catalog the connection opened on; after the drop the
        // connection has no current database, hence the USE.
        String name = con.getCatalog();
        execute("DROP DATABASE " + name);
        execute("CREATE DATABASE " + name);
        execute("USE " + name);
    }

    @After
    public void close() throws Exception {
        // Also called mid-test by tests that reset, before emptyDatabase assigns a new connection
        // to con.
        con.close();
    }

    @Test
    public void oldDatabaseReachesTheCurrentSchemaInOneRun() throws Exception {
        load("old");
        // One run on the old script is expected to apply every patch.
        String out = upgrade();

        assertTrue(out, out.contains("Your database schema is patched"));
        // Expected text as rows builds it: SQL NULL prints as null, and the Java literal dom\\ann
        // is a single backslash in the stored author.
        assertEquals("1|1.0|beta|linux|null|ui|ann|2003-04-05 06:07:08;2|2.0|null|mac|null|null|dom\\ann|2003-06-01 12:00:00",
                rows("select entry_id, field_1, field_2, field_3, field_4, field_5, author, ts from web_entry order by entry_id"));
        // group_concat joins with commas by default, so 1|1.0,2.0 means field 1 holds 1.0 then 2.0
        // in item_order.
        assertEquals("1|1.0,2.0;2|beta;3|linux,mac;5|ui",
                rows("select field_name, group_concat(item order by item_order) from fieldset where project_id='web' and field_name>0 group by field_name order by field_name"));
        // backslashes arrive as written on MariaDB, which reads them as escapes in a literal
        assertEquals("v1,C:\\temp,Win\\",
                rows("select group_concat(item order by item_order) from fieldset where project_id='app' and field_name=1"));
        // Negative field numbers hold lists other than the numbered fields; low before high shows
        // item_order is kept.
        assertEquals("-6|p1;-5|low,high;-4|bug,feature;-3|open,closed",
                rows("select field_name, group_concat(item order by item_order) from fieldset where project_id='web' and field_name<0 group by field_name order by field_name"));
        assertEquals("admin;developer", rows("select name from groupcode order by name"));
        assertEquals(SECRET_MD5 + ";F8E85E10A00608954A17F4458EF522B9", rows("select password from person order by person_id"));
        assertEquals("issue_id,assignable,category", rows("select show_columns from web_query"));
        assertEquals("AND (detail;issue.category", rows("select filter_name from web_filter order by filter_name"));
        assertEquals("Issue entryId changed", template("email_subject"));
        assertEquals("Issue entryId was changed by the user.\nSee the entry.", template("email_body"));
        // field_order is left SQL NULL for web, printed as null.
        assertEquals("null", rows("select field_order from project where project_id='web'"));
        // An empty string means none of the three old tables remains.
        assertEquals("", rows("select table_name from information_schema.tables where table_schema=database()"
                + " and table_name in ('fieldorder', 'web_issue', 'app_issue')"));
    }

    @Test
    public void laterDatabaseGetsOnlyTheMissingPatches() throws Exception {
        load("later");
        String out = upgrade();

        assertTrue(out, out.contains("Your database schema is patched"));
        // No output line contains Creat, so no creation step is reported for a database already at
        // the later schema.
        assertFalse(out, out.contains("Creat"));
        // The existing reminder row keeps its values.
        assertEquals("stale|180", rows("select name, remind_age from reminder"));
        assertEquals("app|3;web|-2,3,5", rows("select project_id, field_order from project order by project_id"));
        assertEquals("web|-2|-1|null;web|3|null|null;web|5|null|null;web|7|1|it's;web|8|4|42;web|9|6|null",
                rows("select project_id, field_name, field_type, field_default from fieldname order by project_id, field_name"));
        assertEquals("3|alpha;3|beta;5|red", rows("select field_name, item from fieldset order by field_name, item_order"));
        // Both passwords are already hashed and stay as they were.
        assertEquals(SECRET_MD5 + ";" + SECRET_MD5, rows("select password from person order by person_id"));
        assertEquals("AND (detail;issue.category", rows("select filter_name from web_filter order by filter_name"));
    }

    @Test
    public void upToDateOrEmptyDatabaseIsLeftAsItIs() throws Exception {
        load("later");
        // The first run brings the database up to date; only the second run's output is checked.
        upgrade();
        String out = upgrade();
        assertTrue(out, out.contains("Your database schema seems up to date"));

        // Resets as JUnit would between tests; close comes first because emptyDatabase overwrites
        // con without closing it.
        close();
        emptyDatabase();
        out = upgrade();
        assertTrue(out, out.contains("It seems there is nothing to upgrade, no tables exist"));
    }

    @Test
    public void patch40HashesOnlyPlainPasswords() throws Exception {
        execute("CREATE TABLE person (person_id INT NOT NULL, password VARCHAR(50) NOT NULL)");
        // a 32-digit hash counts as hashed only in upper case
        execute("INSERT INTO person VALUES (1, 'secret'), (2, '0123456789ABCDEF0123456789ABCDEF'),"
                + " (3, '5ebe2294ecd0e0f08eab7690d2a6ee69')");

        // Row 1 is plain text and is expected to be hashed.
        String out = patch40();
        assertTrue(out, out.contains("The password is now hashed"));
        // Row 2 is upper case and is kept; row 3 is hashed again, giving a new upper-case digest.
        assertEquals(SECRET_MD5 + ";0123456789ABCDEF0123456789ABCDEF;7022CD14C42FF272619D6BEACDC9FFDE",
                rows("select password from person order by person_id"));

        // A second run finds nothing plain and reports so.
        out = patch40();
        assertTrue(out, out.contains("Password has already been hashed"));
    }

    @Test
    public void failingPatchStepsAreReportedAndTheUpgradeGoesOn() throws Exception {
        load("old");
        // the same choice twice in one field breaks app's fieldset insert, which is rolled back whole
        execute("UPDATE project SET project_version='v0, v1, v1' WHERE project_id='app'");
        // so do app's issue_type copy and, with an issue of no area, its issue copy: what they could
        // not move stays where it was, though web's copies went through
        execute("UPDATE project SET issue_type='bug, bug' WHERE project_id='app'");
        // Making project_area nullable lets every app issue lose its area.
        execute("ALTER TABLE app_issue MODIFY project_area VARCHAR(200) NULL");
        execute("UPDATE app_issue SET project_area=NULL");
        // Hides conf/group.properties from the class path for this run; the finally puts it back
        // even when upgrade throws, since later tests need the file.
        File group = new File(ClassLoader.getSystemResource("conf/group.properties").toURI());
        File away = new File(group.getPath() + ".away");
        assertTrue(group.renameTo(away));
        String out;
        try {
            out = upgrade();
        } finally {
            away.renameTo(group);
        }

        assertTrue(out, out.contains("ERROR!!!!"));
        assertTrue(out, out.contains("Please copy the existing group.properties file over"));
        assertTrue(out, out.contains("Populate table fieldset failed"));
        // None of app's numbered-field choices went in, so the insert was not partly applied.
        assertEquals("", rows("select item from fieldset where project_id='app' and field_name>0"));
        assertEquals("1.0,2.0", rows("select group_concat(item order by item_order) from fieldset where project_id='web' and field_name=1"));
        assertTrue(out, out.contains("Your database schema is patched"));
        // issue_type is still in project because its copy failed.
        assertEquals("bug, bug", rows("select issue_type from project where project_id='app'"));
        assertEquals("1|Login fails", rows("select issue_id, synopsis from app_issue"));
        assertEquals("1|Crash on save;2|Slow", rows("select entry_id, synopsis from web_entry order by entry_id"));
    }

    @Test
    public void failuresThatARerunCouldNotMendStopTheUpgrade() throws Exception {
        // the project query fails: no column is dropped for projects it did not read
        load("old");
        // Dropping a column the project query reads makes it fail; upgradeFails expects the
        // message to name that column.
        execute("ALTER TABLE project DROP COLUMN project_version2");
        assertTrue(upgradeFails().contains("project_version2"));
        // project_version still holds its text, so no column was dropped.
        assertEquals("1.0, 2.0", rows("select project_version from project where project_id='web'"));

        // author and ts are added but the trail can't be read: a rerun would never fill them
        close();
        emptyDatabase();
        load("later");
        // Without author and ts in app_entry, the failure message is expected to name a _trail
        // table.
        execute("ALTER TABLE app_entry DROP COLUMN author, DROP COLUMN ts");
        assertTrue(upgradeFails().contains("_trail"));
    }

    @Test
    public void checkinRollsBackWhatTheBorrowerLeftUncommitted() throws Exception {
        execute("CREATE TABLE t (n INT)");
        ConnectionPool pool = ConnectionPool.getPool("bugzero");
        Connection c = pool.checkout();
        // Pooled connections have auto-commit off, so this insert is left uncommitted.
        c.createStatement().executeUpdate("INSERT INTO t VALUES (1)");
        pool.checkin(c);
        // checkout hands back the last idle connection, the same one just rolled back, so the
        // commit commits nothing and the count stays 0.
        c = pool.checkout();
        c.commit();
        pool.checkin(c);
        assertEquals("0", rows("select count(*) from t"));
    }

    private String upgrade() throws Exception {
        return run(Upgrade.class);
    }

    /**
     * @return  the message of the DBException that stopped Upgrade.main
     */
    private String upgradeFails() throws Exception {
        try {
            // fail throws AssertionError with main's output as its message if main returns
            // normally; that error is not caught below.
            fail(upgrade());
            return null;
        } catch (InvocationTargetException e) {
            // The cause must be a DBException; otherwise its text becomes the assertion message.
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof DBException);
            return e.getCause().getMessage();
        }
    }

    private String patch40() throws Exception {
        return run(Patch40.class);
    }

    /**
     * @return  what the program's main printed
     */
    private String run(Class program) throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush on, so println output reaches the buffer at once.
        System.setOut(new PrintStream(buf, true));
        try {
            // main is static, so the target is null; it gets an empty argument array.
            program.getMethod("main", new Class[] {String[].class}).invoke(null, new Object[] {new String[0]});
        } finally {
            // Restored in finally even when main throws, so later output does not land in this
            // buffer.
            System.setOut(stdout);
        }
        // Decoded with the platform's default charset.
        return buf.toString();
    }

    private void load(String script) throws Exception {
        InputStream in = getClass().getResourceAsStream("/db/" + script + ".sql");
        // Lines beginning with -- are blanked before splitting, so a semicolon in such a comment
        // cannot split a statement.
        String text = new String(in.readAllBytes(), "UTF-8").replaceAll("(?m)^--.*$", "");
        in.close();
        String[] statements = text.split(";");
        for (int i = 0; i < statements.length; i++) {
            // Pieces that are only whitespace, such as the text after the last semicolon, are
            // skipped.
            if (statements[i].trim().length() > 0) execute(statements[i]);
        }
    }

    private void execute(String sql) throws Exception {
        Statement stmt = con.createStatement();
        // executeUpdate, so only DDL and DML are run this way, never queries.
        stmt.executeUpdate(sql);
        stmt.close();
    }

    /**
     * @return  the rows of the query, their columns joined by | and the rows by ;
     */
    private String rows(String sql) throws Exception {
        Statement stmt = con.createStatement();
        ResultSet rs = stmt.executeQuery(sql);
        int columns = rs.getMetaData().getColumnCount();
        StringBuffer sb = new StringBuffer();
        while (rs.next()) {
            // Two rows of two columns give a|b;c|d; no rows give an empty string.
            if (sb.length() > 0) sb.append(';');
            for (int i = 1; i <= columns; i++) {
                if (i > 1) sb.append('|');
                // getString gives null for SQL NULL, which StringBuffer appends as the text null.
                sb.append(rs.getString(i));
            }
        }
        stmt.close();
        return sb.toString();
    }

    private String template(String name) throws Exception {
        File f = new File(ClassLoader.getSystemResource("template/" + name).toURI());
        // trim drops surrounding whitespace such as a final newline before the text is compared.
        return new String(Files.readAllBytes(f.toPath()), "UTF-8").trim();
    }
}
