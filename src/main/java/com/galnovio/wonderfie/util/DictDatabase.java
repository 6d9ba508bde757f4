/*
 * Keeps application tables in line with JSON table definitions and records each table's column
 * definition and version in table_dict. syncTables hands each definition to syncTableFromJson,
 * which compares its version with the stored one and calls ensureTable for a new or newer
 * definition. A missing table is created, and an existing one gets new columns through ALTER
 * TABLE; a changed or added primary key makes recreateTable rebuild the table and copy the rows
 * over. Each column is a list of strings, name, type and default, and the name "primary key" marks
 * the key clause, whose second entry lists the key columns.
 */
package com.galnovio.wonderfie.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.galnovio.wonderfie.activity.DatabaseHelper;
import com.galnovio.wonderfie.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DictDatabase {

	private SQLiteDatabase database;
	private static DictDatabase instance;
	
	private DictDatabase() {
		initDatabase();
	}
	
	public static DictDatabase getInstance() {
		if (instance == null) {
			instance = new DictDatabase();
		}
		
		return instance;
	}
	
	/**
	 * styles:varchar(16)[text],String[0]=name,String[1]=type,String[2]=defaultvalue
	 * @throws JSONException 
	 */
	private List<List<String>> parseColumns(JSONArray columnsArr) throws JSONException {
		// A null array gives an empty list, which makes createTable return without creating
		// anything.
		List<List<String>> c = new ArrayList<List<String>>();
		
		if (columnsArr != null) {
			for (int i = 0; i < columnsArr.length(); i++) {
				JSONArray columnArr = columnsArr.getJSONArray(i);
				List<String> l = new ArrayList<String>();
				
				for (int j = 0; j < columnArr.length(); j++) {
					l.add(columnArr.getString(j));
				}
				
				c.add(l);
			}
		}
		
		return c;
	}
	
	/**
	 * Existing tables are compared with the definition stored in table_dict, or with the live
	 * schema when table_dict holds none.
	 */
	private void ensureTable(String tableName, List<List<String>> columns) {
		if (!DatabaseHelper.hasTable(database, tableName)) {
			createTable(tableName, columns);
		} else {
			alterTable(tableName, columns);
		}
	}
	
	/**
	 * styles:varchar(16)[text],String[0]=name,String[1]=type
	 */
	private List<List<String>> queryColumns(String tableName) {
		// The live table's columns (name, type) when the table has no record or its stored data
		// cannot be parsed, so columns it already has are not added again.
		List<List<String>> columns = new ArrayList<List<String>>();
		StringBuffer buffer = new StringBuffer();
		buffer.append("select ");
		buffer.append("data ");
		buffer.append("from table_dict ");
		buffer.append("where tableName=?");
		
		try {
			Cursor cursor = database.rawQuery(buffer.toString(), new String[]{String.valueOf(tableName)});
			
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					columns = parseColumns(new JSONArray(cursor.getString(0)));
				}
				
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (columns.size() == 0) {
			Cursor info = database.rawQuery("pragma table_info(" + tableName + ")", null);
			
			while (info.moveToNext()) {
				List<String> l = new ArrayList<String>();
				l.add(info.getString(1));
				l.add(info.getString(2));
				columns.add(l);
			}
			
			info.close();
		}
		
		return columns;
	}
	
	private void createTable(String tableName, List<List<String>> columnsList) {
		if (columnsList.size() == 0) {
			return;
		}
		
		StringBuffer buffer = new StringBuffer();
		// Example: [["id","AUTOINCREMENT"],["name","varchar","''"]] gives CREATE TABLE t (id
		// integer PRIMARY KEY ,name varchar not null default '');
		buffer.append("CREATE TABLE " + tableName + " (");
		
		for (int i = 0; i < columnsList.size(); i++) {
			// The key clause gets no comma of its own while the column before it does, so the
			// primary key entry has to be the last in the list.
			if (columnsList.get(i).get(0).trim().equals("primary key")) {
				buffer.append(" primary key(" + columnsList.get(i).get(1).toString() + ")");
			}
			else {
				// Type AUTOINCREMENT turns the column into an integer PRIMARY KEY, the rowid alias
				// in SQLite, and needs no default entry.
				if (columnsList.get(i).get(1).toUpperCase().equals("AUTOINCREMENT")) {
					buffer.append(columnsList.get(i).get(0).toString());
					buffer.append(" ");
					buffer.append(" integer PRIMARY KEY ");
				}
				else {
					buffer.append(columnsList.get(i).get(0).toString());
					buffer.append(" ");
					buffer.append(columnsList.get(i).get(1).toString());
					// Every other column is NOT NULL, so its definition must carry a third entry
					// with the default value.
					buffer.append(" not null default ");
					buffer.append(columnsList.get(i).get(2).toString());
				}
				
				if ( i != (columnsList.size() - 1)) {
					buffer.append(",");
				}
			}
		}
		
		buffer.append(");");
		
		database.execSQL(buffer.toString());
	}
	
	/**
	 * brings an existing table in line with the given column definitions
	 */
	private void alterTable(String tableName, List<List<String>> columns) {
		List<List<String>> dbColumns = queryColumns(tableName);
		List<List<String>> added = new ArrayList<List<String>>();
		List<List<String>> changed = new ArrayList<List<String>>();
		List<List<String>> removed = new ArrayList<List<String>>();
		
		// Columns are matched by name: a name not in dbColumns is added, and a matching name with
		// another type is recorded as changed. Example: stored [a int, b text] against [a int, b
		// varchar, c int 0] gives changed [b] and added [c].
		for (int i = 0; i < columns.size(); i++) {
            boolean bAdd = true;
			for (int j = 0; j < dbColumns.size();) {

                if (columns.get(i).get(0).equals(dbColumns.get(j).get(0))) { // check column name

            		if (!columns.get(i).get(1).equals(dbColumns.get(j).get(1))) { // check column type
            				changed.add(columns.get(i));
					}
					
                    bAdd = false; // column already exists, not add
					break;
				} else {
					j++;
				}
			}
			
            if (bAdd) {
                added.add(columns.get(i));
            }
		}
		
		for (int i = 0; i < dbColumns.size(); i++) { 
                boolean bRemove = true;
            for (int j = 0; j < columns.size(); j++) {
                if (dbColumns.get(i).get(0).equals(columns.get(j).get(0))) {
                    bRemove = false;
                    break;
                }
            }
            if (bRemove) {
                removed.add(dbColumns.get(i));
            }	
		}
		
		boolean rebuild = false;
		
		// A rebuild is set here only for a changed primary key entry; other changed columns lead
		// to no statement.
		if (changed.size() > 0) {
			for (int i = 0; i < changed.size(); i++) {
				if (changed.get(i).get(0).trim().equals("primary key")) {
					rebuild = true;
				}
			}
		}
		
		if (added.size() > 0) {
			for (int i = 0; i < added.size(); i++) {
				StringBuffer buffer = new StringBuffer();
				
				if (added.get(i).get(0).trim().equals("primary key")) {
					rebuild = true; // SQLite cannot add a key with alter table
					continue;
				}
				else {
					// Continuing the example, c is added with "alter table t add c int  not null
					// default 0"; SQLite needs a default when a NOT NULL column is added to a
					// table that may already hold rows.
					buffer.append("alter table " + tableName + " add ");
					buffer.append(added.get(i).get(0) + " ");
					buffer.append(added.get(i).get(1) + " ");
					buffer.append(" not null default " + added.get(i).get(2));
				}
				
				database.execSQL(buffer.toString());
			}
		}
		
		if (rebuild) {
			recreateTable(tableName, columns);
		}
	}
	
	private void initDatabase() {
		if (database == null) {
			// The connection comes from DatabaseHelper; reset clears it so the next instance
			// fetches it again.
			database = DatabaseHelper.getInstance().getDatabase();
		}
		
		ensureDictTables();
	}
	
	/**
	 * ensure db and structure are up to date
	 */
	private void syncTableFromJson(String json) {
		try {
			JSONObject parsed = new JSONObject(json);
			String tableName = AppUtils.getString(parsed, "tableName", null);
			String version = AppUtils.getString(parsed, "version", null);
			JSONArray columnsArr = AppUtils.getJSONArray(parsed, "columns");
			// The columns value is read both as an array, to build the schema, and as raw text,
			// which is what table_dict stores in data.
			String columnsStr = AppUtils.getString(parsed, "columns", null);
			List<List<String>> columns = parseColumns(columnsArr);
			Cursor cQuery = null;
			StringBuffer buffer = new StringBuffer();
			
			// check which table not exists in db and which version is too low
			buffer.append("select ");
			buffer.append("version ");
			buffer.append("from table_dict ");
			buffer.append("where tableName=?");
			
			try {
				cQuery = database.rawQuery(buffer.toString(), new String[]{String.valueOf(tableName)});
				
				if (cQuery != null) {
					// No record means table_dict does not know the table; if a table of that name
					// already exists it is altered against its live schema, because queryColumns
					// finds no stored definition.
					if (cQuery.getCount() == 0) { // db have no record for this table, insert
						Logger.info(getClass(), "1111");
						ensureTable(tableName, columns);
						// record is not exist, insert to table_dict
						buffer.setLength(0);
						buffer.append("insert into table_dict(");
						buffer.append("tableName,data,version) values(?,?,?)");
						
						Object[] args = new Object[]{tableName, columnsStr, version};
						
						database.execSQL(buffer.toString(), args);
					} else if (cQuery.moveToFirst()) {
						int vCurrent = cQuery.getInt(0);

						// update data
						if (vCurrent < Integer.valueOf(version)) {
							ensureTable(tableName, columns);
							buffer.setLength(0);
							buffer.append("update table_dict set ");
							buffer.append("data=?,version=? ");
							buffer.append("where tableName=?");
							
							Object[] args = new Object[]{columnsStr, version, tableName};
							database.execSQL(buffer.toString(), args);
						}
					}
					
					cQuery.close();
				}
			} catch (Exception e) {
				// Closing here as well keeps the cursor from being left open when ensureTable, the
				// insert or the update throws.
				if (cQuery != null) {
					cQuery.close();
				}
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * ensure table_dict and index_dict exist
	 */
	private void ensureDictTables() {
		// table_dict
		if (!DatabaseHelper.hasTable(database, "table_dict")) {
			createTableDict();
		}
		
		// index_dict
		if (!DatabaseHelper.hasTable(database, "index_dict")) {
			createIndexDict();
		}
	}
	
	/**
	 * recreate the ref table and remove the no-longer needed column
	 */
	private void recreateTable(String tableName, List<List<String>> columns) {
		StringBuffer buffer = new StringBuffer();
		
		for (int i = 0; i < columns.size(); i++) {
			// The copy list comes from the new definition's column names, so each of them must
			// already exist in the old table; id, name and primary key give ",id,name", trimmed to
			// "id,name" below.
			if (!columns.get(i).get(0).equalsIgnoreCase("primary key")) { // not for primary key
				buffer.append(",");
				buffer.append(columns.get(i).get(0));
			}
		}
		
		buffer.deleteCharAt(0); // remove ,
		
		Random random = new Random();
		
		// A random suffix from 0 to 999998 names the temporary table that holds the old rows.
		String tempTableName = "DbDictTemp" + random.nextInt(999999);
		
		StringBuffer sql = new StringBuffer();
		sql.append("alter table " + tableName + " rename to " + tempTableName);
		
		database.execSQL(sql.toString());
		
		createTable(tableName, columns); // create the table with the new columns
		
		sql.setLength(0);
		// Rows are copied by position in the column order built above, and then the renamed old
		// table is dropped.
		sql.append("insert into " + tableName + " select " + buffer.toString() + " from " + tempTableName);
		
		database.execSQL(sql.toString());
		
		sql.setLength(0);
		sql.append("drop table " + tempTableName);
		
		database.execSQL(sql.toString());
	}
	
	private void createTableDict() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("CREATE TABLE table_dict (");
		buffer.append("tableName varchar not null default '',");
		buffer.append("data text not null default '',");
		buffer.append("version int not null default 0,");
		// Keyed by tableName, so each table has at most one record.
		buffer.append("primary key(tableName));");
		
		database.execSQL(buffer.toString());
	}
	
	private void createIndexDict() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("CREATE TABLE index_dict (");
		buffer.append("indexName varchar not null default '',");
		buffer.append("tableName varchar not null default '',");
		buffer.append("columns varchar not null default '',");
		buffer.append("version int not null default 0,");
		buffer.append("primary key(tableName));");
		
		database.execSQL(buffer.toString());
	}
	
	/**
	 * creates or upgrades the tables described by a JSON array of table definitions
	 */
	public void syncTables(String jsonStr) {
		try {
			if (TextUtils.isEmpty(jsonStr)) {
				return;
			}
			
			// The input must be a JSON array of table definitions; a top-level parse failure skips
			// all of them, while a failure inside one definition skips only that one.
			JSONArray jsonArr = new JSONArray(jsonStr);
			
			for (int i = 0; i < jsonArr.length(); i++) {
				syncTableFromJson(jsonArr.get(i).toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void reset() {
		// Clearing the singleton makes the next getInstance run initDatabase and ensureDictTables
		// again.
		database = null;
		instance = null;
	}
}
