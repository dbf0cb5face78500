/*
 * String constants shared across the app: broadcast action and status names, plus endpoint URLs,
 * each built by joining one of two base addresses with a path. As interface fields they are all
 * implicitly public, static and final, so they are read through the type name with no instance,
 * and every URL is fixed once the type is initialized.
 */
package com.renmevo.waiter.constant;

/**
 * 常量
 * 
 *
 */
public interface Constant {
	
	
	
	
	/**
	 * Value repeats the constant's own name, as with JSON_MSG and LOCATON_BRODCAST.
	 */
	public static final String SERVER_ERROR_BRODCAST = "SERVER_ERROR_BRODCAST";

	/**
	 * Sent by SocketService as the flag extra after it stores a server payload on the application.
	 */
	String JSON_MSG = "JSON_MSG";
	// 广播action
	public static final String LOCATON_BRODCAST = "LOCATON_BRODCAST";
	
	/**
	 * Unlike the names above, these two values differ from their constant names; SocketService
	 * sends NET_ERROR when heartbeat replies stop and NET_GOOD after the confirm handshake.
	 */
	public static final String NET_ERROR = "LINK_ERROR";
	public static final String NET_GOOD = "LINK_GOOD";

	// 正式服务器的url
	public static final String BASE = "https://api.waiterapp.example/";
	/**
	 * Each endpoint below chooses BASE or BASE2 on its own, so moving an endpoint to the other
	 * server means changing which base it joins.
	 */
	public static final String BASE2 = "https://v2.waiterapp.example/";
	
	
	
	
	/**
	 * Paths are joined with no leading slash, relying on both bases ending in one.
	 */
	public static final String MENU_CATEGORY=BASE + "appapi/foodCate/list";
	
	public static final String GET_MENU_BY_CATEGORY=BASE + "appapi/foods/list";
	
	// 登录请求
	public static final String LOGIN = BASE + "shopapi/shopWaiter/getToken";
	// 获取台桌
	public static final String GET_TABLE = BASE + "appapi/shop/getTableList";
	// 设置台桌状态
	public static final String SET_TABLE_STATUS = BASE + "shopapi/shopWaiter/setTableState";
	// 设置服务状态
	public static final String SET_SERVICES_STATUS = BASE + "shopapi/shopWaiter/setServiceState";

	// 登录成功后获取网址和热线号码
	public static final String GET_WEB_AND_PHONE = BASE + "support/android";
	// 服务员端更新的地址
	public static final String GET_VERSION = BASE + "support/android/waiter";

	
	// 获得订单列表
	public static final String GET_ORDER_LIST = BASE + "shopapi/order/getorders";
	
	// 获得订单详情
	public static final String GET_ORDER_DETAIL_LIST = BASE + "shopapi/order/getOrderDetailByID";
	
	// 获得服务员下单列表
	public static final String GET_WAITER_ORDER_LIST = BASE + "shopapi/waiterorder/getWaiterOrders";
	
	// 获得服务员下单详情
	public static final String GET_WAITER_ORDER_DETAIL_LIST = BASE + "shopapi/waiterorder/getWaiterOrderDetails";	
	
	// 确认服务员下单打印
	public static final String PRINT_ORDER = BASE + "shopapi/waiterorder/confirm";

	// 确认修改订单
	public static final String CONFIRM_MODIFY_ORDER = BASE + "shopapi/waiterorder/update";

	// 删除用户未点单
	public static final String DELETE_UNPAY_ORDER = BASE + "shopapi/order/delOrder";
	
	// 删除服务员未点单
	public static final String DELETE_WAITER_UNPAY_ORDER = BASE2 + "shop/order/del";
	
	
	// 合并用户订单
	public static final String MERGE_USER_ORDER = BASE2 + "shop/ticket";
	
	// 合并服务员订单
	public static final String MERGE_WAITER_ORDER = BASE2 + "shop/ticket/waiter";
	
	// 合并订单后，服务员端打小票
	public static final String MERGE_WAITER_ORDER_PRINT_FRONT = BASE2 + "shop/ticket/waiterorder";
	
	// 获得用户未点单
	public static final String GET_UNSETTLED_ORDERS = BASE + "shopapi/order/getCurrentOrders";	
	
	// 服务员确认取到微信支付的码
	public static final String PAY_BY_WX = BASE2 + "shop/order/wechat-qr-pay";
	
	// 微信订单轮询
	public static final String WX_ORDER_STATE = BASE2 + "shop/order/check";
	
	// 关闭未支付的微信订单
	public static final String CLOSE_WX_ORDER = BASE2 + "wechat/order/close-wechat-pay";
	
	
	//判断称重预约
	public static final String WEIGH_OR_NOT = BASE2+"order/check-weigh";
	
	//关闭预约退预约金
	public static final String BACK_FOOD = BASE2+"shop/order/retreat";
	
	//服务员确认打印订单小票
	public static final String PRINT_WAITER_BACK_ORDER = BASE2+"shop/order/waiter-confirm";
	
	//服务员前台打印订单小票
	public static final String PRINT_FRONT_ORDER = BASE2+"shop/ticket/order";
	
	//服务员已支付打印订单小票
	public static final String PAY_ORDER = BASE2+"shop/order/manual-pay";
	
}
