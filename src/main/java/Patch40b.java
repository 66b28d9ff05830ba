/*
 * Rewrites saved subquery filters in every project's <projectId>_filter table, turning names that
 * begin with $DETAIL into AND-prefixed text. doPatch calls alterTable once per project from
 * getProjectList. Each call reads the query_id/filter_name pairs and keeps those starting with
 * $DETAIL. It rewrites each kept name, updates its row through a prepared statement and commits
 * once for that project.
 */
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
        String[] projList=(String[])getProjectList().toArray(new String[0]);
        // The assignment sits inside the if, so alterTable still runs for every project after one
        // returns true; the overall result is true if any project changed.
        for(int i=0; i<projList.length; i++)
            if(alterTable(projList[i]))
                patched=true;
        return patched;
    }

    private boolean alterTable(String projectId) throws DBException
    {
        ConnectionPool cp = ConnectionPool.getPool("bugzero");
        Connection conn = null;
        Statement statement=null;
        PreparedStatement update=null;
        boolean patched=false;

        String sql = null;
        try{
            conn=cp.checkout();
            statement=conn.createStatement();
            Map queryIdsMap=new HashMap();
            //get filters
            sql="select query_id, filter_name from "+projectId+"_filter";
            ResultSet rs=statement.executeQuery(sql);
            while(rs.next()){
                int queryId=rs.getInt(1);
                String filterName=rs.getString(2);
                // A null filter_name is skipped before startsWith is called, and only names
                // beginning with $DETAIL are kept.
                if(filterName!=null&&filterName.startsWith("$DETAIL"))
                    queryIdsMap.put(new Integer(queryId), filterName);
            }
            //change 
            Iterator queryItr=queryIdsMap.keySet().iterator();
            while(queryItr.hasNext()){
                Integer queryId=(Integer)queryItr.next();
                String oldName=(String)queryIdsMap.get(queryId);
                // Example: $DETAILstate='Open') becomes AND state='Open'. $DETAIL is swapped for
                // "AND " with a trailing space, and then a single trailing ")" is removed.
                String newName=StringUtil.replace(oldName, "$DETAIL", "AND ");
                if(newName.endsWith(")"))
                    newName=newName.substring(0, newName.length()-1);
                //update, filter names are bound as parameters since they may contain quotes
                sql=new StringBuffer("UPDATE ").append(projectId).append("_filter set ")
                  .append("filter_name=?")
                  .append(" where query_id=?")
                  .append(" AND filter_name=?").toString();
                // The WHERE clause matches the query_id and the old name together, so a row whose
                // name no longer equals the value read above is left unchanged.
                update=conn.prepareStatement(sql);
                update.setString(1, newName);
                update.setInt(2, queryId.intValue());
                update.setString(3, oldName);
                update.executeUpdate();
                // Each prepared statement is closed inside the loop; the finally block's
                // close(update) covers one left open by an exception.
                update.close();
                patched=true;
            }
            conn.commit();
            statement.close();
            if(patched)
                System.out.println(new StringBuffer("\nThe subquery filter is changed for ").append(projectId)
                                   .append("_filter .....\n")
                                   .toString());
        }catch(SQLException e){
            System.out.println(new StringBuffer("Error:\n").append(sql).toString());
            e.printStackTrace();
            throw new DBException(e);
        }finally{
            close(statement);
            close(update);
            if(conn!=null)
                cp.checkin(conn);
        }
        return patched;
    }
}
