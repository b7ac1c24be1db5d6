/* Part of the backend stand-in (see Backend.java): costs, prices, social insurance and payment. */
package backend;

import static backend.Backend.data;
import static backend.Backend.fail;
import static backend.Backend.list;
import static backend.Backend.ok;
import static backend.Backend.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.Map;

class CostAndPayCodes {

	/** Rows of one page of the price lists. */
	static final int PAGE_SIZE = 5;

	static void register(final Backend b) {
		// costs: the visits of a patient at a hospital, then one visit's summary, items, sums by kind and prepayments
		b.on("S_06010", r -> list(b.where("cost_visits", "hos_code", str(r, "hos_code"), "identy_id", str(r, "identy_id"))));
		for (String code : new String[]{"S_06014", "S_06024"}) {
			final String type = code.equals("S_06014") ? "1" : "2";
			b.on(code, r -> {
				JsonObject visit = visit(b, r, type);
				if (visit == null) return fail("未找到该就诊记录");
				JsonObject info = visit.deepCopy();
				info.addProperty("total_fee", sum(items(b, r, null, null), "fee"));
				if (type.equals("2")) info.addProperty("prepay_fee", sum(b.where("prepays", "hos_code", str(r, "hos_code"), "treat_no", str(r, "treat_no")), "fee"));
				return data(info);
			});
		}
		for (String code : new String[]{"S_06015", "S_06025"}) {
			final String type = code.equals("S_06015") ? "1" : "2";
			b.on(code, r -> {
				if (visit(b, r, type) == null) return fail("未找到该就诊记录");
				JsonArray items = items(b, r, str(r, "start_date"), str(r, "end_date"));
				JsonObject o = list(items);
				o.addProperty("total_fee", sum(items, "fee").toPlainString());
				return o;
			});
		}
		for (String code : new String[]{"S_06016", "S_06026"}) {
			final String type = code.equals("S_06016") ? "1" : "2";
			b.on(code, r -> {
				if (visit(b, r, type) == null) return fail("未找到该就诊记录");
				return list(byKind(items(b, r, null, null), "fee_type", "fee"));
			});
		}
		b.on("S_06029", r -> {
			if (visit(b, r, "2") == null) return fail("未找到该住院记录");
			return list(b.where("prepays", "hos_code", str(r, "hos_code"), "treat_no", str(r, "treat_no")));
		});

		// the daily list of a patient in hospital: the stay and the items charged that day
		b.on("S_06044", r -> {
			JsonArray stays = b.where("cost_visits", "hos_code", str(r, "hos_code"), "identy_id", str(r, "identy_id"), "treat_type", "2");
			if (stays.size() == 0) return fail("您当前没有住院记录");
			JsonObject stay = stays.get(stays.size() - 1).getAsJsonObject();
			String day = str(r, "start_date");
			JsonObject q = new JsonObject();
			q.addProperty("hos_code", str(r, "hos_code"));
			q.addProperty("treat_no", str(stay, "treat_no"));
			JsonArray rows = new JsonArray();
			for (JsonElement e : items(b, q, day, str(r, "end_date"))) {
				JsonObject item = e.getAsJsonObject().deepCopy();
				item.add("itme_name", item.remove("item_name"));
				rows.add(item);
			}
			JsonObject info = new JsonObject();
			info.addProperty("user_name", str(stay, "user_name"));
			info.addProperty("sex", str(stay, "sex"));
			info.addProperty("bed_no", str(stay, "bed_no"));
			info.addProperty("treat_no", str(stay, "treat_no"));
			info.addProperty("dep_name", str(stay, "dept_name"));
			info.addProperty("inhosptial_date", str(stay, "inhosptial_date"));
			info.addProperty("inhosptial_days", String.valueOf(ChronoUnit.DAYS.between(LocalDate.parse(str(stay, "inhosptial_date")), LocalDate.parse(day)) + 1));
			info.addProperty("total_charge", sum(items(b, q, null, day), "fee").toPlainString());
			info.addProperty("charge_day_fee", sum(rows, "fee").toPlainString());
			JsonObject o = data(info);
			o.add("data_list", rows);
			return o;
		});

		// costs of a patient who has no account: found by hospital, name, sex, birth month and card or inpatient number
		b.on("S_06027", r -> {
			JsonObject p = unregistered(b, r);
			if (p == null) return fail("未查询到该患者的费用信息");
			return list(byKind(b.where("unreg_items", "patient_id", str(p, "patient_id")), "xm_type", "fee"));
		});
		b.on("S_06028", r -> {
			JsonObject p = unregistered(b, r);
			if (p == null) return fail("未查询到该患者的费用信息");
			String from = str(r, "start_date"), to = str(r, "end_date"), name = str(r, "item_name");
			JsonArray out = new JsonArray();
			for (JsonElement e : b.where("unreg_items", "patient_id", str(p, "patient_id"))) {
				String day = str(e.getAsJsonObject(), "jb_time").substring(0, 10);
				if (from != null && day.compareTo(from) < 0 || to != null && day.compareTo(to) > 0) continue;
				if (name != null && !str(e.getAsJsonObject(), "item_name").contains(name)) continue;
				out.add(e);
			}
			return list(out);
		});

		// drug and treatment prices of a hospital, by kind and name, page by page
		b.on("S_07010", r -> page(b.where("drugs", "hos_code", str(r, "hos_code"), "type_code", str(r, "type_code")), "drug_name", r));
		b.on("S_07011", r -> list(b.where("drug_types", "hos_code", str(r, "hos_code"))));
		b.on("S_07014", r -> page(b.where("treat_items", "hos_code", str(r, "hos_code"), "type_code", str(r, "type_code")), "item_name", r));
		b.on("S_07015", r -> list(b.where("treat_types", "hos_code", str(r, "hos_code"))));

		// social insurance of a user in a city: personal data, payments, outpatient and inpatient spending
		b.on("S_10011", r -> {
			JsonArray u = b.where("social_users", "identy_id", str(r, "identy_id"), "city_code", str(r, "city_code"));
			return u.size() == 0 ? fail("未查询到您在该城市的参保信息") : data(u.get(0).getAsJsonObject().get("info"));
		});
		b.on("S_10015", r -> list(b.where("social_payments", "identy_id", str(r, "identy_id"), "city_code", str(r, "city_code"))));
		b.on("S_10016", r -> list(b.where("social_outpatient", "identy_id", str(r, "identy_id"), "city_code", str(r, "city_code"))));
		b.on("S_10017", r -> list(b.where("social_inpatient", "identy_id", str(r, "identy_id"), "city_code", str(r, "city_code"))));

		// payment of an order (the orders table the orders part keeps): the notice, the check, the channel's pay data, the submission
		b.onIfAbsent("S_06039", r -> {
			for (JsonElement e : b.where("pay_notices", "hos_code", str(r, "hos_code"))) {
				String t = str(e.getAsJsonObject(), "bs_type");
				if (t == null || t.equals(str(r, "bs_type"))) return ok(str(e.getAsJsonObject(), "message"));
			}
			return ok("");
		});
		b.on("S_02011", r -> {
			JsonObject order = order(b, r);
			if (order == null) return fail("订单不存在");
			return unpaid(order) ? ok("订单可以支付") : fail("订单" + state(order) + "，不能支付");
		});
		b.on("T_02030", r -> {
			JsonObject order = order(b, r);
			if (order == null) return fail("订单不存在");
			if (!unpaid(order)) return fail("订单" + state(order) + "，不能支付");
			String mode = str(order, "pay_mode");
			// the channel's trade for this order, unpaid until the channel says otherwise
			JsonObject trade = new JsonObject();
			trade.addProperty("order_number", str(order, "order_number"));
			trade.addProperty("pay_mode", mode);
			trade.addProperty("fee", str(order, "pay_fee"));
			trade.addProperty("paid", "0");
			b.db.getAsJsonArray("trades").add(trade);
			JsonObject info = new JsonObject();
			if ("21".equals(mode)) {
				JsonObject wx = new JsonObject();
				wx.addProperty("appId", "wx0123456789abcdef");
				wx.addProperty("partnerId", "1230000109");
				wx.addProperty("prepayId", "wx" + str(order, "order_number") + b.where("trades").size());
				wx.addProperty("nonceStr", Long.toHexString(System.nanoTime()));
				wx.addProperty("timeStamp", String.valueOf(System.currentTimeMillis() / 1000));
				wx.addProperty("packageValue", "Sign=WXPay");
				// The WeChat Pay app SDK checks sign against a signature made with the merchant's
				// key over the other pay fields, and prepayId is issued by WeChat Pay's order API.
				// Here sign is only the upper-case hex hash code of this object's JSON text, and
				// prepayId is built locally from the order number and the trade count.
				wx.addProperty("sign", Integer.toHexString(wx.toString().hashCode()).toUpperCase());
				info.add("pay_infos", wx);
			} else if ("ST".equals(mode)) {
				info.addProperty("pay_info", "out_trade_no=\"" + str(order, "order_number") + "\"&subject=\"" + str(order, "name") + "\"&total_fee=\"" + str(order, "pay_fee") + "\"");
			} else if ("08".equals(mode)) {
				JsonObject tn = new JsonObject();
				tn.addProperty("tn", "TN" + str(order, "order_number") + b.where("trades").size());
				info.add("pay_infos", tn);
			} else {
				return fail("该订单不支持在线支付");
			}
			return data(info);
		});
		b.on("T_02031", r -> {
			JsonObject order = order(b, r);
			if (order == null) return fail("订单不存在");
			if (!unpaid(order)) return fail("订单" + state(order));
			if ("01".equals(str(r, "pay_mode"))) return ok("预约成功，请到医院窗口缴费");
			// paid when the channel has the order's trade paid (or there is nothing to pay)
			if (new BigDecimal(str(order, "pay_fee")).signum() != 0 && b.where("trades", "order_number", str(order, "order_number"), "paid", "1").size() == 0)
				return fail("订单未支付");
			order.addProperty("state", "已支付");
			if (order.has("state_type")) order.addProperty("state_type", "1");
			order.addProperty("pay_mode", str(r, "pay_mode"));
			return ok("支付成功");
		});
		if (!b.db.has("trades")) b.db.add("trades", new JsonArray());
	}

	private static JsonObject order(Backend b, JsonObject r) {
		JsonArray o = b.where("orders", "order_number", str(r, "order_number"), "identy_id", str(r, "identy_id"), "hos_code", str(r, "hos_code"));
		return o.size() == 0 || str(r, "order_number") == null ? null : o.get(0).getAsJsonObject();
	}

	/** An order's state text, or the one its state_type (S_02010's filter) stands for. */
	private static String state(JsonObject order) {
		String[] states = {null, "已支付", "未支付", null, "已退费", "申请退费", null, null, "已完成", "已取消"};
		return order.has("state") ? str(order, "state") : states[Integer.parseInt(str(order, "state_type"))];
	}

	private static boolean unpaid(JsonObject order) {
		return "未支付".equals(state(order));
	}

	private static JsonObject visit(Backend b, JsonObject r, String type) {
		JsonArray v = b.where("cost_visits", "hos_code", str(r, "hos_code"), "identy_id", str(r, "identy_id"), "treat_no", str(r, "treat_no"), "treat_type", type);
		return v.size() == 0 || str(r, "treat_no") == null ? null : v.get(0).getAsJsonObject();
	}

	/** The items charged to a visit, those from..to (yyyy-MM-dd, either may be null) only. */
	private static JsonArray items(Backend b, JsonObject r, String from, String to) {
		JsonArray out = new JsonArray();
		for (JsonElement e : b.where("cost_items", "hos_code", str(r, "hos_code"), "treat_no", str(r, "treat_no"))) {
			String day = str(e.getAsJsonObject(), "charge_date");
			if (from != null && !from.isEmpty() && day.compareTo(from) < 0 || to != null && !to.isEmpty() && day.compareTo(to) > 0) continue;
			out.add(e);
		}
		return out;
	}

	private static BigDecimal sum(JsonArray rows, String field) {
		BigDecimal s = BigDecimal.ZERO;
		for (JsonElement e : rows) s = s.add(new BigDecimal(str(e.getAsJsonObject(), field)));
		return s;
	}

	/** One row {fee_type, fee} for each kind, the fees of that kind summed. */
	private static JsonArray byKind(JsonArray rows, String kindField, String feeField) {
		Map<String, BigDecimal> sums = new LinkedHashMap<>();
		for (JsonElement e : rows) sums.merge(str(e.getAsJsonObject(), kindField), new BigDecimal(str(e.getAsJsonObject(), feeField)), BigDecimal::add);
		JsonArray out = new JsonArray();
		for (Map.Entry<String, BigDecimal> s : sums.entrySet()) {
			JsonObject row = new JsonObject();
			row.addProperty("fee_type", s.getKey());
			row.addProperty("fee", s.getValue().toPlainString());
			out.add(row);
		}
		return out;
	}

	private static JsonObject unregistered(Backend b, JsonObject r) {
		if (str(r, "card_no") == null && str(r, "treat_no") == null) return null;
		JsonArray p = b.where("unreg_patients", "hos_code", str(r, "hos_code"), "user_name", str(r, "user_name"), "sex", str(r, "sex"),
				"birth_day", str(r, "birth_day"), "card_no", str(r, "card_no"), "treat_no", str(r, "treat_no"));
		return p.size() == 0 || str(r, "user_name") == null ? null : p.get(0).getAsJsonObject();
	}

	/** The rows whose name holds search_name, page c_page of them. */
	private static JsonObject page(JsonArray rows, String nameField, JsonObject r) {
		String search = str(r, "search_name");
		JsonArray found = new JsonArray();
		for (JsonElement e : rows)
			if (search == null || str(e.getAsJsonObject(), nameField).contains(search)) found.add(e);
		int page = r.has("c_page") ? r.get("c_page").getAsInt() : 1;
		JsonArray out = new JsonArray();
		for (int i = (page - 1) * PAGE_SIZE; i < Math.min(found.size(), page * PAGE_SIZE); i++) out.add(found.get(i));
		JsonObject o = list(out);
		o.addProperty("c_page", page);
		o.addProperty("total_pages", (found.size() + PAGE_SIZE - 1) / PAGE_SIZE);
		return o;
	}
}
