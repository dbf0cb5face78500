/*
 * Reads and writes EatingOrder beans in the order table. insert works as an upsert keyed by
 * order_id, search and delete select by table_id, and deleteOrder selects by order_id. Each public
 * method opens the database through the shared helper, keeps the handle in the sqdb field, and
 * closes it before returning.
 */
package com.renmevo.waiter.tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.renmevo.waiter.bean.EatingOrder;

import java.util.ArrayList;

public class DatabaseManager {

	private static final String DB_NAME = "JIEMI.db";
	/**
	 * Must match the table name in DatabaseHelper's create statement.
	 */
	private static final String TABLE_NAME = "EATING_ORDER";
	
	/**
	 * Column-name constants. Note that id maps to order_id, the order number column, and not to
	 * the _id primary key.
	 */
	public static final String id = "order_id";  
	public static final String confirmed_by = "confirmed_by";  
	public static final String remark = "remark";  
	public static final String shop_id = "shop_id"; 
	public static final String table_id = "table_id";  
	public static final String table_no = "table_no";  
	public static final String uid = "uid";  
	public static final String amount = "amount";  
	public static final String pay_state = "pay_state";
	public static final String created = "created";  
	public static final String pay_time = "pay_time";  
	public static final String pay_by = "pay_by";  
	public static final String confirmed = "confirmed";  
	public static final String state = "state";  
	public static final String username = "username";  
	public static final String nickname = "nickname";  
	public static final String truename = "truename";  
	
	/**
	 * Each method that opens the database reassigns this field, including searchByOrderId and
	 * getMax when insert calls them.
	 */
	private SQLiteDatabase sqdb;
	private DatabaseHelper dh; // 创建数据库

	public DatabaseManager(Context context) {
		dh = new DatabaseHelper(context);
	}
	
	
	// 添加一条订单记录，订单已存在时改为更新
	public void insert(EatingOrder info) {
		
		// The existence check runs first. If a row already has this order_id, the call becomes an
		// update, so rows added through here stay unique per order_id.
		if (searchByOrderId(info.getId())) {
			Log.d("json", "执行更新操作");
			update(info);
		} else {
		
		sqdb = dh.getWritableDatabase();
		ContentValues values = new ContentValues();
		
		// _id is assigned by hand as the current maximum plus one. For example, with rows 1 to 5
		// present the new row gets 6, and on an empty table getMax returns 0, so the first row
		// gets 1.
		values.put("_id", getMax() + 1);
		
		values.put(id, info.getId());
		values.put(confirmed_by, info.getConfirmed_by());
		values.put(remark, info.getRemark());
		values.put(shop_id, info.getShop_id());
		values.put(table_id, info.getTable_id());
		values.put(table_no, info.getTable_no());
		values.put(uid, info.getUid());
		values.put(amount, info.getAmount());
		values.put(pay_state, info.getPay_state());
		values.put(created, info.getCreated());
		values.put(pay_time, info.getPay_time());
		values.put(pay_by, info.getPay_by());
		values.put(confirmed, info.getConfirmed());
		values.put(state, info.getState());
		values.put(username, info.getUsername());
		values.put(nickname, info.getNickname());
		values.put(truename, info.getTruename());
		
		

		// insert returns the new row id, or -1 if the insert failed; the value is only logged.
		long count = sqdb.insert(TABLE_NAME, null, values);
		Log.d("json", "存入长度" + count);
		sqdb.close();
		
		}
	}
	
	
	/**
	 * Returns true when at least one row carries this order_id. The id is passed as a bound
	 * argument, not concatenated into the SQL.
	 */
	public boolean searchByOrderId(String order_id){
		
		sqdb = dh.getReadableDatabase();
		Log.d("json", "执行查询------------%%%%%%%%%----");
		Cursor c = sqdb.query(TABLE_NAME, null, id + "=?",new String[] { order_id }, null, null, null);
		Log.d("json", "查询的订单-----"+c.getCount());	
		if (c != null && c.getCount() > 0) {
			c.close();
			return true;
		} else {
			if (!c.isClosed()) {
				c.close();
			}
			return false;
		}
		
	}
	/**
	 * Rewrites every mapped column on the rows whose order_id matches, leaving _id as it was. If
	 * no row matches, nothing changes.
	 */
	public void update(EatingOrder info){
		sqdb = dh.getWritableDatabase();
		ContentValues values = new ContentValues();
		
		values.put(id, info.getId());
		values.put(confirmed_by, info.getConfirmed_by());
		values.put(remark, info.getRemark());
		values.put(shop_id, info.getShop_id());
		values.put(table_id, info.getTable_id());
		values.put(table_no, info.getTable_no());
		values.put(uid, info.getUid());
		values.put(amount, info.getAmount());
		values.put(pay_state, info.getPay_state());
		values.put(created, info.getCreated());
		values.put(pay_time, info.getPay_time());
		values.put(pay_by, info.getPay_by());
		values.put(confirmed, info.getConfirmed());
		values.put(state, info.getState());
		values.put(username, info.getUsername());
		values.put(nickname, info.getNickname());
		values.put(truename, info.getTruename());
		
		sqdb.update(TABLE_NAME, values, id + "=?", new String[] { info.getId() });
		sqdb.close();
		
	}
	
	
	// 根据用餐桌号查询该桌下所有订单
	public  ArrayList<EatingOrder>  search(String eating_table_id) {
		
		// Holds one EatingOrder per row with the given table_id, in the order SQLite returns them.
		// The list is empty when no row matches.
		ArrayList<EatingOrder> infoList = new ArrayList<EatingOrder>(); 
			
		sqdb = dh.getReadableDatabase();
			Cursor c = sqdb.query(TABLE_NAME,
					null,
					table_id + "=?",
					new String[] { eating_table_id }, null, null, null);
			while (c.moveToNext()) {
				EatingOrder info = new EatingOrder();
				// Column positions are looked up by name on each row; getColumnIndex gives -1 for
				// a name the cursor lacks.
				info.setId( c.getString(c.getColumnIndex(id)));
				info.setConfirmed_by( c.getString(c.getColumnIndex(confirmed_by)));
				info.setRemark( c.getString(c.getColumnIndex(remark)));
				info.setShop_id( c.getString(c.getColumnIndex(shop_id)));
				info.setTable_id( c.getString(c.getColumnIndex(table_id)));
				info.setTable_no( c.getString(c.getColumnIndex(table_no)));
				info.setUid( c.getString(c.getColumnIndex(uid)));
				info.setAmount( c.getString(c.getColumnIndex(amount)));
				info.setPay_state( c.getString(c.getColumnIndex(pay_state)));
				info.setCreated( c.getString(c.getColumnIndex(created)));
				info.setPay_time( c.getString(c.getColumnIndex(pay_time)));
				info.setPay_by( c.getString(c.getColumnIndex(pay_by)));
				info.setConfirmed( c.getString(c.getColumnIndex(confirmed)));
				info.setState( c.getString(c.getColumnIndex(state)));
				info.setUsername( c.getString(c.getColumnIndex(username)));
				info.setNickname( c.getString(c.getColumnIndex(nickname)));
				info.setTruename( c.getString(c.getColumnIndex(truename)));
				
				
				infoList.add(info);

			}

			if (!c.isClosed()) {
				c.close();
			}
		sqdb.close();
		return infoList;
	}


	//根据用餐桌号，删除该桌下订单
	public void delete(String tid) {
		sqdb = dh.getWritableDatabase();
		String[] tableid = { tid };
		// Removes every order stored for that table in one statement.
		sqdb.delete(TABLE_NAME, table_id + "=?", tableid);
		sqdb.close();
	}
	
	//根据订单号id，删除该订单
	public void deleteOrder(String oid) {
		sqdb = dh.getWritableDatabase();
		String[] orderid = { oid };
		// Removes the rows whose order_id matches.
		sqdb.delete(TABLE_NAME, id + "=?", orderid);
		sqdb.close();
	}

	// 获取_id最大值
	private int getMax() {

		// Starts at 0 so that a table with no rows yields 0.
		int max = 0;
		
		sqdb = dh.getReadableDatabase();
		Cursor c = sqdb.rawQuery("select max(_id) from " + TABLE_NAME, null);
		// An aggregate with no GROUP BY returns exactly one row. When the table is empty, MAX is
		// NULL, and getInt reads it as 0.
		if (c.moveToNext()) {
			max = c.getInt(0);
			c.close();
		} else {
			if (!c.isClosed()) {
				c.close();
			}
			sqdb.close();
		}
		return max;
		
	}
}
