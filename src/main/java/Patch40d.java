import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.persistence.DatabaseMap;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**Patch: Added field_type and field_default into the fieldname table.
 * 
 * 
 *@see Patch
 */

public class Patch40d extends Patch
{

    /**Constructor
     *
     */
    public Patch40d(Properties schema, Log log)
    {
        super(schema, log);
    }


    public boolean doPatch() throws DBException
    {
        return alterTable();
    }

    /**Shall do some things:
     * 1> add the field_type & field_default columns in the fieldname table and populate them
     * from the type items stored in the fieldset table (those items are deleted from the fieldset table)
     * 2> delete from the fieldname table the fields of each project that have a field_type of null or <=0
     * and are neither fixed fields nor in the fieldset table
     * 3> set the field_type to -1 for the fields -2,-16,-11,-1,-9,-17,-18
     * @return true if the patch was applied
     */
    private boolean alterTable() throws DBException
    {
        boolean patched=false;
        if(schema.containsKey("column.fieldname.field_type")||
           schema.containsKey("column.fieldname.field_default"))
            return patched;
        ConnectionPool cp = ConnectionPool.getPool("bugzero");
        Connection conn = null;
        Statement statement=null;
        PreparedStatement fsps=null;

        try{
            conn=cp.checkout();
            Set toUpdateSet=new HashSet();
            String sql="select project_id, field_name, item from fieldset where item_order=0";
            statement=conn.createStatement();
            ResultSet rs=statement.executeQuery(sql);
            Map fieldMap=new HashMap();
            while(rs.next()){
                String projectId=rs.getString(1);
                int fieldName=rs.getInt(2);
                String item=rs.getString(3);
                int fieldType=0;
                String fieldDefault=null;
                if(item.startsWith("TEXT_INPUT")){
                    fieldType=1;
                    fieldDefault=getDefault(10, item);
                }else if(item.startsWith("TEXT_AREA")){
                    fieldType=2;
                    fieldDefault=getDefault(9, item);
                }else if(item.startsWith("DATE_TIME")){
                    fieldType=3;
                    fieldDefault=getDefault(9, item);
                }else if(item.startsWith("NUMBER")){
                    fieldType=4;
                    fieldDefault=getDefault(6, item);
                }else if(item.startsWith("URL_LINK")){
                    fieldType=5;
                    fieldDefault=getDefault(8, item);
                }else if(item.startsWith("USER")){
                    fieldType=6;
                }else 
                    continue;
                toUpdateSet.add(new String[]{projectId, fieldName+"", 
                                fieldType+"", fieldDefault});
            }
            statement.executeUpdate("alter table fieldname add field_type INT");
            statement.executeUpdate("alter table fieldname add field_default varchar(255)");
            //update field_type and field_default in fieldname table
            Iterator pItr=toUpdateSet.iterator();
            DatabaseMap databaseMap=DatabaseMap.getMap();
            while(pItr.hasNext()){
                String[] values=(String[])pItr.next();
                StringBuffer sBuf=new StringBuffer("UPDATE fieldname ")
                                 .append("SET field_type = ")
                                 .append(values[2]);
                if(values[3]!=null)
                    sBuf.append(", field_default='")
                    .append(databaseMap.escape(values[3])).append("'");
                sBuf.append(" where project_id = '")
                    .append(values[0]).append("' AND field_name")
                    .append("=").append(values[1]);
                statement.executeUpdate(sBuf.toString());
            }
            //delete from fieldset table
            pItr=toUpdateSet.iterator();
            while(pItr.hasNext()){
                String[] values=(String[])pItr.next();
                statement.executeUpdate(new StringBuffer("DELETE FROM fieldset")
                                        .append(" WHERE project_id = '")
                                        .append(values[0]).append("' AND field_name")
                                        .append("=").append(values[1]).toString());
            }
            //fixed fields that are never deleted
            String prohibitedFieldNames="-2,0,-7,-8,-10,-16,-11,-3,-1,-9,-17,-18";
            //project_id List
            List plist=new ArrayList();
            rs=statement.executeQuery("select project_id from project");
            while(rs.next())
                plist.add(rs.getString(1).trim());
            //field_names from the fieldset table for each project
            pItr=plist.iterator();
            fsps=conn.prepareStatement("select field_name from fieldset where project_id=?");
            while(pItr.hasNext()){
                String pid=(String)pItr.next();
                fsps.setString(1, pid);
                ResultSet fsrs=fsps.executeQuery();
                Set fieldNameSet=new HashSet();
                while(fsrs.next()){
                    int fid=fsrs.getInt(1);
                    fieldNameSet.add(Integer.toString(fid));
                }
                fieldMap.put(pid, fieldNameSet);
            }
            fsps.close();
            //for each project delete the fields in the fieldname table that don't have a positive
            //field_type and have a field_name neither in prohibitedFieldNames nor in the fieldset table
            pItr=plist.iterator();
            while(pItr.hasNext()){
                String pid=(String)pItr.next();
                Iterator fItr=((Set)fieldMap.get(pid)).iterator();
                StringBuffer sBuf=new StringBuffer("DELETE FROM ")
                    .append("fieldname where project_id")
                    .append("='").append(pid).append("'")
                    .append(" AND (field_type <= 0")
                    .append(" OR field_type IS NULL) AND ")
                    .append("field_name NOT IN (").append(prohibitedFieldNames);
                while(fItr.hasNext()){
                    String fieldName=(String)fItr.next();
                    sBuf.append(',').append(fieldName);
                }
                sBuf.append(")");
                statement.executeUpdate(sBuf.toString());
            }
            //set field_type=-1 for the fixed fields
            statement.executeUpdate("UPDATE fieldname SET field_type=-1 WHERE field_name IN (-2,-16,-11,-1,-9,-17,-18)");
            conn.commit();
            statement.close();
            patched=true;
            System.out.println("\nAdded columns field_type and field_default into the fieldname table .....\n");
        }catch(SQLException e){
            log.error(e);
            throw new DBException(e);
        }finally{
            close(statement);
            close(fsps);
            if(conn!=null)
                cp.checkin(conn);
        }
        return patched;
    }

    private String getDefault(int padIndex, String s) 
    {
        if(s.length()>padIndex)
            return s.substring(padIndex);
        return null;
    }
}
