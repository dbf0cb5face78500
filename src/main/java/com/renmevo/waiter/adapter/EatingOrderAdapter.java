/*
 * Shows orders as rows of customer name, table number, amount and creation time, backed by a
 * replaceable list that may be null. Rows reuse inflated views through a tag holder, and each bind
 * reads one EatingOrder.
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
import com.renmevo.waiter.bean.EatingOrder;
import com.renmevo.waiter.tools.TimestampToString;

import java.util.List;

public class EatingOrderAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater listContainer;
	private List<EatingOrder> listItems;
	private TextPaint tp;
	public EatingOrderAdapter(Context context, List<EatingOrder> listItems) {
		this.context = context;
		listContainer = LayoutInflater.from(context);
		this.listItems = listItems;
	}
	@Override
	public int getCount() {
		// A null list shows no rows, so setData may be given null.
		if (listItems == null) {
			return 0;
		}
		return listItems.size();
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
		ListItemView listItemView = null;
		if (convertView == null) {
			listItemView = new ListItemView();
			convertView = listContainer.inflate(R.layout.order_item, null);
			listItemView.table_number=(TextView) convertView.findViewById(R.id.order_table_number);
			listItemView.name = (TextView) convertView.findViewById(R.id.order_name);
			listItemView.money = (TextView) convertView.findViewById(R.id.order_money);
			listItemView.date = (TextView) convertView.findViewById(R.id.order_date);
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}
		EatingOrder eatingorder= listItems.get(position);
		// The real name is preferred; the username is shown only when the real name is null, so an
		// empty real name is still shown as is.
		if(eatingorder.getTruename()==null){
			listItemView.name.setText(eatingorder.getUsername());
		}else{
			listItemView.name.setText(eatingorder.getTruename());
		}
		listItemView.table_number.setText(eatingorder.getTable_no());
		// The amount string is shown unchanged after a yen sign.
		listItemView.money.setText("¥"+eatingorder.getAmount());
		String date ;
		// A null creation time shows two spaces instead of a converted time string.
		if(eatingorder.getCreated()!=null){
			date = TimestampToString.getStrTime2(eatingorder.getCreated());
		}else{
			date ="  ";
		}
		listItemView.date.setText(date);
		return convertView;
	}

	public final class ListItemView { 
		public TextView name;
		public TextView table_number;
		public TextView money;
		public TextView date;
		
	}

	/**
	 * Replaces the list reference and redraws all rows.
	 */
	public void setData(List<EatingOrder> listItems) {
		this.listItems = listItems;
		notifyDataSetChanged();
	}

}
