/*
 * Moves per-project field order values from the fieldorder table into a new field_order column on
 * project, then drops fieldorder. alterTable returns false at once when the schema snapshot
 * already lists column.project.field_order. Otherwise it reads the old values (only if
 * table.fieldorder is listed), adds the column and writes each value with an UPDATE keyed by
 * project_id. It then drops the table and commits.
 */
import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**Patch: Added field_order into the project table.
 * 
 * 
 *@see Patch
 */

public class Patch40c extends Patch
{

    /**Constructor
     *
     */
    public Patch40c(Properties schema, Log log)
    {
        super(schema, log);
    }


    public boolean doPatch() throws DBException
    {
        return alterTable();
    }

    /**Shall do two things:
     * 1> add the field_order column in project table
     * 2> drop the fieldorder table
     * @return true if the patch was applied
     */
    private boolean alterTable() throws DBException
    {
        boolean patched=false;
        // schema is the Properties captured before any patch ran, so this check reflects the
        // database as it was first scanned.
        if(schema.containsKey("column.project.field_order"))
            return patched;
        ConnectionPool cp = ConnectionPool.getPool("bugzero");
        Connection conn = null;
        Statement statement=null;

        try{
            conn=cp.checkout();
            statement=conn.createStatement();
            //put the field_order column into project table using the fieldorder table
            Map projectIdFieldOrderMap=new HashMap();
            if(schema.containsKey("table.fieldorder")){
                String sql="select project_id, field_order from fieldorder";
                // Values are read fully before the ALTER, because the same Statement is reused and
                // executing it again closes this ResultSet.
                ResultSet rs=statement.executeQuery(sql);
                while(rs.next())
                    projectIdFieldOrderMap.put(rs.getString(1), rs.getString(2));
            }
            statement.executeUpdate("alter table project add field_order varchar(255)");
            Iterator pItr=projectIdFieldOrderMap.keySet().iterator();
            while(pItr.hasNext()){
                String projectId=(String)pItr.next();
                String fieldOrder=(String)projectIdFieldOrderMap.get(projectId);
                statement.executeUpdate(new StringBuffer("UPDATE project ")
                                         .append("SET field_order = '")
                                         .append(fieldOrder).append("' where project_id")
                                         .append(" = '").append(projectId).append("'").toString());
            }
            statement.executeUpdate("drop table fieldorder");
            conn.commit();
            statement.close();
            // patched is set only after the commit succeeds, so a true result means the column was
            // added and the old table dropped.
            patched=true;
            System.out.println("\nAdded column field_order into the project table, dropped fieldorder table .....\n");
        }catch(SQLException e){
            // Only the exception message is logged before it is rethrown as DBException; no SQL
            // text is printed here.
            log.warn(e.getMessage());
            throw new DBException(e);
        }finally{
            close(statement);
            if(conn!=null)
                cp.checkin(conn);
        }
        return patched;
    }
}
