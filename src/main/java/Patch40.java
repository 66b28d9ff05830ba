/*
 * Replaces plain-text passwords in the person table with their MD5.hash value. hashPassword reads
 * every person_id/password pair, skips values that already look hashed and collects the rest in a
 * map. It then issues one UPDATE per entry and commits once, returning true only if at least one
 * row was updated.
 */
import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.security.MD5;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**Patch: Hashed passwords
 * 
 * 
 *@see Patch
 */

public class Patch40 extends Patch
{

    /**Constructor
     *
     */
    public Patch40(Properties schema, Log log)
    {
        super(schema, log);
    }


    public boolean doPatch() throws DBException
    {
        return hashPassword();
    }

    /**Shall hash MD5 all the password in the person table
     * 
     * @return true if any password was hashed
     */
    private boolean hashPassword() throws DBException
    {
        ConnectionPool cp = ConnectionPool.getPool("bugzero");
        Connection conn = null;
        Statement statement=null;
        boolean patched=false;

        String sql = null;
        try{
            conn=cp.checkout();
            statement=conn.createStatement();
            Map personIdsMap=new HashMap();
            //get plain passwords of each person_id
            sql="select person_id, password from person";
            // All rows are read into personIdsMap before any UPDATE runs, because executing
            // another statement on this same Statement closes its current ResultSet.
            ResultSet rs=statement.executeQuery(sql);
            while(rs.next()){
                int personId=rs.getInt(1);
                String password=rs.getString(2);
                // A value counts as hashed when it is exactly 32 characters long and unchanged by
                // toUpperCase. A 32-character string of digits and capitals is therefore skipped,
                // while "secret" (6 characters) is hashed.
                boolean hashed=password.length()==32&&password.equals(password.toUpperCase());
                if(hashed)
                    continue;
                personIdsMap.put(new Integer(personId), password);
            }
            //hashing
            Iterator userItr=personIdsMap.keySet().iterator();
            while(userItr.hasNext()){
                Integer userId=(Integer)userItr.next();
                String cPwd=(String)personIdsMap.get(userId);
                String mPwd=MD5.hash(cPwd);
                //update
                sql=new StringBuffer("UPDATE person set ")
                  .append("password='").append(mPwd).append("'")
                  .append(" where person_id=").append(userId)
                  .toString();
                statement.executeUpdate(sql);
                // patched becomes true on the first UPDATE, so the method's result and the success
                // message depend on at least one unhashed password existing.
                patched=true;
            }
            conn.commit();
            statement.close();
            if(patched)
                System.out.println("\nThe password is now hashed .....\n");
        }catch(SQLException e){
            System.out.println(new StringBuffer("Error:\n").append(sql).toString());
            e.printStackTrace();
            throw new DBException(e);
        }finally{
            close(statement);
            if(conn!=null)
                cp.checkin(conn);
        }
        return patched;
    }

    /**For testing
     *
     */
    public static void main(String[] args) throws Exception
    {
        // Runs directly with a null schema and log, so only hashPassword's own logic applies;
        // false means no row needed hashing.
        if(!new Patch40(null, null).hashPassword())
            System.out.println("Password has already been hashed .....");
    }
}
