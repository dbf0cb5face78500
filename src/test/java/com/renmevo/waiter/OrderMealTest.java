/*
 * Walks the ordering flow from a tapped table through the menu, the confirm screen and the remark
 * screen to the order details, checking both the screens and what StubServer stores for orders,
 * tables and stock. Helpers find rows by dish name and draw them again through the adapter after
 * each click, so assertions read the adapter's current state. The totals the tests expect fix the
 * prices: 宫保鸡丁 (food 101) 28.00, 鱼香肉丝 (102) 26.00, 拍黄瓜 12.00.
 */
package com.renmevo.waiter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.renmevo.waiter.activity.ConfirmOrderMealAty;
import com.renmevo.waiter.activity.EatingAty;
import com.renmevo.waiter.activity.OrderMealAty;
import com.renmevo.waiter.activity.RemarksRorFoodsAty;
import com.renmevo.waiter.activity.SetTableStatusAty;
import com.renmevo.waiter.activity.WaiterOrderDetailsAty;
import com.renmevo.waiter.tools.SharedTools;

import stub.StubServer;

/** Taking an order: menu, quantities, remarks, submit. */
public class OrderMealTest extends StandIn {

	@Test
	public void twoDishesWithRemarkMakeTheOrderAndOpenItsDetails() {
		// Grid position 0 is A1, an empty table, so the table status screen opens and the order
		// goes to table_id 1.
		Activity sts = emptyTable(0);
		Activity om = menu(sts);
		plus(om, "宫保鸡丁");
		plus(om, "宫保鸡丁");
		plus(om, "鱼香肉丝");
		// Two 宫保鸡丁 and one 鱼香肉丝: 3 units, 2 × 28 + 26 = 82.00.
		assertEquals("选好了  3", text(om, R.id.dish_number2));
		assertEquals("￥82.00", text(om, R.id.total_money));
		click(om, R.id.dish_number2);
		Activity com = next(om, ConfirmOrderMealAty.class);
		assertEquals("82.00", text(com, R.id.confirm_dish_price));
		remark(com, "鱼香肉丝", "少放辣");
		click(com, R.id.submit_order);
		Activity details = next(com, WaiterOrderDetailsAty.class);

		// The details screen gets the order id as an intent extra, which is also the key for the
		// stored order.
		String id = details.getIntent().getStringExtra("waiter_order_id");
		JsonObject o = StubServer.waiterOrder(id);
		assertEquals("1", o.get("table_id").getAsString());
		assertEquals("82.00", o.get("amount").getAsString());
		// Each item reads "food_id qty remark|"; 宫保鸡丁 has no remark, so its part ends in "2.00 |".
		assertEquals("101 2.00 |102 1.00 少放辣|", items(o));
		// Submitting marks the table as in use.
		assertEquals("1", StubServer.table("1").get("is_using").getAsString());
		ListView dishes = (ListView) details.findViewById(R.id.waiter_dishes_list);
		// The adapter can still be null before the reply; two rows, one per dish, while the amount
		// shows 3 units.
		waitFor("the order's dishes", () -> dishes.getAdapter() != null && dishes.getAdapter().getCount() == 2);
		assertEquals("3", text(details, R.id.waiter_amount));
		assertEquals(id, text(details, R.id.order_detail_number));
		assertEquals("A1 82.00", text(details, R.id.waiter_table_number) + " " + text(details, R.id.waiter_order_detail_amount));
		// A successful submit finishes the confirm, menu and table screens.
		waitFor("the ordering screens to close", () -> com.isFinishing() && om.isFinishing() && sts.isFinishing());
	}

	@Test
	public void pinyinSearchNarrowsTheListAcrossCategories() {
		Activity om = menu(emptyTable(0));
		ListView dishes = list(om, R.id.content_list);
		// the search index fills from one reply per category; the box filters what has come
		waitFor("the whole menu in the search index", () -> {
			type(om, R.id.et_search_food, "");
			return dishes.getAdapter().getCount() == 8;
		});
		// "uan" occurs in the pinyin of 拍黄瓜 and of 酸梅汤, which sit in different categories; Chinese
		// text matches the names directly.
		type(om, R.id.et_search_food, "uan");
		assertEquals("[拍黄瓜, 酸梅汤]", names(om));
		type(om, R.id.et_search_food, "鱼");
		assertEquals("[清蒸鲈鱼, 鱼香肉丝]", names(om));
	}

	@Test
	public void soldOutCannotBeChosenAndShortStockIsRefused() {
		Activity om = menu(emptyTable(0));
		coldDishes(om);
		// A sold-out dish shows its label, hides the plus and minus buttons and ignores taps on
		// its row.
		View soldOut = row(om, R.id.content_list, R.id.meal_name, "夫妻肺片");
		assertEquals("已售罄", ((TextView) soldOut.findViewById(R.id.tv_order_shouqing)).getText().toString());
		assertEquals(View.VISIBLE, soldOut.findViewById(R.id.tv_order_shouqing).getVisibility());
		assertEquals(View.GONE, soldOut.findViewById(R.id.calculate).getVisibility());
		assertFalse(soldOut.findViewById(R.id.ll_order_item).isClickable());
		// Three 凉拌木耳 against a stock of 2 are accepted on the menu; the refusal only comes at
		// submit.
		plus(om, "凉拌木耳");
		plus(om, "凉拌木耳");
		plus(om, "凉拌木耳");
		click(om, R.id.dish_number2);
		Activity com = next(om, ConfirmOrderMealAty.class);
		int before = StubServer.waiterOrders().size();
		click(com, R.id.submit_order);
		waitForToast("点餐失败,凉拌木耳库存不足");
		// No order is added and the stock stays at 2.
		assertEquals(before, StubServer.waiterOrders().size());
		assertEquals("2", StubServer.food("202").get("last").getAsString());
		// The confirm screen stays open after the refusal.
		assertFalse(com.isFinishing());
	}

	@Test
	public void remarkComesBackToItsRow() {
		Activity om = menu(emptyTable(0));
		plus(om, "宫保鸡丁");
		plus(om, "鱼香肉丝");
		plus(om, "清蒸鲈鱼");
		click(om, R.id.dish_number2);
		Activity com = next(om, ConfirmOrderMealAty.class);
		// The middle row's name is read from the confirm list rather than assuming it keeps the
		// menu's order.
		String name = ((TextView) row(com, 1).findViewById(R.id.confirm_meal_name)).getText().toString();
		remark(com, name, "不要葱");
		for (int i = 0; i < 3; i++) {
			View remark = row(com, i).findViewById(R.id.tv_remarks_foods);
			// Only row 1 shows its remark, prefixed "备注："; the other rows are hidden and blank.
			assertEquals(i == 1 ? View.VISIBLE : View.GONE, remark.getVisibility());
			assertEquals(i == 1 ? "备注：不要葱" : "", ((TextView) remark).getText().toString());
		}
		row(com, 1).findViewById(R.id.ll_remarks_click).performClick();
		// Reopening the remark screen for that row pre-fills the saved text.
		Activity again = start(RemarksRorFoodsAty.class, shadowOf(com).getNextStartedActivityForResult().intent);
		assertEquals("不要葱", text(again, R.id.et_remarks_for_foods));
	}

	@Test
	public void menuChoiceFollowsTapsPlusMinusCategoriesAndSearch() {
		Activity om = menu(emptyTable(0));
		assertFalse(row(om, R.id.content_list, R.id.meal_name, "宫保鸡丁").findViewById(R.id.meal_less).isEnabled());
		// A tap on the row body chooses one; a second tap drops it again, so the count goes back
		// to 0.
		View r = press(om, "宫保鸡丁", R.id.ll_order_item);
		assertEquals("1", ((TextView) r.findViewById(R.id.meal_number)).getText().toString());
		assertTrue(r.findViewById(R.id.meal_less).isEnabled());
		press(om, "宫保鸡丁", R.id.ll_order_item);
		assertEquals("选好了  0", text(om, R.id.dish_number2));
		plus(om, "鱼香肉丝");
		plus(om, "鱼香肉丝");
		press(om, "鱼香肉丝", R.id.meal_less);
		assertEquals("选好了  1", text(om, R.id.dish_number2));
		// A second minus brings 鱼香肉丝 back to 0, disables minus and zeroes the total.
		r = press(om, "鱼香肉丝", R.id.meal_less);
		assertFalse(r.findViewById(R.id.meal_less).isEnabled());
		assertEquals("￥0.00", text(om, R.id.total_money));
		click(om, R.id.dish_number2);
		waitForToast("您还没有选菜");

		plus(om, "宫保鸡丁");
		plus(om, "宫保鸡丁");
		// Choices survive a category switch and a search: 宫保鸡丁 found by "gongbao" still has 2, and
		// plus makes 3.
		coldDishes(om);
		plus(om, "拍黄瓜");
		assertEquals("选好了  3", text(om, R.id.dish_number2));
		waitFor("the search", () -> {
			type(om, R.id.et_search_food, "gongbao");
			return list(om, R.id.content_list).getAdapter().getCount() == 1;
		});
		assertEquals("3", ((TextView) press(om, "宫保鸡丁", R.id.meal_add).findViewById(R.id.meal_number)).getText().toString());
		// 3 × 28 + 12 = 96.00 over 4 units.
		assertEquals("￥96.00", text(om, R.id.total_money));
		click(om, R.id.dish_number2);
		Activity com = next(om, ConfirmOrderMealAty.class);
		assertEquals("4", text(com, R.id.confirm_dish_number));
		assertEquals("96.00", text(com, R.id.confirm_dish_price));
	}

	@Test
	public void confirmScreenQuantitiesAndOrderRemarkAreWhatIsOrdered() {
		// Grid position 3 is A4, which is submitted as table_id 4.
		Activity om = menu(emptyTable(3));
		plus(om, "宫保鸡丁");
		plus(om, "鱼香肉丝");
		click(om, R.id.dish_number2);
		Activity com = next(om, ConfirmOrderMealAty.class);
		// Plus on the confirm screen raises 宫保鸡丁 to 2: 3 units, 82.00.
		confirmRow(com, "宫保鸡丁", R.id.confirm_meal_add);
		assertEquals("3", text(com, R.id.confirm_dish_number));
		assertEquals("82.00", text(com, R.id.confirm_dish_price));
		confirmRow(com, "鱼香肉丝", R.id.confirm_meal_less);
		// Two minuses take 鱼香肉丝 from 1 to 0: 2 units, 2 × 28 = 56.00; the zero row stays listed
		// but is left out of the items.
		View r = confirmRow(com, "鱼香肉丝", R.id.confirm_meal_less);
		assertEquals("0", ((TextView) r.findViewById(R.id.confirm_number)).getText().toString());
		assertEquals("2", text(com, R.id.confirm_dish_number));
		assertEquals("56.00", text(com, R.id.confirm_dish_price));
		type(com, R.id.et_remarks_forOrder, "尽快上菜");
		click(com, R.id.submit_order);
		Activity details = next(com, WaiterOrderDetailsAty.class);
		JsonObject o = StubServer.waiterOrder(details.getIntent().getStringExtra("waiter_order_id"));
		assertEquals("101 2.00 |", items(o));
		assertEquals("尽快上菜", o.get("remark").getAsString());
		assertEquals("4", o.get("table_id").getAsString());
		assertEquals("56.00", details.getIntent().getStringExtra("waiter_order_amount"));
		// Two 宫保鸡丁 ordered leave food 101 at 97, while 102, zeroed before submit, is expected at
		// 99.
		assertEquals("97", StubServer.food("101").get("last").getAsString());
		assertEquals("99", StubServer.food("102").get("last").getAsString());
	}

	@Test
	public void seatedTableOrdersTheLastStockWhichThenShowsSoldOut() {
		Activity main = login("zhangsan", "123456");
		GridView grid = (GridView) main.findViewById(R.id.main_table_gv);
		waitFor("tables", () -> grid.getAdapter().getCount() == 6);
		// Position 1 is A2, a table in use, so the tap opens EatingAty and the order goes to
		// table_id 2.
		grid.performItemClick(null, 1, 0);
		Activity eating = next(main, EatingAty.class);
		Activity om = menu(eating);
		coldDishes(om);
		plus(om, "凉拌木耳");
		plus(om, "凉拌木耳");
		click(om, R.id.dish_number2);
		Activity com = next(om, ConfirmOrderMealAty.class);
		click(com, R.id.submit_order);
		Activity details = next(com, WaiterOrderDetailsAty.class);
		JsonObject o = StubServer.waiterOrder(details.getIntent().getStringExtra("waiter_order_id"));
		assertEquals("2 202 2.00 |", o.get("table_id").getAsString() + " " + items(o));
		// Ordering two takes food 202 from 2 to 0.
		assertEquals("0", StubServer.food("202").get("last").getAsString());
		waitFor("the table screen to close", () -> eating.isFinishing() && om.isFinishing());

		// The menu is reopened with the same intent; the fresh load now shows 凉拌木耳 as sold out.
		Activity again = start(OrderMealAty.class, om.getIntent());
		waitFor("the first category", () -> list(again, R.id.content_list).getAdapter().getCount() == 3);
		coldDishes(again);
		View r = row(again, R.id.content_list, R.id.meal_name, "凉拌木耳");
		assertEquals(View.VISIBLE, r.findViewById(R.id.tv_order_shouqing).getVisibility());
	}

	@Test
	public void refusedSubmitsTellWhyAndLeaveNoOrder() {
		Activity om = menu(emptyTable(0));
		plus(om, "宫保鸡丁");
		click(om, R.id.dish_number2);
		Activity com = next(om, ConfirmOrderMealAty.class);
		// Removing the only dish leaves 0.00; the submit is still sent and refused with "没有菜品".
		confirmRow(com, "宫保鸡丁", R.id.confirm_meal_less);
		assertEquals("0.00", text(com, R.id.confirm_dish_price));
		int before = StubServer.waiterOrders().size();
		click(com, R.id.submit_order);
		waitForToast("点餐失败,没有菜品");
		com.onBackPressed();
		click(om, R.id.dish_number2);
		Activity again = next(om, ConfirmOrderMealAty.class);
		// A wrong saved token makes the next submit be refused.
		SharedTools.saveToken("stale", again);
		click(again, R.id.submit_order);
		waitForToast("点餐失败,token 无效");
		// Neither refusal leaves an order, frees up stock or marks table 1 as in use.
		assertEquals(before, StubServer.waiterOrders().size());
		assertEquals("0", StubServer.table("1").get("is_using").getAsString());
		assertEquals("99", StubServer.food("101").get("last").getAsString());
	}

	// ---------------------------------------------------------------- helpers

	private static void coldDishes(Activity om) {
		// Tab position 1 is the cold dishes category, whose three names the wait checks.
		list(om, R.id.tab_list).performItemClick(null, 1, 0);
		waitFor("the cold dishes", () -> "[凉拌木耳, 夫妻肺片, 拍黄瓜]".equals(names(om)));
	}

	/** Clicks a view of the confirm screen's row and returns the row drawn again. */
	private static View confirmRow(Activity com, String name, int id) {
		row(com, R.id.confirm_meal_list, R.id.confirm_meal_name, name).findViewById(id).performClick();
		// Drawn again so the result reflects the adapter after the click.
		return row(com, R.id.confirm_meal_list, R.id.confirm_meal_name, name);
	}

	private static View row(Activity com, int position) {
		ListView list = list(com, R.id.confirm_meal_list);
		// A fresh view for the confirm row at that list position.
		return list.getAdapter().getView(position, null, list);
	}

	/** The names the menu's list shows, sorted. */
	private static String names(Activity om) {
		ListView list = list(om, R.id.content_list);
		// A TreeSet sorts the names and drops duplicates; its toString gives "[a, b]".
		java.util.TreeSet<String> names = new java.util.TreeSet<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.meal_name)).getText().toString());
		}
		return names.toString();
	}

	/** Logs in and taps the main screen's table at {@code index} (an empty one). */
	private static Activity emptyTable(int index) {
		Activity main = login("zhangsan", "123456");
		GridView grid = (GridView) main.findViewById(R.id.main_table_gv);
		waitFor("tables", () -> grid.getAdapter().getCount() == 6);
		grid.performItemClick(null, index, 0);
		return next(main, SetTableStatusAty.class);
	}

	/** The menu opened from the table screen, with the first category shown. */
	private static Activity menu(Activity sts) {
		click(sts, R.id.order_meal);
		Activity om = next(sts, OrderMealAty.class);
		// The first category has 3 dishes; waiting for them means the menu's first reply has
		// arrived.
		waitFor("the first category", () -> list(om, R.id.content_list).getAdapter().getCount() == 3);
		return om;
	}

	private static ListView list(Activity aty, int id) {
		return (ListView) aty.findViewById(id);
	}

	/** The row of the dish named, as its list's adapter draws it now. */
	private static View row(Activity aty, int listId, int nameId, String name) {
		ListView list = list(aty, listId);
		// The first row whose name view matches wins; no match fails the test.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			TextView t = (TextView) v.findViewById(nameId);
			if (t != null && name.equals(t.getText().toString())) {
				return v;
			}
		}
		throw new AssertionError("no row " + name);
	}

	private static void plus(Activity om, String name) {
		press(om, name, R.id.meal_add);
	}

	/** Clicks a view of the menu row, then draws the list again as the app would. */
	private static View press(Activity om, String name, int id) {
		// Clicks a freshly drawn row, then draws it again, because the clicked view need not be
		// the one the adapter would show now.
		row(om, R.id.content_list, R.id.meal_name, name).findViewById(id).performClick();
		return row(om, R.id.content_list, R.id.meal_name, name);
	}

	private static String text(Activity aty, int id) {
		return ((TextView) aty.findViewById(id)).getText().toString();
	}

	/** Types a remark for the row through RemarksRorFoodsAty and hands the result back. */
	private static void remark(Activity com, String name, String text) {
		row(com, R.id.confirm_meal_list, R.id.confirm_meal_name, name).findViewById(R.id.ll_remarks_click).performClick();
		// Robolectric records the start for a result instead of opening the screen, so the test
		// starts RemarksRorFoodsAty from that intent.
		Intent asked = shadowOf(com).getNextStartedActivityForResult().intent;
		Activity rem = start(RemarksRorFoodsAty.class, asked);
		type(rem, R.id.et_remarks_for_foods, text);
		click(rem, R.id.submit_remarks);
		assertTrue(rem.isFinishing());
		ShadowActivity s = shadowOf(rem);
		// Hands the remark screen's result code and intent back to the confirm screen as its
		// activity result.
		shadowOf(com).receiveResult(asked, s.getResultCode(), s.getResultIntent());
	}

	private static String items(JsonObject o) {
		StringBuilder b = new StringBuilder();
		// qty is read as a string such as "2.00"; an empty remark still adds its trailing space.
		o.getAsJsonArray("items").forEach(e -> b.append(e.getAsJsonObject().get("food_id").getAsString()).append(' ')
				.append(e.getAsJsonObject().get("qty").getAsString()).append(' ')
				.append(e.getAsJsonObject().get("remark").getAsString()).append('|'));
		return b.toString();
	}
}
