import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.util.StringUtil;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**Patch: changes $DETAIL into "AND" in subquery filter
 * 
 * 
 *@see Patch
 */

public class Patch40b extends Patch
{

    /**Constructor
     *
     */
    public Patch40b(Properties schema, Log log)
    {
        super(schema, log);
    }


    public boolean doPatch() throws DBException
    {
        boolean patched=false;
        String[] ps=(String[])getProjectList().toArray(new String[0]);
        for(int i=0; i<ps.length; i++)
            if(alterTable(ps[i]))
                patched=true;
        return patched;
    }

    private boolean alterTable(String projectId) throws DBException
    {
        ConnectionPool cp = ConnectionPool.getPool("bugzero");
        Connection conn = null;
        Statement statement1=null;
        PreparedStatement update=null;
        boolean patched=false;

        String s = null;
        try{
            conn=cp.checkout();
            statement1=conn.createStatement();
            Map filterIdsMap=new HashMap();
            //get filters
            s="select query_id, filter_name from "+projectId+"_filter";
            ResultSet rs=statement1.executeQuery(s);
            while(rs.next()){
                int filterId=rs.getInt(1);
                String filterName=rs.getString(2);
                if(filterName!=null&&filterName.startsWith("$DETAIL"))
                    filterIdsMap.put(new Integer(filterId), filterName);
            }
            //change 
            Iterator filterItr=filterIdsMap.keySet().iterator();
            while(filterItr.hasNext()){
                Integer filterId=(Integer)filterItr.next();
                String oldName=(String)filterIdsMap.get(filterId);
                String newName=StringUtil.replace(oldName, "$DETAIL", "AND ");
                if(newName.endsWith(")"))
                    newName=newName.substring(0, newName.length()-1);
                //update, filter names are bound as parameters since they may contain quotes
                s=new StringBuffer("UPDATE ").append(projectId).append("_filter set ")
                  .append("filter_name=?")
                  .append(" where query_id=?")
                  .append(" AND filter_name=?").toString();
                update=conn.prepareStatement(s);
                update.setString(1, newName);
                update.setInt(2, filterId.intValue());
                update.setString(3, oldName);
                update.executeUpdate();
                update.close();
                patched=true;
            }
            conn.commit();
            statement1.close();
            if(patched)
                System.out.println(new StringBuffer("\nThe subquery filter is changed for ").append(projectId)
                                   .append("_filter .....\n")
                                   .toString());
        }catch(SQLException e){
            System.out.println(new StringBuffer("Error:\n").append(s).toString());
            e.printStackTrace();
            throw new DBException(e);
        }finally{
            close(statement1);
            close(update);
            if(conn!=null)
                cp.checkin(conn);
        }
        return patched;
    }
}
