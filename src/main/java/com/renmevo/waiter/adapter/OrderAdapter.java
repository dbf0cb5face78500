/*
 * Fills order_item rows from OrderInfo records, showing a name, table number, amount and creation
 * time, with no selection or click handling. The list is given to the constructor and can be
 * replaced with setData, which tells the view to rebind.
 */
package com.renmevo.waiter.adapter;

import android.content.Context;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renmevo.waiter.R;
import com.renmevo.waiter.bean.OrderInfo;
import com.renmevo.waiter.tools.TimestampToString;

import java.util.List;

public class OrderAdapter extends BaseAdapter{
	private Context context;
	private LayoutInflater listContainer;
	private List<OrderInfo> listItems;
	private TextPaint tp;
	public OrderAdapter(Context context, List<OrderInfo> listState) {
		this.context = context;
		listContainer = LayoutInflater.from(context);
		listItems = listState;
	}

	@Override
	public int getCount() {
		// A null list shows zero rows.
		return listItems == null ? 0 : listItems.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListItemView  listItemView = null;
		// Inflates and caches the row views only when the list cannot recycle a row.
		if (convertView == null) {
			listItemView = new ListItemView();
			//获取list_item布局文件的视图
			convertView = listContainer.inflate(R.layout.order_item, null);
			//获取控件对象
			listItemView.table_number = (TextView) convertView.findViewById(R.id.order_table_number);
			listItemView.name = (TextView) convertView.findViewById(R.id.order_name);
			listItemView.money = (TextView) convertView.findViewById(R.id.order_money);
			listItemView.date = (TextView) convertView.findViewById(R.id.order_date);
			//设置控件集到convertView
			convertView.setTag(listItemView);
		}else {
			listItemView = (ListItemView)convertView.getTag();
		}
		OrderInfo orderinfo = listItems.get(position);
		// The username is used only when the true name is null. An empty true name is still shown
		// as is.
		if (orderinfo.getTruename() == null) {
			listItemView.name.setText(orderinfo.getUsername());
		}else {
			listItemView.name.setText(orderinfo.getTruename());
		}
		listItemView.table_number.setText(orderinfo.getOrder().getTable_no());
		// The amount is added after the yen sign as it comes from the order, with no number
		// formatting.
		listItemView.money.setText("¥"+orderinfo.getOrder().getAmount());
		
		String date;
		// A missing creation time becomes two spaces so a recycled row does not keep an old date.
		if (orderinfo.getOrder().getCreated()!= null) {
		     date = TimestampToString.getStrTime2(orderinfo.getOrder().getCreated());
		} else {
		     date = "  ";
		}
		listItemView.date.setText(date);
		
		return convertView ;
	}
	public final class ListItemView{
		public TextView table_number;
		public TextView name;
		public TextView money;
		public TextView date;
	}
	/**
	 * 设置数据
	 */
	public void setData(List<OrderInfo> listItems) {
		this.listItems = listItems;
		/**
		 * AdapterView对象提供一个通过数据集中数据更改相应可视内容的接口
		 */
		notifyDataSetChanged();	//若数据集改变，则要求它们刷新视图
	}
}
