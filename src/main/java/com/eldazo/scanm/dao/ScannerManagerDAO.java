/*
 * Runs generic insert, update, delete, count, next-sequence and paged select statements against
 * the SQLite database from ScannerManagerDBHandler, driven by maps of column names to values. In
 * the default mode each public call opens a connection through openAndMigrate and closes it in its
 * finally block through closeConnection. On every open, openAndMigrate also adds columns missing
 * from DOT_INFO and DOT_SCAN_HISTORY. With useEachConnection set to false, opening and closing
 * become no-ops. The caller then opens one shared connection with createGlobalConnection, may
 * group calls with beginTransaction, setTransactionSuccessful and endTransaction, and closes the
 * connection with deleteGlobalConnection.
 */
package com.eldazo.scanm.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.eldazo.scanm.common.util.CommonUtil;
import com.eldazo.scanm.common.util.JsonUtil;
import com.eldazo.scanm.common.util.StringUtil;
import com.eldazo.scanm.domain.Paging;
import com.eldazo.scanm.domain.ResultMap;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.base.CaseFormat;

/**
 * Builds SQL from column maps. Each key is passed through CaseFormat before it is used as a column name.
 * Values are always bound as parameters, while table names, sequence columns and sort strings go
 * into the SQL text as given.
 */
public class ScannerManagerDAO
{
	/**
	 * Used only to read the logged-in user code in checkNcrdData.
	 */
	private Context context;
	private ScannerManagerDBHandler dbHandler = null;
	/**
	 * Connection shared by every method; in per-call mode it is replaced on each open.
	 */
	private SQLiteDatabase database = null;
	/**
	 * True means each call opens and closes its own connection; false leaves the connection
	 * lifecycle to createGlobalConnection and deleteGlobalConnection.
	 */
	private boolean useEachConnection = true;

	public ScannerManagerDAO(Context context)
	{
		this.context = context;
		this.dbHandler = new ScannerManagerDBHandler(context);
	}

	/**
	 * Does nothing in shared mode, so the shared connection and any open transaction survive
	 * between calls; always returns true.
	 */
	private boolean closeConnection()
	{
		if(useEachConnection == false)
			return true;

		if(database == null)
			return true;

		if(database.isOpen() == true)
			database.close();
		return true;
	}

	/**
	 * Returns false only when the handler yields no database; errors while migrating are logged
	 * and do not fail the open. In shared mode it returns true without opening or migrating
	 * anything.
	 */
	private boolean openAndMigrate(boolean isWrite)
	{
		if(useEachConnection == false)
			return true;

		if(isWrite == true)
			database = dbHandler.getWritableDatabase();
		else
			database = dbHandler.getReadableDatabase();

		if(database == null)
			return false;

		// Add columns that are missing from tables created by older schema versions
		try
		{
			// Reads the stored CREATE statement of DOT_INFO; a column counts as present when its
			// name appears anywhere in that text.
			Cursor c = database.rawQuery("SELECT sql FROM sqlite_master WHERE name=\'DOT_INFO\'", null);

			// If the table does not exist, the count is 0 and nothing is altered.
			if(c.getCount() > 0)
			{
				c.moveToFirst();

				while(c.isAfterLast() == false)
				{
					// The query selects a single column, so this runs once per row.
					for(int n = 0, size = c.getColumnCount(); n < size; n++)
					{
						if(c.getColumnName(n) != null)
						{
							String createSql = c.getString(n);

							if(createSql.indexOf("DISPLAY_ORIENTATION") == -1)
							{
								// Existing rows get 'P' here and an empty string for
								// ADD_METADATA_INFO; the four columns added below are left NULL.
								database.execSQL("ALTER TABLE DOT_INFO ADD COLUMN DISPLAY_ORIENTATION TEXT");
								database.execSQL("UPDATE DOT_INFO SET DISPLAY_ORIENTATION='P'");
							}

							if(createSql.indexOf("ADD_METADATA_INFO") == -1)
							{
								database.execSQL("ALTER TABLE DOT_INFO ADD COLUMN ADD_METADATA_INFO TEXT");
								database.execSQL("UPDATE DOT_INFO SET ADD_METADATA_INFO=''");
							}

							if(createSql.indexOf("USE_PASSWD_YN") == -1)
								database.execSQL("ALTER TABLE DOT_INFO ADD COLUMN USE_PASSWD_YN TEXT");

							if(createSql.indexOf("MAX_RECOG_CNT") == -1)
								database.execSQL("ALTER TABLE DOT_INFO ADD COLUMN MAX_RECOG_CNT TEXT");

							if(createSql.indexOf("PROJECT_NM") == -1)
								database.execSQL("ALTER TABLE DOT_INFO ADD COLUMN PROJECT_NM TEXT");

							if(createSql.indexOf("SAMPLE_IMG_PATH") == -1)
								database.execSQL("ALTER TABLE DOT_INFO ADD COLUMN SAMPLE_IMG_PATH TEXT");
						}
					}

					c.moveToNext();
				}

				c.close();
			}
		}
		catch (Exception e)
		{
			Log.e("ScannerDAO", e.toString());
		}

		try
		{
			// Same check for DOT_SCAN_HISTORY, which only needs ADD_METADATA_INFO.
			Cursor c = database.rawQuery("SELECT sql FROM sqlite_master WHERE name=\'DOT_SCAN_HISTORY\'", null);

			if(c.getCount() > 0)
			{
				c.moveToFirst();

				while(c.isAfterLast() == false)
				{
					for(int n = 0, size = c.getColumnCount(); n < size; n++)
					{
						if(c.getColumnName(n) != null)
						{
							String createSql = c.getString(n);

							if(createSql.indexOf("ADD_METADATA_INFO") == -1)
							{
								database.execSQL("ALTER TABLE DOT_SCAN_HISTORY ADD COLUMN ADD_METADATA_INFO TEXT");
								database.execSQL("UPDATE DOT_SCAN_HISTORY SET ADD_METADATA_INFO=''");
							}
						}
					}

					c.moveToNext();
				}

				c.close();
			}
		}
		catch (Exception e)
		{
			Log.e("ScannerDAO", e.toString());
		}

		// Returns true even when a migration step threw.
		return true;
	}

	/**
	 * Returns false only when no connection has been opened yet; meant for shared mode after
	 * createGlobalConnection.
	 */
	public boolean beginTransaction()
	{
		if(database == null)
			return false;

		database.beginTransaction();

		return true;
	}

	/**
	 * Finds the current user's card rows whose identifier (chosen by optType, case-insensitive:
	 * CONTACT uses CONTACT_ID, NCRD uses NCRD_SEQ, anything else uses FUSER_CD) equals optValue,
	 * or whose TELNO_CELL value matches optPhone with dashes removed on both sides, e.g.
	 * "555-0100" compares as "5550100". Returns null when nothing matches or on any error, never
	 * an empty list.
	 */
	public List<ResultMap> checkNcrdData(String optType, String optValue, String optPhone)
	{
		List<ResultMap> listUserInfo = null;

		try
		{
			boolean result = openAndMigrate(false);

			if(result == false)
				return null;

			// User code stored under "loginInfo"; an empty string when absent.
			String userCd = CommonUtil.getReaderString(context, "loginInfo", "userCd", "");
			// Excludes cards whose FUSER_CD equals the owner's own USER_CD.
			String sqlStr = "SELECT MN.FRIEND_SEQ, MNM.NCRD_METADATA_SEQ FROM ARCN_MY_NCRD MN, ARCN_MY_NCRD_META MNM WHERE MN.FRIEND_SEQ=MNM.FRIEND_SEQ AND MN.USER_CD<>IFNULL(MN.FUSER_CD,'') AND MNM.METADATA_ID='TELNO_CELL' AND (";

			if(optType.toUpperCase().equals("CONTACT"))
			{
				sqlStr += "MN.CONTACT_ID=?";
			}
			else if(optType.toUpperCase().equals("NCRD"))
			{
				sqlStr += "MN.NCRD_SEQ=?";
			}
			else
			{
				sqlStr += "MN.FUSER_CD=?";
			}

			// The OR is closed inside parentheses, so the USER_CD filter applies to both
			// alternatives.
			sqlStr += " OR REPLACE(MNM.METADATA_VALUE, '-','')=?) AND MN.USER_CD=?";

			String selectionArgs[] = { optValue, optPhone.replaceAll("-", ""), userCd };
			Cursor cursor = database.rawQuery(sqlStr, selectionArgs);

			if(cursor.getCount() == 0)
			{
				cursor.close();

				return null;
			}
			else listUserInfo = JsonUtil.cursor2ListResultMap(cursor);

			cursor.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();

			return null;
		}
		finally
		{
			closeConnection();
		}

		return listUserInfo;
	}

	/**
	 * Map keys are converted from lowerCamel to UPPER_UNDERSCORE, e.g. "dotId" becomes DOT_ID,
	 * giving "INSERT INTO T(DOT_ID,...) VALUES (?,...)". Columns and bound values come from the
	 * same pass over the map, so they stay in matching order. Returns false on SQLException.
	 */
	public boolean create(String tableName, Map<String, String> inputData)
	{
		try
		{
			boolean result = openAndMigrate(false);

			if(result == false)
				return false;

			String sqlStr = "INSERT INTO " + tableName + "(";

			Set<String> keySet = inputData.keySet();
			Iterator<String> iterator = keySet.iterator();
			String setValues = ") VALUES (";
			String[] bindArgs = new String[keySet.size()];
			int n = 0;

			while(iterator.hasNext())
			{
				String key = iterator.next();
				String value = inputData.get(key);

				sqlStr += CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, key) + ",";
				setValues += "?,";
				bindArgs[n++] = value;
			}

			// Strips the trailing comma from both the column list and the placeholder list.
			sqlStr = sqlStr.substring(0, sqlStr.length() - 1);
			sqlStr += setValues.substring(0, setValues.length() - 1) + ")";
	
			database.execSQL(sqlStr, bindArgs);
		}
		catch (SQLException e)
		{
			e.printStackTrace();

			return false;
		}
		finally
		{
			closeConnection();
		}

		return true;
	}
	
	/**
	 * Opens a writable connection without running the column migration; returns false if none is
	 * obtained.
	 */
	public boolean createGlobalConnection()
	{
		database = dbHandler.getWritableDatabase();

		if(database == null)
			return false;

		return true;
	}

	/**
	 * Joins one equality test per map entry with AND, e.g. {"dotId":"A1"} gives "DELETE FROM T
	 * WHERE DOT_ID=?". Returns false on SQLException.
	 */
	public boolean delete(String tableName, Map<String, String> deleteCondition)
	{
		try
		{
			boolean result = openAndMigrate(false);

			if(result == false)
				return false;

			String sqlStr = "DELETE FROM " + tableName + " WHERE ";

			Set<String> keySet = deleteCondition.keySet();
			Iterator<String> iterator = keySet.iterator();
			String[] bindArgs = new String[keySet.size()];
			int n = 0;

			while(iterator.hasNext())
			{
				String key = iterator.next();
				String value = deleteCondition.get(key);

				sqlStr += CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, key) + "=? AND ";
				bindArgs[n++] = value;
			}

			// Removes the final " AND ", which is 5 characters.
			sqlStr = sqlStr.substring(0, sqlStr.length() - 5);

			database.execSQL(sqlStr, bindArgs);
		}
		catch(SQLException e)
		{
			e.printStackTrace();

			return false;
		}
		finally
		{
			closeConnection();			
		}

		return true;
	}
	
	/**
	 * Closes the connection regardless of useEachConnection, unlike closeConnection.
	 */
	public boolean deleteGlobalConnection()
	{
		if(database == null)
			return true;

		if(database.isOpen() == true)
			database.close();
		
		return true;
	}

	/**
	 * With SQLiteDatabase, the work is committed only if setTransactionSuccessful was called after
	 * beginTransaction; otherwise it is rolled back.
	 */
	public boolean endTransaction()
	{
		if(database == null)
			return false;

		database.endTransaction();

		return true;
	}

	/**
	 * Returns the next sequence value as MAX+1, e.g. a maximum of 7 gives 8. An empty table makes
	 * MAX NULL, so the query yields 1. Returns 0 when opening or querying fails.
	 */
	public int getMaxSeq(String tableName, String seqColumn)
	{
		try
		{
			boolean result = openAndMigrate(false);

			if(result == false)
				return 0;

			String sqlStr = "SELECT IFNULL(MAX(" + seqColumn + ")+1, 1) AS SEQ FROM " + tableName;
			Cursor c = database.rawQuery(sqlStr, null);
			c.moveToFirst();
			int ret = c.getInt(0);
			c.close();
			
			return ret;
		}
		catch(Exception e)
		{
			Log.e("ScannerDAO", e.toString());
		}
		finally
		{
			closeConnection();
		}

		return 0;
	}

	/**
	 * Same as above but scoped to rows matching every entry of selectionCondition, so each group
	 * gets its own numbering.
	 */
	public int getMaxSeq(String tableName, String seqColumn, Map<String, String> selectionCondition)
	{
		try
		{
			boolean result = openAndMigrate(false);

			if(result == false)
				return 0;

			String sqlStr = "SELECT IFNULL(MAX(" + seqColumn + ")+1, 1) AS SEQ FROM " + tableName + " WHERE ";

			Set<String> keySet = selectionCondition.keySet();
			Iterator<String> iterator = keySet.iterator();
			String[] bindArgs = new String[keySet.size()];
			int n = 0;

			while(iterator.hasNext())
			{
				String key = iterator.next();
				String value = selectionCondition.get(key);

				sqlStr += CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, key) + "=? AND ";
				bindArgs[n++] = value;
			}

			sqlStr = sqlStr.substring(0, sqlStr.length() - 5);

			Cursor c = database.rawQuery(sqlStr, bindArgs);
			c.moveToFirst();
			int ret = c.getInt(0);
			c.close();
			
			return ret;
		}
		catch(Exception e)
		{
			Log.e("ScannerDAO", e.toString());
		}
		finally
		{
			closeConnection();
		}

		return 0;
	}

	/**
	 * Counts rows that match all selection entries and, if searchCondition is given, at least one
	 * substring match. E.g. {userCd:"U1"} with {name:"abc"} gives "... WHERE USER_CD=? AND (NAME
	 * LIKE ?)" bound to "U1" and "%abc%". Only SQLException is caught and mapped to 0.
	 */
	public int getTotalCount(String tableName, Map<String, String> selectionCondition, Map<String, String> searchCondition)
	{
		try
		{
			boolean result = openAndMigrate(false);

			if(result == false)
				return 0;

			String sqlStr = "SELECT COUNT(*) AS CNT FROM " + tableName + " WHERE ";

			// The view filter ends in " AND ", so the trim below still leaves valid SQL when
			// selectionCondition is empty.
			if(tableName.equals("VW_MY_NCRD_LIST") == true)
				sqlStr += "USER_CD<>IFNULL(FUSER_CD, '') AND ";

			Set<String> keySet = selectionCondition.keySet();
			Iterator<String> iterator = keySet.iterator();
			// Sized for every selection value plus every search value.
			String[] bindArgs = new String[keySet.size() + (searchCondition != null ? searchCondition.size() : 0)];
			int n = 0;

			while(iterator.hasNext())
			{
				String key = iterator.next();
				String value = selectionCondition.get(key);

				sqlStr += CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, key) + "=? AND ";
				bindArgs[n++] = value;
			}

			sqlStr = sqlStr.substring(0, sqlStr.length() - 5);

			if(searchCondition != null)
			{
				sqlStr += " AND (";

				Set<String> searchKeySet = searchCondition.keySet(); 

				for(Object searchKey : searchKeySet)
				{
					sqlStr += CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, searchKey.toString()) + " LIKE ? OR ";
					bindArgs[n++] = "%" + searchCondition.get(searchKey) + "%";
				}

				// Removes the final " OR " (4 characters) and closes the group.
				sqlStr = sqlStr.substring(0, sqlStr.length() - 4) + ")";
			}

			Cursor c = database.rawQuery(sqlStr, bindArgs);
			c.moveToFirst();
			int ret = c.getInt(0);
			c.close();
			
			return ret;
		}
		catch (SQLException e)
		{
			e.printStackTrace();

			return 0;
		}
		finally
		{
			closeConnection();
		}
	}

	public boolean isUseEachConnection()
	{
		return useEachConnection;
	}

	/**
	 * With an empty map no WHERE clause is added and every row is returned. Returns null when
	 * nothing matches or on any error, never an empty list.
	 */
	public List<ResultMap> loadData(String tableName, Map<String, String> selectionCondition)
	{
		List<ResultMap> rows = null;

		try
		{
			boolean result = openAndMigrate(false);

			if(result == false)
				return null;

			String sqlStr = "SELECT * FROM " + tableName;
			Set<String> keySet = selectionCondition.keySet();
			Iterator<String> iterator = keySet.iterator();
			String[] bindArgs = new String[keySet.size()];
			int n = 0;

			if(keySet.size() > 0)
			{
				sqlStr += " WHERE ";

				while(iterator.hasNext())
				{
					String key = iterator.next();
					String colName = CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, key);
					String value = selectionCondition.get(key);

					// DOT_ID in DOT_INFO is compared case-insensitively by upper-casing both
					// sides, so "ab12" matches a stored "AB12".
					if(tableName.equals("DOT_INFO") == true && colName.equals("DOT_ID") == true)
					{
						sqlStr += "UPPER(" + colName + ")=? AND ";
						bindArgs[n++] = value.toUpperCase();
					}
					else
					{
						sqlStr += colName + "=? AND ";
						bindArgs[n++] = value;
					}
				}

				sqlStr = sqlStr.substring(0, sqlStr.length() - 5);
			}

			Cursor cursor = database.rawQuery(sqlStr, bindArgs);

			if(cursor.getCount() == 0)
			{
				cursor.close();

				return null;
			}
			else rows = JsonUtil.cursor2ListResultMap(cursor);

			cursor.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();

			return null;
		}
		finally
		{
			closeConnection();
		}

		return rows;
	}

	/**
	 * Filters and optionally sorts inside a subquery, then applies LIMIT offset,count to the outer
	 * select. Returns null when the page is empty or on error.
	 */
	public List<ResultMap> loadPagingData(String tableName, Paging paging, Map<String, String> selectionCondition, Map<String, String> searchCondition, String sortString)
	{
		List<ResultMap> rows = null;

		try
		{
			boolean result = openAndMigrate(false);

			if(result == false)
				return null;

			String sqlStr = "SELECT A.* FROM (SELECT * FROM " + tableName + " WHERE ";

			if(tableName.equals("VW_MY_NCRD_LIST") == true)
				sqlStr += "USER_CD<>IFNULL(FUSER_CD, '') AND ";

			Set<String> keySet = selectionCondition.keySet();
			Iterator<String> iterator = keySet.iterator();
			// Two extra slots hold the LIMIT offset and count.
			String[] bindArgs = new String[keySet.size() + (searchCondition != null ? searchCondition.size() : 0) + 2];
			int n = 0;

			while(iterator.hasNext())
			{
				String key = iterator.next();
				String value = selectionCondition.get(key);

				sqlStr += CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, key) + "=? AND ";
				bindArgs[n++] = value;
			}

			sqlStr = sqlStr.substring(0, sqlStr.length() - 5);

			if(searchCondition != null)
			{
				sqlStr += " AND (";

				Set<String> searchKeySet = searchCondition.keySet(); 

				for(Object searchKey : searchKeySet)
				{
					sqlStr += CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, searchKey.toString()) + " LIKE ? OR ";
					bindArgs[n++] = "%" + searchCondition.get(searchKey) + "%";
				}

				sqlStr = sqlStr.substring(0, sqlStr.length() - 4) + ")";
			}

			// The sort is added only when sortString is non-blank after trimming, and it sits
			// inside the subquery.
			if(StringUtil.trimString(sortString).equals("") == false)
				sqlStr += " ORDER BY " + sortString;

			sqlStr += ") AS A LIMIT ?,?";
			// The offset is getStartPage() minus one, e.g. 11 with a count of 10 gives LIMIT
			// 10,10, i.e. rows 11 to 20.
			bindArgs[n++] = String.valueOf(paging.getStartPage() - 1);
			bindArgs[n++] = String.valueOf(paging.getCountPerPage());

			Cursor cursor = database.rawQuery(sqlStr, bindArgs);

			if(cursor.getCount() == 0)
			{
				cursor.close();

				return null;
			}
			else rows = JsonUtil.cursor2ListResultMap(cursor);

			cursor.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();

			return null;
		}
		finally
		{
			closeConnection();
		}

		return rows;
	}

	/**
	 * Marks the current transaction for commit at endTransaction; returns false only when no
	 * connection exists.
	 */
	public boolean setTransactionSuccessful()
	{
		if(database == null)
			return false;

		database.setTransactionSuccessful();

		return true;
	}

	/**
	 * When set to false, openAndMigrate no longer opens a connection, so createGlobalConnection
	 * has to be called before any data method.
	 */
	public void setUseEachConnection(boolean useEachConnection)
	{
		this.useEachConnection = useEachConnection;
	}

	/**
	 * The SET list comes from updateData and the WHERE clause from selectionCondition. Update
	 * values are bound first and condition values after, matching the placeholder order. E.g.
	 * {memo:"x"} with {dotId:"A1"} gives "UPDATE T SET MEMO=? WHERE DOT_ID=?" bound to ["x","A1"].
	 */
	public boolean update(String tableName, Map<String, String> updateData, Map<String, String> selectionCondition)
	{
		try
		{
			boolean result = openAndMigrate(false);

			if(result == false)
				return false;

			String sqlStr = "UPDATE " + tableName + " SET ";

			Set<String> keySet = updateData.keySet();
			Iterator<String> iterator = keySet.iterator();
			Set<String> conditionKeySet = selectionCondition.keySet();
			Iterator<String> conditionIterator = conditionKeySet.iterator();
			String[] bindArgs = new String[keySet.size() + conditionKeySet.size()];
			int n = 0;

			while(iterator.hasNext())
			{
				String key = iterator.next();
				String value = updateData.get(key);

				sqlStr += CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, key) + "=?,";
				bindArgs[n++] = value;
			}

			String whereStr = " WHERE ";

			while(conditionIterator.hasNext())
			{
				String key = conditionIterator.next();
				String value = selectionCondition.get(key);

				whereStr += CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, key) + "=? AND ";
				bindArgs[n++] = value;
			}

			// Drops the trailing comma of the SET list and the final " AND " of the WHERE clause
			// before joining them.
			sqlStr = sqlStr.substring(0, sqlStr.length() - 1) + whereStr.substring(0, whereStr.length() - 5);
			database.execSQL(sqlStr, bindArgs);
		}
		catch(SQLException e)
		{
			e.printStackTrace();

			return false;
		}
		finally
		{
			closeConnection();
		}

		return true;
	}
}
