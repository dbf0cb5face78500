/*
 * Shows menu categories as a column of tabs and highlights one position with a white background
 * and red text. All other tabs get the grey color resource and black text. setSelectPosition only
 * stores the index, so the caller must trigger a refresh for the highlight to move.
 */
package com.renmevo.waiter.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renmevo.waiter.R;
import com.renmevo.waiter.bean.MenuCategory;

import java.util.List;

/**
 * 菜谱类型列表适配器
 */
public class OrderMealTabAdapter extends BaseAdapter {

	private Context context;
	// LayoutInflater对象
	private LayoutInflater listContainer;
	private List<MenuCategory> listItems;
	/**
	 * Starts at 0, so the first category is highlighted until another position is set.
	 */
	private int selectPosition;

	public OrderMealTabAdapter(Context context, List<MenuCategory> listItems) {
		this.context = context;
		listContainer = LayoutInflater.from(context);
		this.listItems = listItems;
	}

	@Override
	public int getCount() {
		// Unlike the other adapters this has no null check, so the list must be set before the
		// tabs are shown.
		return listItems.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The position is the id, so ids change if the category list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListItemView listItemView = null;
		if (convertView == null) {
			listItemView = new ListItemView();
			// 获取list_item布局文件的视图
			convertView = listContainer
					.inflate(R.layout.order_meal_tab_item, null);
			/**
			 * 此处要对控件赋值到listItemView,为下面的事件触发监控器做准备
			 */
			// 获取控件对象
			listItemView.tab_name = (TextView) convertView
					.findViewById(R.id.tab_name);
			listItemView.tab_l = (LinearLayout) convertView
					.findViewById(R.id.tab_l);

			// 设置控件集到convertView
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}
		/**
		 * 此处进行数据初始化，变化时进行refresh
		 */
		listItemView.tab_name.setText(listItems.get(position).getCategory_name());
		//处理颜色的变换
		if (position == selectPosition) {
			listItemView.tab_l.setBackgroundColor(Color.WHITE);
			listItemView.tab_name.setTextColor(Color.RED);
		} else {
			listItemView.tab_l.setBackgroundColor(context.getResources().getColor(R.color.grey));
			listItemView.tab_name.setTextColor(Color.BLACK);
		}
		return convertView;
	}
	/**
	 * Does not call notifyDataSetChanged. The highlight changes on the next bind.
	 */
	public void setSelectPosition(int position) {
		selectPosition = position;
	}
	public final class ListItemView {
		public LinearLayout tab_l;
		public TextView tab_name;
	}

	/**
	 * 设置数据
	 */
	public void setData(List<MenuCategory> listCate) {
		// Replaces the list and asks for a rebind. The selected index is kept even if it is past
		// the new list's end.
		this.listItems = listCate;
		/**
		 * AdapterView对象提供一个通过数据集中数据更改相应可视内容的接口
		 */
		notifyDataSetChanged(); // 若数据集改变，则要求它们刷新视图
	}

}
