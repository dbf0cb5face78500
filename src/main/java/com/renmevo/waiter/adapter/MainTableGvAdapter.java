/*
 * Supplies the cells of a table grid, one per TableBaseBean, and recycles cell views through a
 * ViewHolder kept in each view's tag. Each cell's background and icon are picked from the bean's
 * type string, and its label comes from the table number. setData swaps the backing list and asks
 * the grid to redraw.
 */
package com.renmevo.waiter.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmevo.waiter.R;
import com.renmevo.waiter.bean.TableBaseBean;

import java.util.List;

/**
 * 桌列表GridView适配器
 */
public class MainTableGvAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * The list is held by reference, not copied, and must be non-null because getCount reads its
	 * size.
	 */
	private List<TableBaseBean> mList;
	private LayoutInflater inflater;
	
	public MainTableGvAdapter(List<TableBaseBean> mList, Context context) {
		this.mContext = context;
		this.mList = mList;
		this.inflater = LayoutInflater.from(context);
	}
	

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever items are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder vh;
		// A new view is inflated only when the grid has none to recycle; otherwise its holder is
		// read back from the tag.
		if (view == null) {
			vh = new ViewHolder();
			view = inflater.inflate(R.layout.item_main_gv, null);
			vh.mTableBg = (ImageView) view.findViewById(R.id.item_table_bg);
			vh.mTableIcon = (ImageView) view.findViewById(R.id.item_table_icon);
			vh.mTableNo = (TextView) view.findViewById(R.id.item_table_no);
			view.setTag(vh);
		} else {
			vh = (ViewHolder) view.getTag();
		}
		
		TableBaseBean beanInfo = mList.get(position);
		String type = beanInfo.getType();
		Log.d("asker", "获得type类型-----"+type +"***********"+position);
		// -1 means no resource was chosen. An unknown or null type leaves both values at -1, so a
		// recycled cell keeps the images set by its previous item.
		int imgBgId = -1;
		int imgIconId = -1;
		
		if("reserve".equals(type)){//预订
			imgBgId = R.drawable.item_table_reserves_bg;
			imgIconId = R.drawable.item_table_reserves_icon;
		}else if("service".equals(type)){//呼叫
			
			// A calling table reuses the occupied background with the call icon, while an occupied
			// table below reuses the reserved background with its own icon.
			imgBgId = R.drawable.item_table_using_bg;
			imgIconId = R.drawable.item_table_call_icon;
		}else if("using".equals(type)){//占用
			imgBgId = R.drawable.item_table_reserves_bg;
			imgIconId = R.drawable.item_table_using_icon;
		}else if("empty".equals(type)){//空闲
			imgBgId = R.drawable.item_table_empty_bg;
			imgIconId = R.drawable.item_table_empty_icon;
		}
		
		if(imgBgId != -1){
			vh.mTableBg.setBackgroundResource(imgBgId);
		}
		
		if(imgIconId != -1){
			vh.mTableIcon.setImageResource(imgIconId);
		}
		
		vh.mTableNo.setText(beanInfo.getTable_no());//桌号
			
		return view;
	}
	
	public final class ViewHolder {
		ImageView mTableBg, mTableIcon;
		TextView mTableNo;
	}

	/**设置数据并刷新*/
	public void setData(List<TableBaseBean> list) {
		// Replaces the list reference and triggers getCount and getView again for the new data.
		this.mList = list;
		this.notifyDataSetChanged();
	}
}
