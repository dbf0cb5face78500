// A stand-in for the shop's backend that the waiter app talks to, written from the app's own calls.
// It keeps a shop, its waiters,
// tables, menu, guest orders, waiter orders, service calls and WeChat payments in memory (seeded
// from stubs/data.json) and every endpoint reads and changes that state. HTTPS on 127.0.0.1:443 for
// every host and the push socket on 127.0.0.1:9501 live in StubNet. What comes from outside the
// app (guest calls and orders, the payment service) comes in on admin paths under /stub/.
package stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.function.Function;
import java.util.function.Supplier;

public final class StubServer {
	public static final Object LOCK = new Object();
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final String[] CALL_KEYS = {"id", "uid", "shop_id", "table_id", "table_no", "service_type",
			"service_name", "message", "state", "waiter", "waiter_id", "proessed_time", "created", "username",
			"nickname", "truename"};

	private static JsonObject shop;
	private static JsonArray waiters;
	private static JsonArray tables;
	private static JsonArray categories;
	private static JsonArray foods;
	private static JsonArray orders;
	private static JsonArray waiterOrders;
	private static JsonArray calls;
	/** token → waiter id; shared by every class loader's copy of this class, like the ports. */
	@SuppressWarnings("unchecked")
	private static final Map<String, String> TOKENS = (Map<String, String>) System.getProperties()
			.computeIfAbsent("stub.tokens", k -> new ConcurrentHashMap<String, String>());
	private static final Map<String, JsonObject> WX = new LinkedHashMap<>();
	private static int nextOrder;
	private static int nextWaiterOrder;
	private static int nextCall;
	private static int nextPay;

	private StubServer() {
	}

	/** A failed call: the body to answer. */
	@SuppressWarnings("serial")
	private static final class Fail extends RuntimeException {
		final JsonObject body;

		Fail(JsonObject body) {
			super(null, null, false, false);
			this.body = body;
		}
	}

	// ---------------------------------------------------------------- lifecycle and test accessors

	/**
	 * Seeds this class loader's state (once) and binds the ports (once per JVM, guarded by the
	 * System property stub.started). Requests go to the class loader that called start or reset last.
	 */
	public static void start() {
		locked(() -> null);
		activate();
		if (System.getProperties().putIfAbsent("stub.started", "true") == null) {
			try {
				StubNet.bind();
			} catch (Exception e) {
				System.getProperties().remove("stub.started");
				throw new IllegalStateException("stub server could not start", e);
			}
		}
	}

	/** Re-seeds from the data file, dropping WeChat payments and calls; the servers stay up. */
	public static void reset() {
		synchronized (LOCK) {
			seed();
		}
		activate();
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("stub server: https on 127.0.0.1:443, push socket on 127.0.0.1:9501");
		new CountDownLatch(1).await();
	}

	private static void activate() {
		Function<String[], String> dispatch = StubServer::dispatch;
		System.getProperties().put(StubNet.DISPATCH, dispatch);
	}

	public static JsonObject table(String tableId) {
		return locked(() -> find(tables, tableId));
	}

	public static JsonObject order(String id) {
		return locked(() -> find(orders, id));
	}

	public static JsonObject waiterOrder(String id) {
		return locked(() -> find(waiterOrders, id));
	}

	public static JsonObject call(String id) {
		return locked(() -> find(calls, id));
	}

	public static JsonObject food(String id) {
		return locked(() -> find(foods, id));
	}

	/** All guest orders, merged-away ones included (their "merged" is "1"). */
	public static List<JsonObject> orders() {
		return locked(() -> objects(orders));
	}

	public static List<JsonObject> waiterOrders() {
		return locked(() -> objects(waiterOrders));
	}

	/** Live push connections that have sent their "connected" message. */
	public static int connectedWaiters() {
		Object n = sock("count");
		return n instanceof Integer ? (Integer) n : 0;
	}

	/** Logs a waiter in as the app does and gives the new token (null on a bad name or password). */
	public static String login(String username, String password) {
		return locked(() -> {
			Map<String, String> p = new HashMap<>();
			p.put("username", username);
			p.put("password", password);
			try {
				return str(login(p), "token");
			} catch (Fail f) {
				return null;
			}
		});
	}

	private static <T> T locked(Supplier<T> s) {
		synchronized (LOCK) {
			if (shop == null) {
				seed();
			}
			return s.get();
		}
	}

	private static List<JsonObject> objects(JsonArray a) {
		List<JsonObject> out = new ArrayList<>();
		a.forEach(e -> out.add(e.getAsJsonObject()));
		return out;
	}

	/** The push socket's entry (registered by StubNet as a java.* Function so any class loader can call it). */
	@SuppressWarnings("unchecked")
	private static Object sock(String... args) {
		Object f = System.getProperties().get(StubNet.SOCK);
		return f instanceof Function ? ((Function<String[], Object>) f).apply(args) : null;
	}

	// ---------------------------------------------------------------- seeding

	private static void seed() {
		JsonObject d;
		try {
			String path = System.getProperty("stub.data", "stubs/data.json");
			d = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (Exception e) {
			throw new IllegalStateException("stub data not readable", e);
		}
		shop = d.getAsJsonObject("shop");
		waiters = d.getAsJsonArray("waiters");
		tables = d.getAsJsonArray("tables");
		categories = d.getAsJsonArray("categories");
		foods = d.getAsJsonArray("foods");
		orders = d.has("orders") ? d.getAsJsonArray("orders") : new JsonArray();
		waiterOrders = d.has("waiter_orders") ? d.getAsJsonArray("waiter_orders") : new JsonArray();
		calls = new JsonArray();
		WX.clear();
		long now = now();
		nextOrder = 1001;
		for (JsonElement e : orders) {
			normalize(e.getAsJsonObject(), false, now);
			nextOrder = Math.max(nextOrder, Integer.parseInt(str(e.getAsJsonObject(), "id")) + 1);
		}
		nextWaiterOrder = 5001;
		for (JsonElement e : waiterOrders) {
			normalize(e.getAsJsonObject(), true, now);
			nextWaiterOrder = Math.max(nextWaiterOrder, Integer.parseInt(str(e.getAsJsonObject(), "id")) + 1);
		}
		nextCall = 1;
		nextPay = 1;
	}

	/** Fills what an order may leave out: created from "ago", pay_time from "pay_after", item values from the menu. */
	private static void normalize(JsonObject o, boolean waiterKind, long now) {
		if (o.has("ago")) {
			o.addProperty("created", String.valueOf(now - o.remove("ago").getAsLong()));
		}
		long created = Long.parseLong(str(o, "created"));
		long after = o.has("pay_after") ? o.remove("pay_after").getAsLong() : 600;
		JsonObject table = find(tables, str(o, "table_id"));
		def(o, "shop_id", str(shop, "id"), "table_no", str(table, "table_no"), "pay_state", "0", "pay_by", "");
		def(o, "pay_time", paid(o) ? String.valueOf(Math.min(now, created + after)) : "0", "rebate", "1.00",
				"minus", "0.00", "floor", "0", "remark", "", "confirmed", "0", "confirmed_by", "0", "ticket", "0",
				"ticket_by", "0", "updated", str(o, "created"), "merged", "0", "merged_into", "");
		def(o, "printed", "1".equals(str(o, "confirmed")) || "1".equals(str(o, "ticket")) ? "1" : "0");
		if (waiterKind) {
			def(o, "opname", str(find(waiters, str(o, "waiter_id")), "name"));
		} else {
			def(o, "uid", "0", "nickname", "", "truename", "", "username", "", "rebate_by", "0", "state", "1",
					"wechat_uid", "", "is_appraised", "0", "finished", paid(o) ? "1" : "0", "vid", "0",
					"order_sn", "SN" + str(o, "created") + str(o, "id"));
		}
		if (!o.has("items")) {
			o.add("items", new JsonArray());
		}
		for (JsonElement e : o.getAsJsonArray("items")) {
			JsonObject it = e.getAsJsonObject();
			JsonObject f = find(foods, str(it, "food_id"));
			def(it, "food_name", str(f, "food_name"), "price", str(f, "price"), "unit", str(f, "unit"),
					"weigh", f == null ? "0" : str(f, "weigh"), "weighed", "0", "remark", "", "retreat", "0.00");
			def(it, "subtotal", f2(num(str(it, "qty")) * num(str(it, "price"))));
		}
		def(o, "cost", f2(itemTotal(o)));
		def(o, "amount", str(o, "cost"));
	}

	private static void def(JsonObject o, String... kv) {
		for (int i = 0; i < kv.length; i += 2) {
			if (!o.has(kv[i]) || o.get(kv[i]).isJsonNull()) {
				o.addProperty(kv[i], kv[i + 1]);
			}
		}
	}

	// ---------------------------------------------------------------- request plumbing

	/** {method, raw path, raw query, body} to the JSON text answered (ASCII only). */
	private static String dispatch(String[] req) {
		String path = req[1].replaceAll("^/+|/+$", "");
		Map<String, String> p = new HashMap<>();
		form(req[2], p);
		if (!"GET".equalsIgnoreCase(req[0])) {
			form(req[3], p);
		}
		JsonObject out;
		try {
			out = locked(() -> route(path, p));
		} catch (Fail f) {
			out = f.body;
		} catch (RuntimeException e) {
			out = failBody(500, "服务器错误: " + e);
		}
		return ascii(GSON.toJson(out));
	}

	private static void form(String s, Map<String, String> into) {
		for (String part : s == null ? new String[0] : s.split("&")) {
			int eq = part.indexOf('=');
			if (!part.isEmpty()) {
				into.put(decode(eq < 0 ? part : part.substring(0, eq), true), eq < 0 ? "" : decode(part.substring(eq + 1), true));
			}
		}
	}

	private static String decode(String s, boolean plusIsSpace) {
		try {
			return URLDecoder.decode(plusIsSpace ? s : s.replace("+", "%2B"), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	/** Key/value pairs from the path segments after the prefix (addOrder, update). */
	private static Map<String, String> segments(String rest) {
		Map<String, String> m = new HashMap<>();
		String[] seg = rest.split("/");
		for (int i = 0; i + 1 < seg.length; i += 2) {
			m.put(decode(seg[i], false), decode(seg[i + 1], false));
		}
		return m;
	}

	/** JSON text with every non-ASCII char as a \\uXXXX escape. */
	static String ascii(String s) {
		StringBuilder b = new StringBuilder(s.length() + 16);
		for (char c : s.toCharArray()) {
			b.append(c < 0x7f ? String.valueOf(c) : String.format("\\u%04x", (int) c));
		}
		return b.toString();
	}

	/** Every path the app calls and the admin paths, by exact path. */
	private static final Map<String, Function<Map<String, String>, JsonObject>> ROUTES = new HashMap<>();

	static {
		Map<String, Function<Map<String, String>, JsonObject>> r = ROUTES;
		r.put("shopapi/shopWaiter/getToken", StubServer::login);
		r.put("appapi/foodCate/list", p -> ok("categories", checkShop(p, categories).deepCopy()));
		r.put("appapi/foods/list", StubServer::foods);
		r.put("appapi/shop/getTableList", StubServer::tableList);
		r.put("shopapi/shopWaiter/setTableState", StubServer::setTableState);
		r.put("shopapi/shopWaiter/setServiceState", StubServer::setServiceState);
		r.put("shopapi/order/getorders", p -> list(false, p));
		r.put("shopapi/waiterorder/getWaiterOrders", p -> list(true, p));
		r.put("shopapi/order/getCurrentOrders", StubServer::currentOrders);
		r.put("shopapi/order/getOrderDetailByID", p -> guestDetail(order(false, auth(p, "order_id"))));
		r.put("shopapi/waiterorder/getWaiterOrderDetails", p -> waiterDetail(order(true, auth(p, "id"))));
		r.put("shopapi/waiterorder/confirm", p -> print(false, true, p));
		r.put("shop/ticket/order", p -> print(false, false, p));
		r.put("shop/order/waiter-confirm", p -> print(true, true, p));
		r.put("shop/ticket/waiterorder", p -> print(true, false, p));
		r.put("shopapi/order/delOrder", p -> delete(false, p));
		r.put("shop/order/del", p -> delete(true, p));
		r.put("shop/ticket", p -> merge(false, p));
		r.put("shop/ticket/waiter", p -> merge(true, p));
		r.put("order/check-weigh", StubServer::checkWeigh);
		r.put("shop/order/retreat", StubServer::retreat);
		r.put("shop/order/manual-pay", StubServer::manualPay);
		r.put("shop/order/wechat-qr-pay", StubServer::wxOpen);
		r.put("shop/order/check", StubServer::wxCheck);
		r.put("wechat/order/close-wechat-pay", StubServer::wxClose);
		r.put("stub/call", StubServer::adminCall);
		r.put("stub/order", StubServer::adminOrder);
		r.put("stub/wechat-paid", StubServer::adminWxPaid);
	}

	private static JsonObject route(String path, Map<String, String> p) {
		if (ROUTES.containsKey(path)) {
			return ROUTES.get(path).apply(p);
		}
		if (path.startsWith("shopapi/waiterorder/update/")) {
			return update(segments(path.substring("shopapi/waiterorder/update/".length())), p);
		}
		if (path.startsWith("shopapi/waiterorder/addOrder/")) {
			return addOrder(segments(path.substring("shopapi/waiterorder/addOrder/".length())), p);
		}
		throw fail(404, "没有这个接口: " + path);
	}

	// ---------------------------------------------------------------- login, menu, tables, calls

	private static JsonObject login(Map<String, String> p) {
		JsonObject w = null;
		for (JsonElement e : waiters) {
			if (str(e.getAsJsonObject(), "username").equals(p.get("username"))) {
				w = e.getAsJsonObject();
			}
		}
		require(w != null && str(w, "password").equals(p.get("password")), 403, "用户名或密码错误");
		String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder token = new StringBuilder();
		for (int i = 0; i < 32; i++) {
			token.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
		}
		TOKENS.put(token.toString(), str(w, "id"));
		return ok("token", token.toString(), "waiter_id", str(w, "id"), "shop_id", str(w, "shop_id"),
				"shop_name", str(shop, "name"), "name", str(w, "name"), "truename", str(w, "truename"),
				"username", str(w, "username"));
	}

	/** The value, when the request names this shop. */
	private static <T> T checkShop(Map<String, String> p, T value) {
		require(str(shop, "id").equals(p.get("shop_id")), 404, "店铺不存在");
		return value;
	}

	/** One category's dishes, all on page 0. */
	private static JsonObject foods(Map<String, String> p) {
		checkShop(p, null);
		String cate = p.get("cate_id");
		require(find(categories, cate) != null, 404, "分类不存在");
		JsonArray list = new JsonArray();
		for (JsonElement e : foods) {
			if (cate.equals(str(e.getAsJsonObject(), "cate_id")) && num(param(p, "page", "0")) <= 0) {
				list.add(e.deepCopy());
			}
		}
		return ok("foods", list);
	}

	private static JsonObject tableList(Map<String, String> p) {
		checkShop(p, null);
		String filter = param(p, "is_using", null);
		JsonArray list = new JsonArray();
		for (JsonElement e : tables) {
			JsonObject t = e.getAsJsonObject();
			if (filter == null || filter.equals(str(t, "is_using"))) {
				list.add(put(t.deepCopy(), "table_id", str(t, "id")));
			}
		}
		return ok("tables", list);
	}

	private static JsonObject setTableState(Map<String, String> p) {
		String me = auth(p);
		JsonObject t = must(find(tables, p.get("table_id")), "餐桌不存在");
		String state = p.get("state");
		if ("1".equals(state)) {
			String w = p.get("waiter");
			put(t, "is_using", "1", "waiter_id", find(waiters, w) != null ? w : me, "seated_time", now());
		} else if ("0".equals(state)) {
			for (JsonArray a : new JsonArray[] {orders, waiterOrders}) {
				for (JsonElement e : a) {
					JsonObject o = e.getAsJsonObject();
					require(!str(t, "id").equals(str(o, "table_id")) || paid(o) || merged(o), 403, "有未结算订单");
				}
			}
			put(t, "is_using", "0", "waiter_id", "0", "seated_time", "0");
		} else {
			throw fail(400, "state 错误");
		}
		return ok("table_id", str(t, "id"), "is_using", str(t, "is_using"));
	}

	private static JsonObject setServiceState(Map<String, String> p) {
		String me = auth(p);
		JsonObject c = must(find(calls, p.get("service_id")), "服务不存在");
		require("1".equals(param(p, "state", "1")) && "0".equals(str(c, "state")), 400, "服务已处理");
		put(c, "state", "1", "waiter", str(find(waiters, me), "name"), "waiter_id", me, "proessed_time", now());
		return ok("id", str(c, "id"));
	}

	// ---------------------------------------------------------------- lists and details

	private static JsonObject list(boolean waiterKind, Map<String, String> p) {
		auth(p);
		List<JsonObject> all = newestFirst(waiterKind ? waiterOrders : orders);
		int size = (int) num(param(p, "pagesize", "0"));
		int page = Math.max(0, (int) num(param(p, "currentpage", "0")));
		List<JsonObject> slice = all;
		int pages = all.isEmpty() ? 0 : 1;
		if (size > 0) {
			pages = (all.size() + size - 1) / size;
			slice = page * size >= all.size() ? new ArrayList<>() : all.subList(page * size, Math.min(all.size(), page * size + size));
		}
		JsonArray items = new JsonArray();
		for (JsonObject o : slice) {
			if (waiterKind) {
				JsonObject w = find(waiters, str(o, "waiter_id"));
				JsonObject who = put(new JsonObject(), "truename", str(w, "truename"), "name", w == null ? str(o, "opname") : str(w, "name"));
				items.add(put(new JsonObject(), "table_no", str(o, "table_no"), "order", flat(o), "waiter", who));
			} else {
				items.add(copy(put(new JsonObject(), "order", flat(o)), o, "truename", "username", "nickname", "uid"));
			}
		}
		return ok("pages", pages, "total", all.size(), "items", items);
	}

	/** Listed orders (merged-away ones left out), newest first. */
	private static List<JsonObject> newestFirst(JsonArray a) {
		List<JsonObject> all = new ArrayList<>();
		for (JsonElement e : a) {
			if (!merged(e.getAsJsonObject())) {
				all.add(e.getAsJsonObject());
			}
		}
		all.sort((x, y) -> {
			int c = Long.compare(Long.parseLong(str(y, "created")), Long.parseLong(str(x, "created")));
			return c != 0 ? c : Long.compare(Long.parseLong(str(y, "id")), Long.parseLong(str(x, "id")));
		});
		return all;
	}

	/** The order's plain fields (no items, no other arrays). */
	private static JsonObject flat(JsonObject o) {
		JsonObject f = new JsonObject();
		o.entrySet().stream().filter(e -> e.getValue().isJsonPrimitive()).forEach(e -> f.add(e.getKey(), e.getValue()));
		return f;
	}

	/** A table's orders of the last `time` hours: guest orders in "orders", waiter orders (with opname) in "shop_orders". */
	private static JsonObject currentOrders(Map<String, String> p) {
		auth(p);
		JsonObject t = must(find(tables, p.get("table_id")), "餐桌不存在");
		long since = now() - (long) (num(param(p, "time", "5")) * 3600);
		boolean unpaidOnly = "1".equals(p.get("onlynotpay"));
		String[] keys = {"id", "created", "nickname", "truename", "username", "amount", "cost", "rebate", "pay_by",
				"pay_state", "pay_time", "remark", "confirmed", "confirmed_by", "ticket", "ticket_by", "table_id", "table_no"};
		JsonObject r = ok();
		for (boolean waiterKind : new boolean[] {false, true}) {
			JsonArray out = new JsonArray();
			for (JsonObject o : newestFirst(waiterKind ? waiterOrders : orders)) {
				if (!str(t, "id").equals(str(o, "table_id")) || Long.parseLong(str(o, "created")) < since || (unpaidOnly && paid(o))) {
					continue;
				}
				JsonObject e = copy(new JsonObject(), o, keys);
				if (waiterKind) {
					JsonObject w = find(waiters, str(o, "waiter_id"));
					put(e, "opname", str(o, "opname"), "nickname", "", "truename", str(w, "truename"), "username", str(w, "username"));
				}
				out.add(e);
			}
			r.add(waiterKind ? "shop_orders" : "orders", out);
		}
		return r;
	}

	private static JsonObject guestDetail(JsonObject o) {
		JsonObject r = copy(ok(), o, "id", "created", "amount", "cost", "rebate", "pay_state", "pay_by", "pay_time",
				"remark", "table_id", "table_no", "confirmed", "confirmed_by", "ticket_by");
		put(r, "confirm", str(o, "confirmed_by"), "ticket", str(o, "ticket_by"));
		r.add("user", copy(new JsonObject(), o, "uid", "nickname", "truename", "username"));
		JsonArray items = new JsonArray();
		for (JsonElement e : o.getAsJsonArray("items")) {
			JsonObject it = e.getAsJsonObject();
			JsonObject food = copy(put(new JsonObject(), "id", str(it, "food_id")), it, "food_name", "price", "weigh", "unit");
			items.add(copy(put(new JsonObject(), "food", food), it, "qty", "subtotal", "weighed", "remark", "retreat"));
		}
		r.add("items", items);
		return r;
	}

	private static JsonObject waiterDetail(JsonObject o) {
		JsonObject item = copy(new JsonObject(), o, "table_id", "table_no", "waiter_id", "opname", "remark");
		put(item, "confirm", str(o, "confirmed_by"), "ticket", str(o, "ticket_by"), "detail", o.getAsJsonArray("items").deepCopy());
		return put(copy(ok(), o, "id", "created", "amount", "cost", "rebate", "pay_state", "pay_by", "pay_time", "remark"), "item", item);
	}

	// ---------------------------------------------------------------- creating and editing orders

	private static JsonObject addOrder(Map<String, String> seg, Map<String, String> p) {
		String me;
		try {
			me = auth(seg.containsKey("token") ? seg.get("token") : p.get("token"));
		} catch (Fail f) {
			// the app reads message and food_name from every failure of addOrder
			throw failFood(f.body.get("state").getAsInt(), str(f.body, "message"), "");
		}
		String waiterId = find(waiters, seg.get("waiter")) != null ? seg.get("waiter") : me;
		JsonObject body = orderJson(p);
		String tableId = param(seg, "table_id", "0");
		JsonObject table = "0".equals(tableId) ? null : find(tables, tableId);
		if (table == null && !"0".equals(tableId)) {
			throw failFood(404, "餐桌不存在", "");
		}
		Map<String, Double> wanted = new LinkedHashMap<>();
		for (JsonElement e : body.has("foods") && body.get("foods").isJsonArray() ? body.getAsJsonArray("foods") : new JsonArray()) {
			JsonObject f = e.getAsJsonObject();
			double q = num(str(f, "qty"));
			if (q < 0) {
				throw failFood(400, "数量错误", str(f, "food_id"));
			}
			if (q > 0) {
				wanted.merge(str(f, "food_id"), q, Double::sum);
			}
		}
		JsonArray items = takeStock(wanted, object(body, "remarks"));
		JsonObject o = put(new JsonObject(), "id", String.valueOf(nextWaiterOrder++), "table_id", table == null ? "0" : str(table, "id"),
				"waiter_id", waiterId, "created", now(), "remark", str(body, "remark"), "confirmed", "1",
				"confirmed_by", waiterId, "printed", "1", "items", items);
		normalize(o, true, now());
		waiterOrders.add(o);
		if (table != null && !"1".equals(str(table, "is_using"))) {
			put(table, "is_using", "1", "waiter_id", waiterId, "seated_time", now());
		}
		return ok("id", str(o, "id"), "amount", str(o, "amount"));
	}

	/** Checks the stock of every dish first, then lowers it and builds the order items. */
	private static JsonArray takeStock(Map<String, Double> wanted, JsonObject remarks) {
		if (wanted.isEmpty()) {
			throw failFood(400, "没有菜品", "");
		}
		for (Map.Entry<String, Double> e : wanted.entrySet()) {
			JsonObject f = find(foods, e.getKey());
			if (f == null) {
				throw failFood(404, "菜品不存在", e.getKey());
			}
			double last = num(str(f, "last"));
			if (last <= 0 || last < e.getValue()) {
				throw failFood(400, last <= 0 ? "已售罄" : "库存不足", str(f, "food_name"));
			}
		}
		JsonArray items = new JsonArray();
		for (Map.Entry<String, Double> e : wanted.entrySet()) {
			JsonObject f = find(foods, e.getKey());
			f.addProperty("last", plain(num(str(f, "last")) - e.getValue()));
			JsonObject it = newItem(f);
			items.add(put(it, "qty", qty(e.getValue(), it), "subtotal", f2(e.getValue() * num(str(f, "price"))),
					"remark", str(remarks, e.getKey())));
		}
		return items;
	}

	private static JsonObject newItem(JsonObject f) {
		JsonObject it = copy(put(new JsonObject(), "food_id", str(f, "id")), f, "food_name", "price", "unit", "weigh");
		return put(it, "weighed", "0", "qty", "0.00", "subtotal", "0.00", "remark", "", "retreat", "0.00");
	}

	private static JsonObject orderJson(Map<String, String> p) {
		try {
			return JsonParser.parseString(param(p, "order", "")).getAsJsonObject();
		} catch (RuntimeException e) {
			throw failFood(400, "order 参数错误", "");
		}
	}

	private static JsonObject object(JsonObject o, String key) {
		return o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : new JsonObject();
	}

	/** Replaces the items by the complete list in "updates"; returned dishes stay; moves the table when given. */
	private static JsonObject update(Map<String, String> seg, Map<String, String> p) {
		auth(seg.containsKey("token") ? seg.get("token") : p.get("token"));
		JsonObject o = order(seg.containsKey("customer"), seg.get("id"));
		require(!merged(o), 400, "订单已合并");
		JsonObject body = orderJson(p);
		String tableId = param(seg, "table_id", "0");
		JsonObject table = "0".equals(tableId) ? null : find(tables, tableId);
		require(table != null || "0".equals(tableId), 404, "餐桌不存在");
		JsonObject remarks = object(body, "remarks");
		Map<String, JsonObject> old = new LinkedHashMap<>();
		o.getAsJsonArray("items").forEach(e -> old.putIfAbsent(str(e.getAsJsonObject(), "food_id"), e.getAsJsonObject()));
		Map<String, JsonObject> next = new LinkedHashMap<>();
		Map<String, Double> qtys = new HashMap<>();
		for (JsonElement e : body.has("updates") && body.get("updates").isJsonArray() ? body.getAsJsonArray("updates") : new JsonArray()) {
			JsonObject u = e.getAsJsonObject();
			String id = str(u, "food_id");
			double q = num(str(u, "qty"));
			require(q >= 0 && (next.containsKey(id) || old.containsKey(id) || find(foods, id) != null), 400, "菜品或数量错误");
			JsonObject it = next.computeIfAbsent(id, k -> old.containsKey(k) ? old.get(k).deepCopy() : newItem(find(foods, k)));
			qtys.merge(id, q, Double::sum);
			if ("0".equals(str(u, "weighed")) || "1".equals(str(u, "weighed"))) {
				it.addProperty("weighed", str(u, "weighed"));
			}
		}
		for (Map.Entry<String, JsonObject> e : old.entrySet()) {
			if (!next.containsKey(e.getKey()) && num(str(e.getValue(), "retreat")) > 0) {
				next.put(e.getKey(), e.getValue().deepCopy());
				qtys.put(e.getKey(), 0.0);
			}
		}
		JsonArray items = new JsonArray();
		for (Map.Entry<String, JsonObject> e : next.entrySet()) {
			JsonObject it = e.getValue();
			double q = qtys.get(e.getKey());
			if (q > 0 || "1".equals(str(it, "weigh")) || num(str(it, "retreat")) > 0) {
				items.add(put(it, "qty", qty(q, it), "subtotal", f2(q * num(str(it, "price"))), "remark", str(remarks, e.getKey())));
			}
		}
		o.add("items", items);
		if (body.has("remark")) {
			o.addProperty("remark", str(body, "remark"));
		}
		if (table != null) {
			put(o, "table_id", str(table, "id"), "table_no", str(table, "table_no"));
		}
		recompute(o);
		return ok("id", str(o, "id"), "amount", str(o, "amount"));
	}

	/** cost from the items; amount follows it while unpaid, else the payable under the stored pay terms. */
	private static void recompute(JsonObject o) {
		double cost = itemTotal(o);
		double amount = paid(o) ? payable(cost, num(str(o, "rebate")), num(str(o, "minus")), "1".equals(str(o, "floor"))) : cost;
		put(o, "cost", f2(cost), "amount", f2(amount), "updated", now());
	}

	private static double itemTotal(JsonObject o) {
		BigDecimal sum = BigDecimal.ZERO;
		for (JsonElement e : o.getAsJsonArray("items")) {
			sum = sum.add(new BigDecimal(str(e.getAsJsonObject(), "subtotal")));
		}
		return sum.doubleValue();
	}

	// ---------------------------------------------------------------- print, delete, merge, weigh, retreat

	/** Kitchen print sets confirmed/confirmed_by, front print ticket/ticket_by; each print is logged in "prints". */
	private static JsonObject print(boolean waiterKind, boolean kitchen, Map<String, String> p) {
		String me = auth(p);
		JsonObject o = order(waiterKind, p.get("order_id"));
		put(o, kitchen ? "confirmed" : "ticket", "1", kitchen ? "confirmed_by" : "ticket_by", me, "printed", "1");
		if (!o.has("prints")) {
			o.add("prints", new JsonArray());
		}
		o.getAsJsonArray("prints").add(put(new JsonObject(), "kind", kitchen ? "kitchen" : "front", "by", me, "time", now()));
		return ok("id", str(o, "id"));
	}

	/** Deletes an unpaid order; deleting a merged order gives its sources back. */
	private static JsonObject delete(boolean waiterKind, Map<String, String> p) {
		auth(p);
		JsonObject o = order(waiterKind, p.get("order_id"));
		require(!paid(o) && !merged(o), 403, paid(o) ? "已付款订单不能删除" : "订单已合并");
		JsonArray list = waiterKind ? waiterOrders : orders;
		list.remove(o);
		for (JsonElement e : o.has("merged_from") ? o.getAsJsonArray("merged_from") : new JsonArray()) {
			JsonObject src = find(list, e.getAsString());
			if (src != null) {
				put(src, "merged", "0", "merged_into", "");
			}
		}
		dropPayments(o);
		return ok("id", str(o, "id"));
	}

	private static JsonObject merge(boolean waiterKind, Map<String, String> p) {
		String me = auth(p);
		Set<String> ids = new LinkedHashSet<>();
		for (String id : param(p, "order_ids", "").split("[^0-9A-Za-z]+")) {
			if (!id.isEmpty()) {
				ids.add(id);
			}
		}
		require(!ids.isEmpty(), 400, "没有订单");
		List<JsonObject> src = new ArrayList<>();
		for (String id : ids) {
			JsonObject o = order(waiterKind, id);
			require(!paid(o) && !merged(o), 400, "订单已付款或已合并: " + id);
			src.add(o);
		}
		Map<String, JsonObject> byFood = new LinkedHashMap<>();
		BigDecimal amount = BigDecimal.ZERO;
		BigDecimal cost = BigDecimal.ZERO;
		boolean allConfirmed = true;
		JsonArray from = new JsonArray();
		for (JsonObject o : src) {
			amount = amount.add(new BigDecimal(str(o, "amount")));
			cost = cost.add(new BigDecimal(str(o, "cost")));
			allConfirmed &= "1".equals(str(o, "confirmed"));
			from.add(str(o, "id"));
			for (JsonElement e : o.getAsJsonArray("items")) {
				JsonObject it = e.getAsJsonObject();
				JsonObject sum = byFood.get(str(it, "food_id"));
				if (sum == null) {
					byFood.put(str(it, "food_id"), it.deepCopy());
					continue;
				}
				put(sum, "qty", qty(num(str(sum, "qty")) + num(str(it, "qty")), sum),
						"subtotal", f2(num(str(sum, "subtotal")) + num(str(it, "subtotal"))),
						"retreat", f2(num(str(sum, "retreat")) + num(str(it, "retreat"))),
						"weighed", "0".equals(str(it, "weighed")) ? "0" : str(sum, "weighed"),
						"remark", str(sum, "remark").isEmpty() ? str(it, "remark") : str(sum, "remark"));
			}
		}
		JsonObject first = src.get(0);
		JsonObject m = put(new JsonObject(), "id", String.valueOf(waiterKind ? nextWaiterOrder++ : nextOrder++));
		copy(m, first, waiterKind ? new String[] {"shop_id", "table_id", "table_no", "waiter_id", "opname"}
				: new String[] {"shop_id", "table_id", "table_no", "uid", "nickname", "truename", "username"});
		JsonArray items = new JsonArray();
		byFood.values().forEach(items::add);
		put(m, "created", now(), "amount", f2(amount.doubleValue()), "cost", f2(cost.doubleValue()),
				"confirmed", allConfirmed ? "1" : "0", "confirmed_by", allConfirmed ? str(first, "confirmed_by") : "0",
				"merged_by", me, "merged_from", from, "items", items);
		normalize(m, waiterKind, now());
		(waiterKind ? waiterOrders : orders).add(m);
		for (JsonObject o : src) {
			put(o, "merged", "1", "merged_into", str(m, "id"));
			dropPayments(o);
		}
		JsonObject info = put(new JsonObject(), "id", str(m, "id"), "amount", new BigDecimal(str(m, "amount")),
				"cost", new BigDecimal(str(m, "cost")));
		return ok("orderInfo", info);
	}

	private static JsonObject checkWeigh(Map<String, String> p) {
		JsonObject o = anyOrder(kindOf(p), p.get("order_id"));
		for (JsonElement e : o.getAsJsonArray("items")) {
			require(!"1".equals(str(e.getAsJsonObject(), "weigh")) || !"0".equals(str(e.getAsJsonObject(), "weighed")), 403, "有菜品需要称重");
		}
		return ok("id", str(o, "id"));
	}

	/** qty is the new total returned for the dish, not a delta. */
	private static JsonObject retreat(Map<String, String> p) {
		auth(p);
		JsonObject o = anyOrder(kindOf(p), p.get("order_id"));
		JsonObject it = null;
		for (JsonElement e : o.getAsJsonArray("items")) {
			if (str(e.getAsJsonObject(), "food_id").equals(p.get("food_id"))) {
				it = e.getAsJsonObject();
			}
		}
		require(it != null, 404, "菜品不在订单中");
		double total = num(str(it, "qty")) + num(str(it, "retreat"));
		double back = num(param(p, "qty", "x"));
		require(back >= 0 && back <= total + 1e-9, 400, "退菜数量错误");
		put(it, "retreat", f2(back), "qty", qty(total - back, it), "subtotal", f2((total - back) * num(str(it, "price"))));
		recompute(o);
		return ok("id", str(o, "id"), "amount", str(o, "amount"));
	}

	// ---------------------------------------------------------------- payment

	private static JsonObject manualPay(Map<String, String> p) {
		auth(p);
		JsonObject o = unpaid(kindOf(p), p.get("order_id"));
		double[] terms = terms(p);
		settle(o, payable(num(str(o, "amount")), terms[0], terms[1], terms[2] == 1), terms, "现金");
		return ok("id", str(o, "id"), "amount", str(o, "amount"));
	}

	/** {rebate, minus, floor} from the params; rebate and minus rounded to 2 places. */
	private static double[] terms(Map<String, String> p) {
		double rebate = round2(num(param(p, "rebate", "1")));
		require(rebate > 0 && rebate <= 1, 400, "折扣错误");
		return new double[] {rebate, Math.max(0, round2(num(param(p, "minus", "0")))), "1".equals(p.get("floor")) ? 1 : 0};
	}

	/** round2(amount × rebate) − minus, floored to whole yuan when asked, not below 0. */
	private static double payable(double amount, double rebate, double minus, boolean floor) {
		BigDecimal v = BigDecimal.valueOf(amount).multiply(BigDecimal.valueOf(rebate)).setScale(2, RoundingMode.HALF_UP)
				.subtract(BigDecimal.valueOf(minus));
		return Math.max(0, (floor ? v.setScale(0, RoundingMode.FLOOR) : v).doubleValue());
	}

	private static JsonObject unpaid(String kind, String id) {
		JsonObject o = anyOrder(kind, id);
		require(!paid(o) && !merged(o), 400, paid(o) ? "订单已付款" : "订单已合并");
		return o;
	}

	private static void settle(JsonObject o, double amount, double[] terms, String payBy) {
		put(o, "amount", f2(amount), "rebate", f2(terms[0]), "minus", f2(terms[1]), "floor", terms[2] == 1 ? "1" : "0");
		markPaid(o, isWaiterOrder(o), payBy, String.valueOf(now()));
	}

	/** Pays the order and, for a merged order, its sources. */
	private static void markPaid(JsonObject o, boolean waiterKind, String payBy, String time) {
		put(o, "pay_state", "1", "pay_by", payBy, "pay_time", time, "updated", time);
		if (o.has("finished")) {
			o.addProperty("finished", "1");
		}
		dropPayments(o);
		for (JsonElement e : o.has("merged_from") ? o.getAsJsonArray("merged_from") : new JsonArray()) {
			JsonObject src = find(waiterKind ? waiterOrders : orders, e.getAsString());
			if (src != null && !paid(src)) {
				markPaid(src, waiterKind, payBy, time);
			}
		}
	}

	/** Opens a pending WeChat payment for the payable amount; only /stub/wechat-paid completes it. */
	private static JsonObject wxOpen(Map<String, String> p) {
		authIfSent(p);
		JsonObject o = unpaid(kindOf(p), p.get("order_id"));
		double[] terms = terms(p);
		dropPayments(o);
		String id = String.valueOf(nextPay++);
		JsonObject pay = put(new JsonObject(), "id", id, "order_id", str(o, "id"), "waiter_order", isWaiterOrder(o) ? "1" : "0",
				"amount", f2(payable(num(str(o, "amount")), terms[0], terms[1], terms[2] == 1)), "rebate", f2(terms[0]),
				"minus", f2(terms[1]), "floor", terms[2] == 1 ? "1" : "0", "created", now());
		WX.put(id, pay);
		return ok("code_url", "weixin://wxpay/stub/" + id, "payment_id", id, "order_id", str(o, "id"), "amount", str(pay, "amount"));
	}

	private static JsonObject wxClose(Map<String, String> p) {
		authIfSent(p);
		JsonObject o = anyOrder(kindOf(p), p.get("order_id"));
		return ok("order_id", str(o, "id"), "closed", dropPayments(o));
	}

	private static JsonObject wxCheck(Map<String, String> p) {
		authIfSent(p);
		JsonObject o = anyOrder(kindOf(p), p.get("order_id"));
		return ok("order_id", str(o, "id"), "pay_state", paid(o) ? "1" : "0");
	}

	private static int dropPayments(JsonObject order) {
		int n = 0;
		for (Iterator<JsonObject> it = WX.values().iterator(); it.hasNext();) {
			if (str(it.next(), "order_id").equals(str(order, "id"))) {
				it.remove();
				n++;
			}
		}
		return n;
	}

	// ---------------------------------------------------------------- admin: the world outside the app

	/** A guest's service call: recorded and pushed to the shop's connected waiters. */
	private static JsonObject adminCall(Map<String, String> p) {
		JsonObject t = must(find(tables, p.get("table_id")), "餐桌不存在");
		JsonObject c = new JsonObject();
		String[] values = {String.valueOf(nextCall++), "0", str(t, "shop_id"), str(t, "id"), str(t, "table_no"),
				param(p, "service_type", "1"), param(p, "service_name", "呼叫服务员"), param(p, "message", ""),
				"0", "", "0", "0", String.valueOf(now()), "", "", ""};
		for (int i = 0; i < CALL_KEYS.length; i++) {
			c.addProperty(CALL_KEYS[i], values[i]);
		}
		calls.add(c);
		Object pushed = sock("push", ascii(GSON.toJson(c)), str(c, "shop_id"), str(t, "waiter_id"));
		return ok("id", str(c, "id"), "pushed", pushed instanceof Integer ? (Integer) pushed : 0);
	}

	/** A guest's own order: foods as "id:qty,id:qty". */
	private static JsonObject adminOrder(Map<String, String> p) {
		JsonObject t = must(find(tables, p.get("table_id")), "餐桌不存在");
		Map<String, Double> wanted = new LinkedHashMap<>();
		for (String part : param(p, "foods", "").split(",")) {
			String[] kv = part.trim().split("\\s*:\\s*");
			if (kv.length == 2 && num(kv[1]) > 0) {
				wanted.merge(kv[0], num(kv[1]), Double::sum);
			}
		}
		JsonArray items = takeStock(wanted, new JsonObject());
		JsonObject o = put(new JsonObject(), "id", String.valueOf(nextOrder++), "table_id", str(t, "id"), "uid", "0",
				"nickname", param(p, "nickname", "顾客"), "created", now(), "remark", param(p, "remark", ""), "items", items);
		normalize(o, false, now());
		orders.add(o);
		return ok("id", str(o, "id"), "amount", str(o, "amount"));
	}

	/** The payment service reports the order's pending WeChat payment paid. */
	private static JsonObject adminWxPaid(Map<String, String> p) {
		JsonObject pay = null;
		for (JsonObject w : WX.values()) {
			if (str(w, "order_id").equals(p.get("order_id"))) {
				pay = w;
			}
		}
		require(pay != null, 404, "没有待支付的微信订单");
		JsonObject o = order("1".equals(str(pay, "waiter_order")), str(pay, "order_id"));
		double[] terms = {num(str(pay, "rebate")), num(str(pay, "minus")), num(str(pay, "floor"))};
		settle(o, num(str(pay, "amount")), terms, "微信支付");
		return ok("id", str(o, "id"), "payment_id", str(pay, "id"));
	}

	// ---------------------------------------------------------------- small helpers

	private static String auth(Map<String, String> p) {
		return auth(p.get("token"));
	}

	/** Checks the token and gives the param named. */
	private static String auth(Map<String, String> p, String key) {
		auth(p);
		return p.get(key);
	}

	private static String auth(String token) {
		String w = token == null ? null : TOKENS.get(token);
		require(w != null && find(waiters, w) != null, 401, "token 无效");
		return w;
	}

	private static void authIfSent(Map<String, String> p) {
		if (p.containsKey("token")) {
			auth(p);
		}
	}

	/** "0" guest, "1" waiter, null unknown, from whichever kind param the caller sent. */
	private static String kindOf(Map<String, String> p) {
		for (String k : new String[] {"shopOrder", "shop_order", "waiterorder"}) {
			if ("0".equals(p.get(k)) || "1".equals(p.get(k))) {
				return p.get(k);
			}
		}
		return null;
	}

	private static JsonObject must(JsonObject found, String message) {
		require(found != null, 404, message);
		return found;
	}

	private static void require(boolean ok, int state, String message) {
		if (!ok) {
			throw fail(state, message);
		}
	}

	private static JsonObject order(boolean waiterKind, String id) {
		return must(find(waiterKind ? waiterOrders : orders, id), "订单不存在");
	}

	private static JsonObject anyOrder(String kind, String id) {
		if (kind != null) {
			return order("1".equals(kind), id);
		}
		JsonObject o = find(orders, id);
		return o != null ? o : order(true, id);
	}

	private static boolean isWaiterOrder(JsonObject o) {
		return find(waiterOrders, str(o, "id")) == o;
	}

	private static JsonObject find(JsonArray a, String id) {
		for (JsonElement e : a == null || id == null ? new JsonArray() : a) {
			if (id.equals(str(e.getAsJsonObject(), "id"))) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	private static boolean paid(JsonObject o) {
		return "1".equals(str(o, "pay_state"));
	}

	private static boolean merged(JsonObject o) {
		return "1".equals(str(o, "merged"));
	}

	/** A param, or the default when absent or blank. */
	private static String param(Map<String, String> p, String key, String def) {
		String v = p.get(key);
		return v == null || v.trim().isEmpty() ? def : v;
	}

	/** A member as text: "" when absent or null (also on a null object). */
	private static String str(JsonObject o, String key) {
		JsonElement e = o == null ? null : o.get(key);
		return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	/** Sets members from key/value pairs: JsonElements as they are, Numbers as numbers, anything else as text. */
	private static JsonObject put(JsonObject o, Object... kv) {
		for (int i = 0; i < kv.length; i += 2) {
			Object v = kv[i + 1];
			if (v instanceof JsonElement) {
				o.add((String) kv[i], (JsonElement) v);
			} else if (v instanceof Number && !(v instanceof Long)) {
				o.addProperty((String) kv[i], (Number) v);
			} else {
				o.addProperty((String) kv[i], String.valueOf(v));
			}
		}
		return o;
	}

	private static JsonObject copy(JsonObject to, JsonObject from, String... keys) {
		for (String k : keys) {
			to.addProperty(k, str(from, k));
		}
		return to;
	}

	private static double num(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (RuntimeException e) {
			throw failFood(400, "数字错误: " + s, "");
		}
	}

	private static double round2(double x) {
		return BigDecimal.valueOf(x).setScale(2, RoundingMode.HALF_UP).doubleValue();
	}

	private static String f2(double x) {
		return BigDecimal.valueOf(x).setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	/** Quantity text: always with a ".", three places for a weight that needs them. */
	private static String qty(double q, JsonObject item) {
		BigDecimal v = BigDecimal.valueOf(q).setScale(3, RoundingMode.HALF_UP);
		boolean third = v.remainder(new BigDecimal("0.01")).signum() != 0;
		return "1".equals(str(item, "weigh")) && third ? v.toPlainString() : f2(q);
	}

	/** Stock text: an integer when whole. */
	private static String plain(double x) {
		BigDecimal v = BigDecimal.valueOf(x).setScale(3, RoundingMode.HALF_UP).stripTrailingZeros();
		return v.scale() <= 0 ? v.setScale(0).toPlainString() : v.toPlainString();
	}

	/** Epoch seconds, a Long so that put() stores it as text like every other time. */
	private static Long now() {
		return System.currentTimeMillis() / 1000;
	}

	private static JsonObject ok(Object... kv) {
		return put(put(new JsonObject(), "state", 200), kv);
	}

	private static JsonObject failBody(int state, String message) {
		return put(new JsonObject(), "state", state, "message", message);
	}

	private static Fail fail(int state, String message) {
		return new Fail(failBody(state, message));
	}

	private static Fail failFood(int state, String message, String foodName) {
		return new Fail(put(failBody(state, message), "food_name", foodName));
	}
}
