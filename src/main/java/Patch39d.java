/*
 * Converts the reminder table's age_hr column into remind_age, scaled by 60, by moving every row
 * out through a temporary table and back. alterTable copies all rows into reminder_temp and drops
 * reminder. It then recreates reminder from the named query create_table_reminder, run through
 * TableManager, and copies the rows back with age_hr*60. Finally it drops the temporary table and
 * commits. Every step shares one connection taken from the bugzero pool, and any SQLException is
 * printed with the last built statement and rethrown as DBException.
 */
import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.persistence.TableManager;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**Patch: Recreates the reminder table with remind_age in place of age_hr (remind_age = age_hr*60).
 * 
 * 
 *@see Patch
 */

public class Patch39d extends Patch
{

    /**Constructor
     *
     */
    public Patch39d(Properties schema, Log log)
    {
        super(schema, log);
    }


    public boolean doPatch() throws DBException
    {
        // doPatch either returns true or throws; alterTable has no false outcome, since it returns
        // true only after the commit.
        return alterTable();
    }

    private boolean alterTable() throws DBException
    {
        ConnectionPool cp = ConnectionPool.getPool("bugzero");
        Connection conn = null;
        Statement statement=null;
        Statement statement1=null;

        String sql = null;
        try{
            conn=cp.checkout();
            statement=conn.createStatement();
            //alter reminder table
            String textType=getTextType();
            // The text and timestamp column types come from inherited helpers rather than being
            // fixed here, so the temporary table uses whatever types those helpers pick for the
            // current database.
            String dateType=getTimestampType();
            //create a temp table
            sql=new StringBuffer()
                    .append("CREATE TABLE reminder_temp (")
                    .append("project_id VARCHAR(50) NOT NULL,")
                    .append("name VARCHAR(255) NOT NULL,")
                    .append("age_hr INT NOT NULL,")
                    .append("remind_ts ").append(dateType).append(",")
                    .append("email VARCHAR(255) NOT NULL,")
                    .append("email_subject VARCHAR(255),")
                    .append("email_body ").append(textType).append(",")
                    .append("author VARCHAR(255),")
                    .append("responsible VARCHAR(255),")
                    .append("assignable VARCHAR(255),")
                    .append("state VARCHAR(255),")
                    .append("category VARCHAR(255),")
                    .append("severity VARCHAR(255),")
                    .append("priority VARCHAR(255))")
                    .toString();
            // The temporary table keeps the old age_hr column, so the hour values survive the drop
            // of reminder and can be converted on the way back.
            statement.executeUpdate(sql);
            //copy into temp table
            sql=new StringBuffer()
                    .append("INSERT INTO reminder_temp (")
                    .append("project_id,")
                    .append("name,")
                    .append("age_hr,")
                    .append("remind_ts,")
                    .append("email,")
                    .append("email_subject,")
                    .append("email_body,")
                    .append("author,")
                    .append("responsible,")
                    .append("assignable,")
                    .append("state,")
                    .append("category,")
                    .append("severity,")
                    .append("priority) ").append("SELECT ")
                    .append("project_id,")
                    .append("name,")
                    .append("age_hr,")
                    .append("remind_ts,")
                    .append("email,")
                    .append("email_subject,")
                    .append("email_body,")
                    .append("author,")
                    .append("responsible,")
                    .append("assignable,")
                    .append("state,")
                    .append("category,")
                    .append("severity,")
                    .append("priority")
                    .append(" FROM reminder")
                    .toString();
            // Only the fourteen listed columns are copied; any other column present in reminder is
            // not carried into the temporary table.
            statement.executeUpdate(sql);
            sql="Drop table reminder";
            statement.executeUpdate(sql);
            // The first statement is closed before the table is recreated and the copy back uses a
            // fresh statement1; the finally block closes both.
            statement.close();
            //create reminder table
            TableManager tableMan = new TableManager();
            // The new reminder layout is defined by the named query, not in this class. The insert
            // below names remind_age and thirteen other columns, so that query must create all of
            // them.
            tableMan.executeByQueryName(conn, "create_table_reminder");
            //copy into reminder table
            statement1=conn.createStatement();
            // Hours become minutes here: a row with age_hr 24 is written back with remind_age 1440
            // (24*60).
            sql=new StringBuffer()
                    .append("INSERT INTO reminder (")
                    .append("project_id,")
                    .append("name,")
                    .append("remind_age,")
                    .append("remind_ts,")
                    .append("email,")
                    .append("email_subject,")
                    .append("email_body,")
                    .append("author,")
                    .append("responsible,")
                    .append("assignable,")
                    .append("state,")
                    .append("category,")
                    .append("severity,")
                    .append("priority) ").append("SELECT ")
                    .append("project_id,")
                    .append("name,")
                    .append("age_hr*60,")
                    .append("remind_ts,")
                    .append("email,")
                    .append("email_subject,")
                    .append("email_body,")
                    .append("author,")
                    .append("responsible,")
                    .append("assignable,")
                    .append("state,")
                    .append("category,")
                    .append("severity,")
                    .append("priority")
                    .append(" FROM reminder_temp")
                    .toString();
            statement1.executeUpdate(sql);
            sql="Drop table reminder_temp";
            statement1.executeUpdate(sql);
            // This is the only commit call in the method, and it comes after the temporary table
            // has been dropped.
            conn.commit();
            statement1.close();
            System.out.println("\nAlter reminder table succeeded .....\n");
            return true;
        }catch(SQLException e){
            // sql holds the last statement built before the failure. If TableManager fails, it
            // still holds the DROP of reminder.
            System.out.println(new StringBuffer("Error:\n").append(sql).toString());
            e.printStackTrace();
            throw new DBException(e);
        }finally{
            close(statement);
            close(statement1);
            if(conn!=null)
                cp.checkin(conn);
        }
    }
}
