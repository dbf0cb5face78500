/*
 * Lists chosen dishes with minus and plus buttons and a per-position selection flag. Quantity and
 * price are strings on FoodByMenu; isNumeric gates each quantity parse, so a quantity that is not
 * all digits counts as zero, and a price that fails to parse counts as zero. Each press changes
 * one quantity through setQty, recomputes the count and money totals over all rows into static
 * views of ConfirmOrderMealAty, and redraws.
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
import com.renmevo.waiter.activity.ConfirmOrderMealAty;
import com.renmevo.waiter.bean.FoodByMenu;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConfirmOrderMealAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater listContainer;
	private List<FoodByMenu> listItems;
	/**
	 * Maps each list index present at construction to a flag toggled by setSelectionPosition; it
	 * is not rebuilt if the list contents change.
	 */
	public Map<Integer, Boolean> selectFood;
	private int total_number = 0;
	private double total_money = 0.0;
	private int total_number2;
	private double total_money2;
	private DecimalFormat df = new DecimalFormat("#.00");
	public ConfirmOrderMealAdapter(Context context, List<FoodByMenu> listItems) {
		this.context = context;
		listContainer = LayoutInflater.from(context);
		this.listItems = listItems;
		selectFood = new HashMap<Integer, Boolean>();
		initMap();
	}

	private void initMap(){
		if(listItems!=null){
			for(int i=0;i<listItems.size();i++){
				selectFood.put(i, false);
			}
		}
	}


	// 计算总数
	public int getTotalNumber() {
		// Adds onto total_number without resetting it, so callers zero the field first, as both
		// click handlers do; a non-numeric quantity adds 0.
		for (int i = 0; i < listItems.size(); i++) {
			FoodByMenu foodByMenu = listItems.get(i);
			int sum = 0;
			if(isNumeric(foodByMenu.getQty())){
				sum = Integer.valueOf(foodByMenu.getQty());
			}
			total_number +=sum;
		}
		return total_number;
	}
	// 计算总价格
	public double getTotalMoney() {
		for (int i = 0; i < listItems.size(); i++) {
			FoodByMenu foodByMenu = listItems.get(i);
			double total_prices=0;
			if(isNumeric(foodByMenu.getQty())){
				double unit_price = 0.00;
				try {
					unit_price = Double.valueOf(foodByMenu.getPrice());
				} catch (Exception e) {
					
				}
				// Example: qty "3" with price "12.5" adds 37.5; qty "3" with price "abc" adds 0,
				// because the failed parse leaves unit_price at 0.
				total_prices = Integer.valueOf(foodByMenu.getQty()).intValue()*unit_price;
			}
			total_money += total_prices;
		}
		return total_money; 
	} 
	@Override
	public int getCount() {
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ListItemView listItemView = null;
		if (convertView == null) {
			listItemView = new ListItemView();
			convertView = listContainer.inflate(R.layout.confirm_order_meal_item, null);
			listItemView.confirm_meal_name = (TextView) convertView.findViewById(R.id.confirm_meal_name);
			listItemView.confirm_meal_price = (TextView) convertView.findViewById(R.id.confirm_meal_price);
			listItemView.confirm_meal_number = (TextView) convertView.findViewById(R.id.confirm_meal_number);
			listItemView.confirm_number = (TextView) convertView.findViewById(R.id.confirm_number);
			listItemView.confirm_meal_less = (Button) convertView.findViewById(R.id.confirm_meal_less);
			listItemView.confirm_meal_add = (Button) convertView.findViewById(R.id.confirm_meal_add);
			listItemView.mPriceChangeLin = (LinearLayout) convertView.findViewById(R.id.confirm_price_change_lin);
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}
		final FoodByMenu foods = listItems.get(position);
		listItemView.confirm_meal_name.setText(foods.getFood_name());

		// The row price is recomputed from quantity and unit price each bind rather than read from
		// a stored subtotal.
		double total_prices=0;
		if(isNumeric(foods.getQty())){
			double unit_price = 0.00;
			try {
				unit_price = Double.valueOf(foods.getPrice());
			} catch (Exception e) {
				
			}
			total_prices = Integer.valueOf(foods.getQty()).intValue()*unit_price;
		}
		// A zero row price is written as "0.00" directly instead of through df.
		if(total_prices==0){
			listItemView.confirm_meal_price.setText("0.00");
		}else{
			listItemView.confirm_meal_price.setText(""+df.format(total_prices));
		}
		
		// The same quantity string is written to both number views.
		listItemView.confirm_number.setText(foods.getQty());
		listItemView.confirm_meal_number.setText(foods.getQty());
		//减
		listItemView.confirm_meal_less.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setQty(foods, "minus");
				// 计算数据
				total_number = 0;
				total_number2 = getTotalNumber();
				total_money = 0.0;
				total_money2 = getTotalMoney();

				// confirm_dish_number and confirm_dish_price are static views of
				// ConfirmOrderMealAty and must be set before a button here is pressed.
				ConfirmOrderMealAty.confirm_dish_number.setText("" + total_number2);
				if (total_money2 > 0) {
					ConfirmOrderMealAty.confirm_dish_price.setText("" + df.format(total_money2));
				} else {
					ConfirmOrderMealAty.confirm_dish_price.setText("0.00");
				}
				notifyDataSetChanged();
			}
		});
		//数据加1
		listItemView.confirm_meal_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setQty(foods, "add");
				// 计算数据
				total_number = 0;
				total_number2 = getTotalNumber();
				total_money = 0.0;
				total_money2 = getTotalMoney();
				ConfirmOrderMealAty.confirm_dish_number.setText("" + total_number2);
				ConfirmOrderMealAty.confirm_dish_price.setText("" + df.format(total_money2));
				notifyDataSetChanged();
			}
		});
		return convertView;
	}

	/**
	 * Results at or below zero become "0": "1" minus gives "0", and "0" minus gives -1, which is
	 * clamped to "0". A non-numeric quantity, or a flag other than "minus" or "add", also yields
	 * "0".
	 */
	public void setQty(FoodByMenu foods ,String flag){
		String myQty = foods.getQty();
		if (isNumeric(myQty)) {
			int myQty_int = 0;
			if("minus".equals(flag)){
				myQty_int = Integer.parseInt(myQty)-1;
			}else if("add".equals(flag)){
				myQty_int = Integer.parseInt(myQty)+1;
			}
			if(myQty_int<=0){
				foods.setQty("0");
			}else{
				foods.setQty(""+myQty_int);
			}
		}else{
			foods.setQty("0");
		}
	}
	/**
	 * Matches only a whole string of one or more ASCII digits, so "", "-1" and "2.5" all fail; the
	 * pattern is compiled on each call.
	 */
	public boolean isNumeric(String str){
		Pattern pattern = Pattern.compile("[0-9]+");
		Matcher isNum = pattern.matcher(str);
		return isNum.matches();
	}
	public final class ListItemView {
		public TextView confirm_meal_name;
		public TextView confirm_meal_price;
		public TextView confirm_meal_number;
		public TextView confirm_number;
		public LinearLayout mPriceChangeLin;
		public Button confirm_meal_less;
		public Button confirm_meal_add;

	}

	/**
	 * position must be a key put by initMap. From false the quantity becomes "0" and the flag
	 * true; from true the quantity becomes "1" and the flag false.
	 */
	public void setSelectionPosition(int position) {
		if (selectFood.get(position)) {
			selectFood.put(position, false);
			listItems.get(position).setQty("1");
		} else {
			listItems.get(position).setQty("0");
			selectFood.put(position, true);
		}
		notifyDataSetChanged();
	}

}
