/*
 * Fills order_detail_item rows from Detail records, showing each dish's name, quantity and
 * subtotal as text taken straight from the record. The list comes from the constructor and can be
 * replaced with setData, which asks the view to rebind.
 */
package com.renmevo.waiter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renmevo.waiter.R;
import com.renmevo.waiter.bean.Detail;

import java.util.List;

public class WaiterOrderDetailsAdapter extends BaseAdapter{
	private Context context;
	private LayoutInflater listContainer;
	private List<Detail> listItems;
	
	public WaiterOrderDetailsAdapter(Context context, List<Detail> listWaiterOrderDetail) {
		this.context = context;
		listContainer = LayoutInflater.from(context);
		listItems = listWaiterOrderDetail;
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
		// The row views are inflated and looked up once, then taken from the tag when a row is
		// recycled.
		if (convertView == null) {
			listItemView = new ListItemView();
			//获取list_item布局文件的视图
			convertView = listContainer.inflate(R.layout.order_detail_item, null);
			//获取控件对象
			listItemView.dish_name = (TextView) convertView.findViewById(R.id.dish_name);
			listItemView.dish_amount = (TextView) convertView.findViewById(R.id.dish_amount);
			listItemView.dish_price = (TextView) convertView.findViewById(R.id.dish_price);
			//设置控件集到convertView
			convertView.setTag(listItemView);
		}else {
			listItemView = (ListItemView)convertView.getTag();
		}
		Detail waiterorderdetail = listItems.get(position);
		listItemView.dish_name.setText(waiterorderdetail.getFood_name());
		// Quantity and subtotal are passed to setText as the record holds them, with no formatting
		// or currency sign.
		listItemView.dish_amount.setText(waiterorderdetail.getQty());
		listItemView.dish_price.setText(waiterorderdetail.getSubtotal());
		
		return convertView ;
	}
	public final class ListItemView{
		public TextView dish_name;
		public TextView dish_amount;
		public TextView dish_price;
	}
	/**
	 * 设置数据
	 */
	public void setData(List<Detail> listItems) {
		// Replaces the list and asks for a rebind. No copy is made, so later changes to the passed
		// list show on the next refresh.
		this.listItems = listItems;
		/**
		 * AdapterView对象提供一个通过数据集中数据更改相应可视内容的接口
		 */
		notifyDataSetChanged();	//若数据集改变，则要求它们刷新视图
	}
}
