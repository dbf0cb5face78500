/*
 * Fills a list of merge_order_item rows from OrderInfo records, showing pay state, a display name,
 * table number, amount and creation time, each with a checkbox for choosing orders. Checked state
 * lives in a static map from row position to Boolean, so every instance shares it, and other code
 * reads or swaps it through getIsSelected and setIsSelected. The constructor and setData each
 * replace that map and fill it with false for every position. getView then sets each checkbox from
 * the map, and a click flips the entry for that row. Rows with pay state "1" hide their check
 * area.
 */
package com.renmevo.waiter.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renmevo.waiter.R;
import com.renmevo.waiter.bean.OrderInfo;
import com.renmevo.waiter.tools.TimestampToString;

import java.util.HashMap;
import java.util.List;

public class MergeOrderAdapter extends BaseAdapter{
	private Context context;
	private LayoutInflater listContainer;
	private List<OrderInfo> listItems;
	/**
	 * Keys are row positions, not order ids, so the entries only line up with the list the map was
	 * last built for.
	 */
	private static HashMap<Integer, Boolean> isSelected = new HashMap<Integer, Boolean>();
	
	public MergeOrderAdapter(Context context, List<OrderInfo> listState) {
		this.context = context;
		listContainer = LayoutInflater.from(context);
		listItems = listState;
		// Starts with every position unchecked, sized to the list given here; setData does the same
		// for its list.
		isSelected = new HashMap<Integer, Boolean>();
		initDate();
	}
	 /**
	  * Writes through getIsSelected, so it fills whichever map the static field holds now, with
	  * keys 0 to size-1.
	  */
	 private void initDate(){
	        for(int i=0; i < listItems.size(); i++) {
	            getIsSelected().put(i, false);
	        }
	    }
	public static HashMap<Integer, Boolean> getIsSelected() {
		return isSelected;
	}
	public static void setIsSelected(HashMap<Integer, Boolean> isSelected) {
		MergeOrderAdapter.isSelected = isSelected;
	}
	@Override
	public int getCount() {
		// A null list shows zero rows instead of failing.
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ListItemView  listItemView = null;
		// Holder pattern: the views are looked up once when a row is inflated, then reused from
		// the tag when the list recycles the row.
		if (convertView == null) {
			listItemView = new ListItemView();
			//获取list_item布局文件的视图
			convertView = listContainer.inflate(R.layout.merge_order_item, null);
			//获取控件对象
			listItemView.table_number = (TextView) convertView.findViewById(R.id.order_table_number);
			listItemView.name = (TextView) convertView.findViewById(R.id.order_name);
			listItemView.money = (TextView) convertView.findViewById(R.id.order_money);
			listItemView.date = (TextView) convertView.findViewById(R.id.order_date);
			listItemView.state = (TextView) convertView.findViewById(R.id.state);
			listItemView.checked = (CheckBox) convertView.findViewById(R.id.checked);
			listItemView.check_or_not = (LinearLayout) convertView.findViewById(R.id.check_or_not);
			//设置控件集到convertView
			convertView.setTag(listItemView);
		}else {
			listItemView = (ListItemView)convertView.getTag();
		}
		final OrderInfo orderinfo = listItems.get(position);
		// "0" gives the red unpaid styling and shows the check area, and "1" gives grey paid
		// styling and hides it. Any other value leaves the colors and visibility the recycled row
		// already had.
		if (orderinfo.getOrder().getPay_state().equals("0")) {
			listItemView.state.setText("未付款");
			listItemView.state.setTextColor(Color.RED);
			listItemView.money.setTextColor(Color.RED);
			listItemView.check_or_not.setVisibility(View.VISIBLE);
 		}else if(orderinfo.getOrder().getPay_state().equals("1")){
 			listItemView.state.setText("已付款");
 			listItemView.state.setTextColor(Color.parseColor("#cfcfd3"));
 			listItemView.money.setTextColor(Color.parseColor("#cfcfd3"));
 			listItemView.check_or_not.setVisibility(View.GONE);
 		}
		
		String out_put_name;
		//设置显示昵称 
 		if(orderinfo.getNickname() != null && !orderinfo.getNickname().equals(" ") && !orderinfo.getNickname().equals("")){
 			out_put_name = orderinfo.getNickname();
 		}else if (orderinfo.getTruename() != null && !orderinfo.getTruename().equals(" ") && !orderinfo.getTruename().equals("")) {
			out_put_name = orderinfo.getTruename();
		}else {
			out_put_name = orderinfo.getUsername();
		}
		listItemView.name.setText(out_put_name);
		//设置显示桌号
		listItemView.table_number.setText(orderinfo.getOrder().getTable_no());
		//设置显示钱数
		listItemView.money.setText("¥"+orderinfo.getOrder().getAmount());
		//设置时间和日期
		String datetext;
		// With no creation time the row shows two spaces, which clears text left by a recycled
		// row.
		if (orderinfo.getOrder().getCreated()!= null) {
		     datetext = TimestampToString.getStrTime2(orderinfo.getOrder().getCreated());
		} else {
		     datetext = "  ";
		}
		listItemView.date.setText(datetext);
		
		// A new listener is set on every bind so it holds this row's position. It only flips
		// positions already in the map and passes the same map back to setIsSelected.
		listItemView.checked.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (isSelected.get(position) != null) {
					if (isSelected.get(position)) {
						isSelected.put(position, false);
						setIsSelected(isSelected);
					}else {
						isSelected.put(position, true);
						setIsSelected(isSelected);
					}
				}
				
			}
		});
		// If the map has no entry for this position, the checkbox keeps whatever state the
		// recycled row had.
		if(getIsSelected().get(position) != null){
			listItemView.checked.setChecked(getIsSelected().get(position));
        }
		return convertView;
	}
	public final class ListItemView{
		public TextView table_number;
		public TextView name;
		public TextView money;
		public TextView date;
		public TextView state;
		public CheckBox checked;
		public LinearLayout check_or_not;
	}
	/**
	 * 设置数据
	 */
	public void setData(List<OrderInfo> listItems) {
		// The list is swapped and selections are reset before notifying, so rebound rows read a
		// map sized to the new list.
		this.listItems = listItems;
		isSelected = new HashMap<Integer, Boolean>();
		initDate();
		/**
		 * AdapterView对象提供一个通过数据集中数据更改相应可视内容的接口
		 */
		notifyDataSetChanged();	//若数据集改变，则要求它们刷新视图
	}
}
