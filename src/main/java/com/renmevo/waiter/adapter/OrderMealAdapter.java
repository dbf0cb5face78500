/*
 * Lists menu foods, each with minus and plus buttons, and keeps each chosen quantity as a string
 * on the FoodByMenu itself. Foods with a nonzero quantity are kept in selectFood, keyed by food
 * id, and getData returns that map. A click updates the quantity, a running count n and
 * total_price, writes them to OrderMealAty's static views, then calls setFoodNum and
 * notifyDataSetChanged. Each getView ends with getTotalManey, which recounts from selectFood and
 * overwrites the same three views. This means the totals shown after a rebind come from
 * selectFood, not from the running fields. OrderMealAty's static views must exist before any row
 * is bound.
 */
package com.renmevo.waiter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renmevo.waiter.R;
import com.renmevo.waiter.activity.OrderMealAty;
import com.renmevo.waiter.bean.FoodByMenu;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OrderMealAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater listContainer;
	private List<FoodByMenu> listItems;
	/**
	 * Running money total changed only by the button handlers. It is clamped at zero on decrement.
	 */
	private double total_price = 0.00;
	private String number_s,single_price_s,total_price_s;
	/**
	 * "#.00" always gives two decimals but no leading zero: 12.5 becomes "12.50" and 0.5 becomes
	 * ".50".
	 */
	private DecimalFormat df =new DecimalFormat("#.00");
	/**
	 * n is one count of dishes shared by all rows, raised and lowered by the buttons and kept at
	 * zero or above.
	 */
	private int number,n = 0,click_no =0;
	public Map<Integer, Boolean> selected;
	/**
	 * Holds a food exactly when setFoodNum or setSelectedPosition last left it with a quantity
	 * other than "0".
	 */
	public Map<String, FoodByMenu> selectFood;

	public OrderMealAdapter(Context context, List<FoodByMenu> listItems) {
		this.context = context;
		listContainer = LayoutInflater.from(context);
		this.listItems = listItems;
		selectFood = new HashMap<String, FoodByMenu>();
		selected = new HashMap<Integer, Boolean>(); 
	}
	/**
	 * Marks every current position true. setData calls it after the list is replaced.
	 */
	private void initMap(){ 
		if (listItems != null) {
			for(int k = 0 ; k < listItems.size() ; k ++){ 
	           selected.put(k, true);
			} 
		}
	} 

	@Override
	public int getCount() {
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
		ListItemView listItemView = null;
		if (convertView == null) {
			listItemView = new ListItemView();
			// 获取list_item布局文件的视图
			convertView = listContainer.inflate(R.layout.order_meal_item, null);
			/**
			 * 此处要对控件赋值到listItemView,为下面的事件触发监控器做准备
			 */
			// 获取控件对象
			listItemView.meal_name = (TextView) convertView
					.findViewById(R.id.meal_name);
			listItemView.meal_price = (TextView) convertView
					.findViewById(R.id.meal_price);
			listItemView.meal_number = (TextView) convertView
					.findViewById(R.id.meal_number);
			listItemView.meal_less = (Button) convertView
					.findViewById(R.id.meal_less);
			listItemView.meal_add = (Button) convertView
					.findViewById(R.id.meal_add);
			listItemView.calculate = (LinearLayout) convertView.findViewById(R.id.calculate);
			
			// 设置控件集到convertView
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}
		/**
		 * 此处进行数据初始化，变化时进行refresh
		 */

		final FoodByMenu foods = listItems.get(position);
		listItemView.meal_name.setText(foods.getFood_name());
		listItemView.meal_price.setText(foods.getPrice());
		// Looks the food up by id, so the counter area shows for any food already chosen, even on
		// a recycled row.
		FoodByMenu foodinfo = selectFood.get(foods.getId());
		
		//此处对显示数量进行判断
		if (foodinfo != null) {
			listItemView.calculate.setVisibility(View.VISIBLE);
			// Reads the row's own quantity, which must parse as an integer. When it is 0 the
			// number text is left unchanged.
			if(Integer.parseInt(listItems.get(position).getQty())!= 0){
				listItemView.meal_number.setText(foodinfo.getQty());
			}
		}else {
			// INVISIBLE rather than GONE keeps the row height the same whether or not the food is
			// chosen.
			listItemView.calculate.setVisibility(View.INVISIBLE);
		}
		listItemView.meal_less.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The quantity goes down first and is checked after. For example, "2" becomes "1"
				// and takes one dish and one price off. "0" becomes "-1", which the last branch
				// resets to "0" with no change to n or the total.
				foods.setQty(""+ (Integer.parseInt(foods.getQty()) - 1));

				number_s = foods.getQty();
				number = Integer.parseInt(number_s);
				
				if (number > 0) {
					n = n - 1;
					total_price = total_price - Double.parseDouble(foods.getPrice());
							
				} else if (number == 0){
					n = n - 1;
					total_price = total_price -  Double.parseDouble(foods.getPrice());
					
				}else{
					foods.setQty("0");
				}
				// Counts below 10 get a leading space, so 3 shows as " 3" and 12 as "12".
				if (n < 0) {
					n = 0;
				} else if (n < 10) {
					OrderMealAty.dish_number1.setText(" " + n);
				}else{
					OrderMealAty.dish_number1.setText(""+ n);
				}

				 if (total_price < 0) {
					total_price = 0.00;
					OrderMealAty.total_money.setText("0.00");
				} else if (total_price == 0) {
					OrderMealAty.total_money.setText("0.00");
				} else {
					OrderMealAty.total_money.setText(""+ df.format(total_price));
				}
				OrderMealAty.dish_number2.setText(OrderMealAty.dish_number1.getText().toString());	
				// Removes the food from the selection once its quantity reaches "0", before the
				// list rebinds.
				setFoodNum(position, foods);
				notifyDataSetChanged();
			}
		});

		listItemView.meal_add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Adds one to the quantity and the running count, and adds the unit price to the
				// running total.
				foods.setQty(""+ (Integer.parseInt(foods.getQty()) + 1));
				n = n + 1;
				total_price = total_price+ Double.parseDouble(foods.getPrice());
				
				if (n < 0) {
					n = 0;
				} else if (n < 10) {
					OrderMealAty.dish_number1.setText(" " + n);
				}else{
					OrderMealAty.dish_number1.setText("" + n);
				}
				OrderMealAty.dish_number2.setText(OrderMealAty.dish_number1.getText().toString());   //总数量	
				OrderMealAty.total_money.setText(""+ df.format(total_price));
			   
				setFoodNum(position, foods);
				notifyDataSetChanged();			
			}
		});
		// Runs on every bind, so the totals header always matches selectFood after a refresh.
		getTotalManey();
		return convertView;
	}

	public final class ListItemView {
		public TextView meal_name;
		public TextView meal_price;
		public TextView meal_number;
		public Button meal_less;
		public Button meal_add;
		public LinearLayout calculate;
	}
	/**
	 * 设置数据
	 */
	public void setData(List<FoodByMenu> listItems) {
		this.listItems = listItems;
		/**
		 * AdapterView对象提供一个通过数据集中数据更改相应可视内容的接口
		 */
		notifyDataSetChanged(); // 若数据集改变，则要求它们刷新视图
		// Runs after the refresh request, which is posted for later, so the map is filled by the
		// time rows are bound again.
		initMap();
	}
	public Map<String, FoodByMenu> getData() {
		return selectFood;
	}
	/**
	 * 设置点餐数量
	 */
	public void setFoodNum(int position, FoodByMenu foods) {
		// Compares the text with "0", so a quantity such as "00" still counts as chosen.
		if (!foods.getQty().equals("0")) {
			selectFood.put(foods.getId(), foods);
		} else {
			selectFood.remove(foods.getId());
		}
	}
	/**
	 * 判断一个字符串是否为纯数字
	 * @param str
	 * @return
	 */
	public boolean isNumeric(String str) {
		// "[0-9]*" also matches the empty string. "12" and "" return true, while "-1" and "1.5"
		// return false.
		Pattern pattern = Pattern.compile("[0-9]*");
		Matcher isNum = pattern.matcher(str);
		return isNum.matches();
	}

	/**
	 * 更变状态选中位置
	 * 
	 * @param position
	 *            选中位置
	 */
	public void setSelectedPosition(int position) {
		// Toggles: a chosen food is removed, and an unchosen one is added with quantity "1" so
		// setFoodNum's zero test does not drop it.
		FoodByMenu fbm = selectFood.get(listItems.get(position).getId());
		if (fbm != null) {
			selectFood.remove(listItems.get(position).getId());
		} else {
			listItems.get(position).setQty("1");// 选中后将数量设置为1，如果是0就被过滤了。

			selectFood.put(listItems.get(position).getId(), listItems
					.get(position));
		}
		notifyDataSetChanged();
	}
	
	/**
	 * 计算点餐总金额
	 */
	public void getTotalManey(){
		// Sums quantity times price over selectFood. For example, 2 at "10.5" plus 1 at "3" gives
		// 3 dishes and "￥24.00". Each quantity and price must parse as a number.
		double sumMoney = 0;
		int sumNum = 0;
		 Iterator iter = selectFood.entrySet().iterator();
		    while (iter.hasNext()) {
		        Map.Entry<String, FoodByMenu> entry = (Entry<String, FoodByMenu>) iter.next();
		        Object val = entry.getValue();
		        FoodByMenu foodByMenu = (FoodByMenu) val;
		        int num =Integer.valueOf(foodByMenu.getQty());
		        double price = Double.valueOf(foodByMenu.getPrice());
		        sumMoney += num*price;
		        sumNum += num;
		    }
			OrderMealAty.dish_number2.setText("选好了" + "  " + sumNum);
			OrderMealAty.total_money.setText("￥"+df.format(sumMoney));
			OrderMealAty.dish_number1.setText(sumNum+" "+"道菜");
	}
}
