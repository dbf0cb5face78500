/*
 * Lists the dishes of an order with minus and plus buttons that edit each dish's quantity and
 * subtotal in place. Each press recomputes the order's item count and money total from all rows,
 * writes them into two static text views of ConfirmOrderAty, and redraws the list. Quantities and
 * subtotals are kept as strings on OrderDetail and parsed on every use.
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
import com.renmevo.waiter.activity.ConfirmOrderAty;
import com.renmevo.waiter.bean.OrderDetail;

import java.text.DecimalFormat;
import java.util.List;

public class ConfirmOrderAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater listContainer;
	private List<OrderDetail> listItems;

	private int number;
	private String number_s;
	private String single_price_s;
	private Double single_price;
	private Double total_money2;
	private int total_number2;
	private Double total_price;
	private Double total_money = 0.0;
	/**
	 * Running sums shared by the two total methods; each method adds onto the current value, so
	 * callers zero the field first, as both click handlers do.
	 */
	private int total_number = 0;
	/**
	 * Always two decimals: 3 × 12.5 = 37.5 is shown as "37.50".
	 */
	private DecimalFormat df = new DecimalFormat("#.00");
	private ListItemView listItemView = null;

	public ConfirmOrderAdapter(Context context, List<OrderDetail> listItems) {
		this.context = context;
		listContainer = LayoutInflater.from(context);
		this.listItems = listItems;
	}

	// 计算总数
	public int getTotalNumber() {
		// Every quantity must parse as an int, or parseInt throws.
		for (int i = 0; i < listItems.size(); i++) {
			total_number += Integer.parseInt(listItems.get(i).getQty());
		}
		return total_number;
	}

	// 计算总价格
	public double getTotalMoney() {
		for (int i = 0; i < listItems.size(); i++) {
			// Subtotals are summed as stored, not recomputed from unit prices.
			total_money += Double.parseDouble(listItems.get(i).getSubtotal());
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
		if (convertView == null) {
			listItemView = new ListItemView();
			convertView = listContainer.inflate(R.layout.confirm_order_item, null);
			listItemView.dish_name = (TextView) convertView.findViewById(R.id.dish_name);
			listItemView.dish_amount = (TextView) convertView.findViewById(R.id.dish_amount);
			listItemView.dish_price = (TextView) convertView.findViewById(R.id.dish_price);

			listItemView.btn_less = (Button) convertView.findViewById(R.id.btn_less);
			listItemView.btn_add = (Button) convertView.findViewById(R.id.btn_add);
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}
		// Listeners are re-created on every bind, so a recycled row acts on the item it now shows,
		// not the one it was built for.
		final OrderDetail confirmorderdetail = listItems.get(position);
		listItemView.dish_name.setText(confirmorderdetail.getFood().getFood_name());
		listItemView.dish_amount.setText(confirmorderdetail.getQty());
		listItemView.dish_price.setText(confirmorderdetail.getSubtotal());

		// 减
		listItemView.btn_less.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Example: qty "2" at price "12.5" becomes 1 with subtotal "12.50"; qty "1"
				// becomes 0 and qty "0" becomes -1, and both end as qty "0" with subtotal "0.0".
				confirmorderdetail.setQty(""+(Integer.parseInt(confirmorderdetail.getQty()) - 1));

				number = Integer.parseInt(confirmorderdetail.getQty());
				single_price = Double.parseDouble(confirmorderdetail.getFood().getPrice());
				if (number > 0) {
					confirmorderdetail.setSubtotal("" + df.format((number * single_price)));
				} else if (number == 0) {
					confirmorderdetail.setQty("0");
					confirmorderdetail.setSubtotal("0.0");
				} else {
					confirmorderdetail.setQty("0");
					confirmorderdetail.setSubtotal("0.0");
				}

				total_number = 0;
				total_number2 = getTotalNumber();
				total_money = 0.0;
				total_money2 = getTotalMoney();
				// totalamount and totalprice are static fields of ConfirmOrderAty, so they must be
				// set before any button here is pressed.
				ConfirmOrderAty.totalamount.setText("" + total_number2);
				// A zero total is written as "0.00" directly instead of through df.
				if (total_money2 > 0) {
					ConfirmOrderAty.totalprice.setText("" + df.format(total_money2));
				} else {
					ConfirmOrderAty.totalprice.setText("0.00");
				}
				notifyDataSetChanged();
			}
		});

		// 数据加1
		listItemView.btn_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmorderdetail.setQty("" + (Integer.parseInt(confirmorderdetail.getQty()) + 1));
				single_price = Double.parseDouble(confirmorderdetail.getFood().getPrice());

				number = Integer.parseInt(confirmorderdetail.getQty());
				single_price = Double.parseDouble(confirmorderdetail.getFood().getPrice());
				confirmorderdetail.setSubtotal("" + df.format((number * single_price)));

				// 计算数据
				total_number = 0;
				total_number2 = getTotalNumber();
				total_money = 0.0;
				total_money2 = getTotalMoney();
				ConfirmOrderAty.totalamount.setText("" + total_number2);
				ConfirmOrderAty.totalprice.setText("" + df.format(total_money2));
				notifyDataSetChanged();

			}
		});
		return convertView;
	}

	public final class ListItemView { 
		public TextView dish_name;
		public TextView dish_price;
		public TextView dish_amount;
		public TextView add;
		public Button btn_less;
		public Button btn_add;
		public LinearLayout linearLayout1;
	}

	/**
	 * Replaces the list without resetting the running sums; only the click handlers zero those.
	 */
	public void setData(List<OrderDetail> listItems) {
		this.listItems = listItems;

		notifyDataSetChanged();
	}

}
