/*
 * Rewrites stored text that still uses the old column names after the entry migration. doPatch
 * runs alterTable over each project's _query.show_columns and _filter.filter_name and over
 * project.email_subject and email_body. It then runs alterFile over the email_subject and
 * email_body template files, and returns true if any step changed something. Failures in either
 * helper are logged and treated as no change, so the later steps still run.
 */
import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.util.FileUtil;
import com.websina.util.StringUtil;
import com.websina.util.log.Log;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;

/**
 * Patch that renames old column names and issueId references in stored
 * settings and e-mail templates.
 */

public class Patch30c extends Patch {

	/**Create the patch
     * @param schema properties loaded from a schema properties file.
    */
	public Patch30c(Properties schema, Log log) {
		super(schema, log);
	}

   /**
    * Update the query, filter and project tables and the e-mail template files.
   */
	public boolean doPatch() throws DBException {	
		boolean done = false;
		
		String[] projectID = (String[]) getProjectList().toArray( new String[0] );	

		for (int i=0; i<projectID.length; i++) {
			if ( alterTable(projectID[i]+"_query", "show_columns") ) {
				done = true;
			}
		}
		
		for (int i=0; i<projectID.length; i++) {
			if ( alterTable(projectID[i]+"_filter", "filter_name") ) {
				done = true;
			}
		}
		
		if (alterTable("project", "email_subject")) {
			done = true;
		}
		
		if (alterTable("project", "email_body")) {
			done = true;
		}
		
		// The directory string ends with the file separator, so alterFile only has to append the
		// file name.
		String dir = getTemplateDir();
		
		if (alterFile(dir, "email_subject")) {
			done = true;
		}
		
		if (alterFile(dir, "email_body")) {
			done = true;
		}			
		
		return done;
	}	
	
	/**
	 * Only issueId is replaced here, in every line that contains it; "Entry issueId" becomes
	 * "Entry entryId". The file is rewritten only when some line changed, and any exception
	 * returns false.
	 */
	private boolean alterFile(String path, String name) {
		boolean ret = false;
		String from = "issueId";
		String to = "entryId";
		
		String file = path + name;
		
		try {
			String[] lines = FileUtil.copyFileToTextArray( file );
			for (int i=0; i<lines.length; i++) {
				String line = lines[i];
				if (line.indexOf(from)!=-1) {
					ret=true;
					line = StringUtil.replace(line, from, to);
					lines[i] = line;
				}
			}
			
			if (ret) {			
				FileUtil.copyTextArrayToFile( lines, file );
			}
		} catch (Exception ee) {
			ret=false;
			Log.error(ee);
			Log.error("\n\nYou need manually modify the file '" + name + "' by changing all issueId to entryId");
		}
		return ret;
	}
	
	
	private String getTemplateDir() {
		// The system class loader finds the template resource, and URL decoding turns escapes such
		// as %20 back into spaces before the path is used.
		URL mainUrl = ClassLoader.getSystemResource("template");
		File f = new File(URLDecoder.decode(mainUrl.getFile()));

		String dname = f.getPath();
		String fileSep = System.getProperty("file.separator");
		return dname + fileSep;
	}	


	/**
	* Replace old column names in the values of the given field of a table
	*/
	private boolean alterTable( String table, String field ) throws DBException {
		
		ConnectionPool cp = ConnectionPool.getPool("bugzero");
		Connection con = null;
		Statement stmt = null;
		PreparedStatement pstmt = null;
		boolean ret = false;
		
		String sql = null;
		
		try {
			con = cp.checkout();
			stmt = con.createStatement();		
			
			// Distinct non-null values are gathered first so that each is rewritten by one UPDATE,
			// whose WHERE on the old value changes every row sharing it.
			sql = "SELECT " + field + " FROM " + table;
			ResultSet rs = stmt.executeQuery( sql );				

			HashSet valueSet = new HashSet();

			while ( rs.next() ) {
				String value = null;
				try {
					value = rs.getString(1);				
				} catch (SQLException se) {
				}
				
				if (value != null) {
					valueSet.add(value);
				}
			}
			rs.close();
			
			Iterator iter = valueSet.iterator();
			while ( iter.hasNext() ) {			
				
				String value = (String) iter.next();
				// Replacements are plain substring swaps applied in turn;
				// "project_area,issue_type" becomes "assignable,category".
				String str = StringUtil.replace(value, "project_area", "assignable");
				str = StringUtil.replace(str, "issue_type", "category");
				str = StringUtil.replace(str, "issue_description", "detail");
				str = StringUtil.replace(str, "issueId", "entryId");

				
				if (!str.equals(value)) {
				    ret = true;
				    sql = "UPDATE " + table + " SET " + field + "=?";
				    sql = sql + " WHERE " + field + "=?";
				
				    pstmt = con.prepareStatement( sql );
				    pstmt.setString(1, str);
				    pstmt.setString(2, value);
    				pstmt.executeUpdate();
    				pstmt.close();
				}				
			}		
			
			// Only tables whose name contains "query" also have sort_order 'issue_id' set to
			// 'entry_id', and any updated row counts as a change.
			if ( table.indexOf("query")!=-1) {
			
			    sql = "UPDATE " + table + " SET sort_order=";
			    sql = sql + "'entry_id'" + " WHERE sort_order=";
				sql = sql + "'issue_id'";
			
				if (stmt.executeUpdate( sql ) > 0) ret = true;
			}

			con.commit();
			stmt.close();
			System.out.println("\nAlter table: " + table + " succeeded .....\n");
			return ret;
			
		} catch (SQLException e) {
			System.out.println("\nFailed to alter table: " + table);
			System.out.println(sql);
			log.error(e);
			return false;			
		} 
		finally { 
			close(stmt);
			close(pstmt);
			if (con != null) {
				cp.checkin(con);  
			}
		}
		
	}	
			
}
