/*
 * Drives a database upgrade. getSchema inspects the live database through JDBC metadata and
 * records what it finds in a Properties. main uses that single snapshot to decide which Patch
 * classes to run and in what order. Tables are stored as table.<name> and columns as
 * column.<table>.<column>, all lowercased, plus a database entry naming the pool's database and
 * the product. Every patch gets the same Properties and log, and main reports at the end whether
 * any patch said it changed something.
 */
import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.persistence.DatabaseEntity;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

/**Upgrade utility for upgrading from older version of the database::
 * 1> creates a Properties for existing tables/columns of the database
 * 2> based on schema in Properties, creates new tables/columns
 * 3> allows modification of data in existing tables/fields
 *
 *
 */

public class Upgrade extends DatabaseEntity
{
    /**
     * The log is static, so main can point it at System.out and hand the same instance to each
     * patch.
     */
    private static final Log log=Log.getLog();

    /**Constructor
     *
     */
    public Upgrade()
    {}

    /**Get Properties with all tables/columns
     *
     */
    public Properties getSchema() throws DBException, SQLException
    {
        ConnectionPool cp = ConnectionPool.getPool("bugzero");
        Connection conn = null;
        DatabaseMetaData metaData=null;

        System.out.println("Testing database connection .................");
        conn = cp.checkout();
        // This one metadata object serves the connection banner and every checkTable/checkColumn
        // lookup, all made before the connection is checked back in.
        metaData=conn.getMetaData();
        String dbName=metaData.getDatabaseProductName();
        String dbVersion=metaData.getDatabaseProductVersion();
        String url=metaData.getURL();
        String user=metaData.getUserName();
        System.out.println("Succeeded connecting to: ");
        System.out.println("///////////////////////////////////////////////////////");
        System.out.println("Database System: "+dbName);
        System.out.println(dbVersion);
        System.out.println("URL:             "+url);
        System.out.println("Username:        "+user);
        System.out.println("///////////////////////////////////////////////////////");
        //
        Properties properties=new Properties();
        // Example: a pool database name x with the product PostgreSQL gives "x: postgresql", which
        // main matches with indexOf("postgre").
        properties.setProperty("database", new StringBuffer().append(cp.getDatabaseName()).append(": ").append(dbName.toLowerCase()).toString());
        //
        String schemaKey=null;
        // The user name is passed as the schema pattern only for Oracle, narrowing lookups to that
        // schema. Elsewhere null means JDBC metadata does not filter by schema.
        if(dbName.equals("Oracle"))
            schemaKey=user;
        //
        checkTable(metaData, schemaKey, properties, "person");
        // Names are JDBC metadata patterns, so field% can add keys such as table.fieldname and
        // table.fieldset, which main tests. In %_entry the underscore is a single-character
        // wildcard, so it matches any name with at least one character before "entry".
        checkTable(metaData, schemaKey, properties, "field%");
        checkTable(metaData, schemaKey, properties, "groupcode");
        checkTable(metaData, schemaKey, properties, "%_entry");
        //tables dropped in upgrade and used to check for "already patched" status
        checkTable(metaData, schemaKey, properties, "fieldorder");
        checkTable(metaData, schemaKey, properties, "reminder");
        //
        checkColumn(metaData, schemaKey, properties, "project");
        checkColumn(metaData, schemaKey, properties, "person");
        // groupcode columns are looked up only when the table scan above found that table.
        if(properties.containsKey("table.groupcode"))
            checkColumn(metaData, schemaKey, properties, "groupcode");
        checkColumn(metaData, schemaKey, properties, "fieldname");
        checkColumn(metaData, schemaKey, properties, "assignment");
        //columns dropped in upgrade and used to check for "already patched" status
        checkColumn(metaData, schemaKey, properties, "reminder");
        checkTable(metaData, schemaKey, properties, "fieldorder");
        //
        if(conn!=null)
            cp.checkin(conn);
        cp.clearPool();
        return properties;
    }

    /**Method used to patch for tables not in lowercase
     */
    private void checkTable(DatabaseMetaData metaData, String schemaKey, Properties properties, String tableName) throws SQLException
    {
        String prefix="table.";
        boolean capital=true;
        // The lookup first uses the pattern as given; only when it matches nothing is the
        // uppercase form tried, for databases that report unquoted names in capitals. Either way
        // the stored key and value are lowercase, so a table reported as PERSON is stored as
        // table.person=person.
        ResultSet rs=metaData.getTables(null, schemaKey, tableName, null);
        while(rs.next()){
            String s=rs.getString("TABLE_NAME").toLowerCase();
            properties.setProperty(prefix+s, s);
            capital=false;
        }
        rs.close();
        if(capital){
            rs=metaData.getTables(null, schemaKey, tableName.toUpperCase(), null);
            while(rs.next()){
                String s=rs.getString("TABLE_NAME").toLowerCase();
                properties.setProperty(prefix+s, s);
            }
            rs.close();
        }
    }

    /**Method used to patch for columns not in lowercase
     */
    private void checkColumn(DatabaseMetaData metaData, String schemaKey, Properties properties, String tableName) throws SQLException
    {
        // Example: for the tableName project the prefix is column.project., so a column reported
        // as EMAIL becomes column.project.email.
        String prefix=new StringBuffer("column.").append(tableName).append(".").toString();
        boolean capital=true;
        //
        ResultSet rs=metaData.getColumns(null, schemaKey, tableName, null);
        while(rs.next()){
            String s=rs.getString("COLUMN_NAME").toLowerCase();
            //the "others" column of the project table is recorded as project_area2
            if(tableName.equals("project")&&s.equals("others"))
                properties.setProperty(prefix+"project_area2", s);
            else
                properties.setProperty(prefix+s, s);
            capital=false;
        }
        rs.close();
        // As in checkTable, the uppercase retry happens only when the exact-case lookup returned
        // no columns at all.
        if(capital){
            rs=metaData.getColumns(null, schemaKey, tableName.toUpperCase(), null);
            while(rs.next()){
                String s=rs.getString("COLUMN_NAME").toLowerCase();
                //the "others" column of the project table is recorded as project_area2
                if(tableName.equals("project")&&s.equals("others"))
                    properties.setProperty(prefix+"project_area2", s);
                else
                    properties.setProperty(prefix+s, s);
            }
            rs.close();
        }
    }

    /**Runs the patches the database schema still needs
     */
    public static void main(String[] args) throws DBException, SQLException 
    {
        log.setOut(System.out);
        boolean patch=false;
        Upgrade u=new Upgrade();
        // The schema is read once, and every condition below tests this snapshot, so changes made
        // by one patch are not seen by later conditions.
        Properties p=u.getSchema();
        //
        if(!p.containsKey("table.person"))
            System.out.println("\n\nIt seems there is nothing to upgrade, no tables exist");
        else{
            String dbName=p.getProperty("database");
            boolean fieldSetCheck=false;
            // For DB2 and PostgreSQL, Patch20 runs whenever table.fieldset is missing. For other
            // databases it runs unless fieldset exists and project_area2 is absent.
            if(dbName.indexOf("db2")!=-1||dbName.indexOf("postgre")!=-1)
                fieldSetCheck=!p.containsKey("table.fieldset");
            else
                fieldSetCheck=!(p.containsKey("table.fieldset")&&
                              !p.containsKey("column.project.project_area2"));
            //run every patch that does not appear to have been applied already
            if(fieldSetCheck){
                // Patch20 and Patch22 set patch to true without looking at their result. Later
                // patches use |=, so patch records whether any of them returned true.
                patch=true;
                new Patch20(p, log).doPatch();
            }
            if(!p.containsKey("table.fieldname")||
               !p.containsKey("column.project.project_name")||
               !p.containsKey("column.project.project_status")){
                patch=true;
                new Patch22(p, log).doPatch();
            }
            if(!p.containsKey("column.project.email")){
                patch|=new Patch22b(p, log).doPatch();
                patch|=new Patch23(p, log).doPatch();
                patch|=new Patch24(p, log).doPatch();
            }
            if(!p.containsKey("column.person.signature")){
                patch|=new Patch25(p, log).doPatch();
            }
            if(p.containsKey("column.project.issue_type")&&
               p.containsKey("column.project.severity")&&
               p.containsKey("column.project.priority")&&
               p.containsKey("column.project.state")){
                patch|=new Patch26(p, log).doPatch();
            }
            if(!p.containsKey("table.groupcode")){
                patch|=new Patch26b(p, log).doPatch();
                patch|=new Patch27(p, log).doPatch();
            }
            if(!p.containsKey("column.project.email_subject")&&
               !p.containsKey("column.project.email_body")){
                patch|=new Patch27b(p, log).doPatch();
            }
            if(!p.containsKey("column.groupcode.group_type")){
                patch|=new Patch28(p, log).doPatch();
            }
            if(!p.containsKey("column.fieldname.denied_groups")){
                patch|=new Patch28b(p, log).doPatch();
            }
            if(!p.containsKey("column.assignment.assignable")){
                patch|=new Patch30(p, log).doPatch();
                patch|=new Patch30b(p, log).doPatch();
                patch|=new Patch30c(p, log).doPatch();
            }
            patch|=new Patch32(p, log).doPatch();//do always
            if(!p.containsKey("column.person.browse_mode")){
                patch|=new Patch33b(p, log).doPatch();
            }
            if(!p.containsKey("column.project.project_desc")){
                // Here, and with Patch39, Patch39c and Patch40b below, the first call's result is
                // discarded and only the second patch's return value is recorded.
                new Patch33(p, log).doPatch();
                patch|=new Patch34(p, log).doPatch();
            }
            if(!p.containsKey("column.fieldname.mandatory")){
                patch|=new Patch35(p, log).doPatch();
            }
            if(!p.containsKey("table.fieldorder")&&
               !p.containsKey("column.project.field_order")){
                patch|=new Patch35b(p, log).doPatch();
            }
            if(!p.containsKey("table.reminder")){
                patch|=new Patch36(p, log).doPatch();
            }
            if(!p.containsKey("column.fieldname.ro_groups")){
                patch|=new Patch38(p, log).doPatch();
            }
            if(!p.containsKey("column.project.project_ssn")){
                patch|=new Patch38b(p, log).doPatch();
            }
            if(!p.containsKey("column.fieldname.max_length")){
                new Patch39(p, log).doPatch();
                patch|=new Patch39b(p, log).doPatch();
            }
            // Patch39d runs only when reminder exists without remind_age. Because the next block
            // tests the same missing key, such a database also runs Patch39c and Patch40
            // afterwards.
            if(p.containsKey("table.reminder")&&!p.containsKey("column.reminder.remind_age")){
                patch|=new Patch39d(p, log).doPatch();
            }
            if(!p.containsKey("column.reminder.remind_age")){
                new Patch39c(p, log).doPatch();
                patch|=new Patch40(p, log).doPatch();
            }
            if(!p.containsKey("column.project.field_order")){
                new Patch40b(p, log).doPatch();
                patch|=new Patch40c(p, log).doPatch();
            }
            // Patch40d itself returns false when field_type or field_default is already listed, so
            // this gate and its own check agree on field_type.
            if(!p.containsKey("column.fieldname.field_type")){
                patch|=new Patch40d(p, log).doPatch();
            }
            //conclusions
            if(patch)
                System.out.println("\n\nYour database schema is patched, do make sure no errors occurred above.\n");
            else
                System.out.println("\n\nYour database schema seems up to date, do make sure no error occurred above.\n");
        }
    }
}
