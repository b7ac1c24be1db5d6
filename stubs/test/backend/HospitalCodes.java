/* Part of the backend stand-in (see Backend.java): cities, hospitals, departments, messages, outpatient service, satisfaction.
 * Registered last (Codes.java): S_00103 and T_02042, which other parts also serve, pass what is not this part's on to
 * the handler registered before. The pay modes (S_00013) and notices (S_06039) are the payment part's and are served
 * here only when no part does; family requests (S_03020) are the cards part's. */
package backend;

import static backend.Backend.data;
import static backend.Backend.fail;
import static backend.Backend.list;
import static backend.Backend.ok;
import static backend.Backend.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

class HospitalCodes {

	/** Rows of a department page (S_00103). */
	static final int PAGE_SIZE = 2;

	static void register(final Backend b) {
		// cities that have hospitals: S_00003 flat, S_00001 by province
		b.on("S_00003", r -> {
			JsonArray out = new JsonArray();
			for (JsonElement c : b.where("cities"))
				out.add(pick(c.getAsJsonObject(), "city", "city_code"));
			return list(out);
		});
		b.on("S_00001", r -> {
			JsonArray out = new JsonArray();
			JsonObject province = null;
			for (JsonElement e : b.where("cities")) {
				JsonObject c = e.getAsJsonObject();
				if (province == null || !str(c, "province_code").equals(str(province, "provice_code"))) {
					province = new JsonObject();
					province.addProperty("provice", str(c, "province"));
					province.addProperty("provice_code", str(c, "province_code"));
					province.add("city_list", new JsonArray());
					out.add(province);
				}
				province.getAsJsonArray("city_list").add(pick(c, "city", "city_code"));
			}
			return list(out);
		});
		// hospitals of a city
		b.on("S_00100", r -> {
			if (str(r, "cityCode") == null) return fail("请选择城市");
			JsonArray out = new JsonArray();
			for (JsonElement e : b.where("hospitals", "city_code", str(r, "cityCode"))) {
				JsonObject h = pick(e.getAsJsonObject(), "hos_code", "hos_name", "hos_level");
				JsonObject d = first(b.where("hospital_details", "hos_code", str(h, "hos_code")));
				if (d != null) {
					h.addProperty("logo_url", str(d, "logo_url"));
					h.addProperty("desp", str(d, "desp"));
				}
				out.add(h);
			}
			return list(out);
		});
		// a hospital's introduction
		b.on("S_00101", r -> {
			JsonObject d = first(b.where("hospital_details", "hos_code", str(r, "hos_code")));
			if (d == null) return fail("暂无该医院简介");
			JsonObject h = first(b.where("hospitals", "hos_code", str(r, "hos_code")));
			JsonObject out = pick(d, "hos_detail");
			out.addProperty("position", h == null ? null : str(h, "address"));
			return data(out);
		});
		// a hospital's info menu, and one item's content
		b.on("S_00015", r -> {
			JsonArray out = new JsonArray();
			for (JsonElement e : b.where("hospital_items", "hos_code", str(r, "hos_code")))
				out.add(pick(e.getAsJsonObject(), "title", "title_code", "content_url"));
			return list(out);
		});
		b.on("S_00016", r -> {
			JsonObject item = first(b.where("hospital_items", "hos_code", str(r, "hos_code"), "title_code", str(r, "title_code")));
			if (item == null || str(item, "content") == null) return fail("暂无内容");
			return data(pick(item, "content"));
		});
		// a hospital's departments with their details, a page (c_page from 1) at a time; without c_page (the
		// booking part's department lists) the handler registered before answers
		final Function<JsonObject, JsonObject> allDepartments = b.handler("S_00103");
		b.on("S_00103", r -> {
			if (!r.has("c_page") && allDepartments != null) return allDepartments.apply(r);
			if (str(r, "hos_code") == null) return fail("请选择医院");
			JsonArray all = b.where("hospital_departments", "hos_code", str(r, "hos_code"));
			int page = r.has("c_page") ? r.get("c_page").getAsInt() : 1, size = r.has("c_page") ? PAGE_SIZE : Math.max(1, all.size());
			JsonArray out = new JsonArray();
			for (int i = (page - 1) * size; i >= 0 && i < Math.min(all.size(), page * size); i++) {
				JsonObject d = all.get(i).getAsJsonObject().deepCopy();
				d.remove("detail");
				out.add(d);
			}
			JsonObject answer = list(out);
			answer.addProperty("c_page", page);
			answer.addProperty("total_pages", (all.size() + size - 1) / size);
			return answer;
		});
		b.on("S_00109", r -> {
			JsonObject d = first(b.where("hospital_departments", "hos_code", str(r, "hos_code"), "dept_code", str(r, "dept_code")));
			if (d == null || str(d, "detail") == null) return fail("暂无科室详情");
			return data(pick(d, "detail"));
		});
		// the pay modes of a hospital and its notices (by business type, or for all when bs_type is not set), when
		// the payment part does not serve them
		b.onIfAbsent("S_00013", r -> list(b.where("pay_modes", "hos_code", str(r, "hos_code"))));
		b.onIfAbsent("S_06039", r -> {
			for (JsonElement e : b.where("pay_notices", "hos_code", str(r, "hos_code"))) {
				String t = str(e.getAsJsonObject(), "bs_type");
				if (t == null || t.equals(str(r, "bs_type"))) return ok(str(e.getAsJsonObject(), "message"));
			}
			return ok("");
		});

		// the user's messages; read one; delete some
		b.on("S_04010", r -> {
			if (str(r, "identyId") == null) return fail("请先登录");
			JsonArray out = new JsonArray();
			for (JsonElement e : b.where("messages", "identy_id", str(r, "identyId"))) {
				JsonObject m = e.getAsJsonObject();
				JsonObject u = new JsonObject();
				u.addProperty("messageId", str(m, "msg_id"));
				u.addProperty("contents", str(m, "content"));
				u.addProperty("sender", str(m, "title"));
				u.addProperty("dealDate", str(m, "create_date"));
				u.addProperty("pushDate", str(m, "create_date"));
				u.addProperty("readStatus", "0".equals(str(m, "read_f")) ? 2 : 1);
				u.addProperty("messageType", str(m, "msg_type"));
				u.addProperty("pushMsg", str(m, "push_msg"));
				u.addProperty("toDeal", "1".equals(str(m, "to_deal")) ? 1 : 0);
				u.addProperty("dealStatus", "1".equals(str(m, "deal_status")) ? 1 : 0);
				u.addProperty("sender_user_identyId", str(m, "sender_identy_id"));
				u.addProperty("receiver_user_identyId", str(m, "identy_id"));
				out.add(u);
			}
			return list(out);
		});
		b.on("T_04011", r -> {
			JsonObject m = first(b.where("messages", "msg_id", str(r, "messageId")));
			if (m == null) return fail("消息不存在");
			m.addProperty("read_f", "1");
			return ok("已读");
		});
		b.on("T_04020", r -> {
			String ids = str(r, "messageIds");
			if (ids == null || str(r, "identy_id") == null) return fail("请选择需要删除的消息");
			Set<String> gone = new HashSet<>(Arrays.asList(ids.split(",")));
			JsonArray all = b.db.getAsJsonArray("messages");
			int removed = 0;
			for (int i = all.size() - 1; i >= 0; i--) {
				JsonObject m = all.get(i).getAsJsonObject();
				if (gone.contains(str(m, "msg_id")) && str(r, "identy_id").equals(str(m, "identy_id"))) {
					all.remove(i);
					removed++;
				}
			}
			return removed == 0 ? fail("消息不存在") : ok("删除成功");
		});
		// outpatient service: the unpaid recipes, the pay modes, the order for some of them
		b.on("S_06030", r -> {
			JsonObject u = first(b.where("users", "identy_id", str(r, "identy_id")));
			if (u == null) return fail("没有该就诊人");
			JsonArray out = new JsonArray();
			for (JsonElement e : b.where("outpatient_recipes", "identy_id", str(r, "identy_id"), "hos_code", str(r, "hos_code"), "paid", "0"))
				out.add(pick(e.getAsJsonObject(), "recipe_code", "recipe_name", "create_doctor", "fee", "item_list"));
			JsonObject answer = list(out);
			answer.addProperty("patient_name", str(u, "user_name"));
			answer.addProperty("sex", "1".equals(str(u, "sex")) ? "男" : "女");
			answer.addProperty("age", str(u, "age"));
			return answer;
		});
		// an outpatient order (pay_type 55) for unpaid recipes of the patient; it starts unpaid. Other pay types go
		// on to the handler registered before.
		final Function<JsonObject, JsonObject> otherOrders = b.handler("T_02042");
		b.on("T_02042", r -> {
			if (!"55".equals(str(r, "pay_type")))
				return otherOrders == null ? fail("不支持的缴费类型") : otherOrders.apply(r);
			String user = str(r, "identy_id"), hos = str(r, "hos_code");
			if (user == null || hos == null || str(r, "pay_mode") == null) return fail("缴费信息不完整");
			JsonArray charges = r.has("charge_list") ? r.getAsJsonArray("charge_list") : new JsonArray();
			if (charges.size() == 0) return fail("请选择需要缴费的处方");
			BigDecimal total = BigDecimal.ZERO;
			for (JsonElement c : charges) {
				String code = str(c.getAsJsonObject(), "charge_code");
				JsonObject recipe = first(b.where("outpatient_recipes", "identy_id", user, "hos_code", hos, "recipe_code", code, "paid", "0"));
				if (recipe == null) return fail("处方" + code + "不存在或已缴费");
				total = total.add(new BigDecimal(str(recipe, "fee")));
			}
			BigDecimal fee = new BigDecimal(str(r, "pay_fee"));
			if (total.compareTo(fee) != 0) return fail("缴费金额与处方金额不符");
			if (!b.db.has("orders")) b.db.add("orders", new JsonArray());
			JsonArray orders = b.db.getAsJsonArray("orders");
			JsonObject h = first(b.where("hospitals", "hos_code", hos));
			JsonObject u = first(b.where("users", "identy_id", user));
			JsonObject order = new JsonObject();
			order.addProperty("order_number", "M" + (5001 + orders.size()));
			order.addProperty("order_type", "55");
			order.addProperty("name", "门诊缴费");
			order.addProperty("identy_id", user);
			order.addProperty("user_name", u == null ? null : str(u, "user_name"));
			order.addProperty("agent_identy_id", str(r, "agent_identy_id"));
			order.addProperty("hos_code", hos);
			order.addProperty("hos_name", h == null ? hos : str(h, "hos_name"));
			order.addProperty("state", "未支付");
			order.addProperty("state_type", RegistrationCodes.UNPAID);
			order.addProperty("pay_mode", str(r, "pay_mode"));
			order.addProperty("total_fee", fee.setScale(2).toPlainString());
			order.addProperty("pay_fee", fee.setScale(2).toPlainString());
			order.addProperty("state_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			order.add("charge_list", charges);
			orders.add(order);
			JsonObject d = new JsonObject();
			d.addProperty("order_number", str(order, "order_number"));
			d.addProperty("order_period", 30);
			d.addProperty("fee", fee.floatValue());
			d.addProperty("ifc", "");
			return data(d);
		});

		// satisfaction: the questionnaire of a hospital and survey type; the answers sent
		b.on("S_00110", r -> {
			JsonArray out = new JsonArray();
			for (JsonElement e : b.where("surveys", "hos_code", str(r, "hos_code"), "s_type", str(r, "s_type")))
				out.add(pick(e.getAsJsonObject(), "item_code", "item_name", "answer_list"));
			return out.size() == 0 ? fail("该医院暂无此项调查") : list(out);
		});
		b.on("T_00111", r -> {
			String hos = str(r, "hos_code"), type = str(r, "s_type");
			JsonArray answers = new JsonParser().parse(str(r, "data_list") == null ? "[]" : str(r, "data_list")).getAsJsonArray();
			for (JsonElement e : answers) {
				JsonObject a = e.getAsJsonObject();
				JsonObject item = first(b.where("surveys", "hos_code", hos, "s_type", type, "item_code", str(a, "item_code")));
				if (item == null || !hasAnswer(item, str(a, "answer_value"))) return fail("无效的答案");
			}
			if (answers.size() == 0 && (str(r, "suggest") == null || str(r, "suggest").isEmpty())) return fail("请填写调查内容");
			if (!b.db.has("survey_answers")) b.db.add("survey_answers", new JsonArray());
			JsonObject sent = pick(r, "hos_code", "s_type", "identy_id", "suggest");
			sent.add("answers", answers);
			b.db.getAsJsonArray("survey_answers").add(sent);
			return ok("提交成功，感谢您的参与");
		});
	}

	private static boolean hasAnswer(JsonObject item, String value) {
		for (JsonElement a : item.getAsJsonArray("answer_list"))
			if (String.valueOf(value).equals(str(a.getAsJsonObject(), "answer_value"))) return true;
		return false;
	}

	private static JsonObject first(JsonArray rows) {
		return rows.size() == 0 ? null : rows.get(0).getAsJsonObject();
	}

	private static JsonObject pick(JsonObject row, String... fields) {
		JsonObject out = new JsonObject();
		for (String f : fields)
			if (row.has(f)) out.add(f, row.get(f).deepCopy());
		return out;
	}
}
