/* Part of the backend stand-in (see Backend.java): clinic guide and physical exams. */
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.function.Function;

class GuideAndExamCodes {

	/** Exam package orders are orders (table "orders", shared with the other parts) of this type, in these states. */
	static final String EXAM_ORDER = "15", PAID = "已支付", UNPAID = "未支付", CANCELLED = "已取消";
	static final int PAGE = 10;

	static void register(final Backend b) {
		// clinic guide: the body parts with the symptoms of the patient's sex (1 man, 2 woman; "0" both), by key word
		b.on("S_11010", r -> {
			String sex = str(r, "sex"), word = str(r, "key_word");
			JsonArray parts = new JsonArray();
			for (JsonElement e : b.db.getAsJsonArray("body_parts")) {
				JsonObject part = e.getAsJsonObject().deepCopy();
				JsonArray symptoms = new JsonArray();
				for (JsonElement s : b.where("symptoms", "stbw_dm", str(part, "stbw_dm"))) {
					String only = str(s.getAsJsonObject(), "sex");
					if (!"0".equals(only) && !only.equals(sex)) continue;
					if (word != null && !str(s.getAsJsonObject(), "sym_name").contains(word)) continue;
					symptoms.add(s);
				}
				if (symptoms.size() == 0) continue;
				part.add("symptom_list", symptoms);
				parts.add(part);
			}
			return parts.size() == 0 ? fail("没有找到相关症状") : list(parts);
		});
		// clinic guide: the hospital's departments for a symptom (zz_code), recommended ones marked;
		// has_into "1" when the hospital has an introduction of the department
		b.on("S_11011", r -> {
			JsonArray out = new JsonArray();
			for (JsonElement e : b.where("symptom_departments", "hos_code", str(r, "hos_code"), "sym_code", str(r, "zz_code"))) {
				JsonObject d = e.getAsJsonObject().deepCopy();
				boolean intro = false;
				for (JsonElement dept : b.where("hospital_departments", "hos_code", str(d, "hos_code"), "dept_code", str(d, "dept_code")))
					intro |= str(dept.getAsJsonObject(), "intro") != null || str(dept.getAsJsonObject(), "detail") != null;
				d.addProperty("has_into", intro ? "1" : "0");
				out.add(d);
			}
			return list(out);
		});
		// patient self-assessment of an in-hospital application: the form as saved so far, and saving it (once)
		b.on("S_12004", r -> {
			JsonObject form = selfAssessment(b, r);
			if (form == null) return fail("没有该申请的自评表");
			JsonObject xml = new JsonObject();
			xml.add("SelfAssessment", form.getAsJsonObject("SelfAssessment"));
			JsonObject d = new JsonObject();
			d.add("xml_data", xml);
			return data(d);
		});
		b.on("S_12005", r -> {
			JsonObject form = selfAssessment(b, r);
			if (form == null) return fail("没有该申请的自评表");
			if ("2".equals(str(form.getAsJsonObject("SelfAssessment"), "status"))) return fail("自评表已提交，不能再修改");
			JsonObject sent;
			try {
				sent = new JsonParser().parse(str(r, "data")).getAsJsonObject().getAsJsonObject("SelfAssessment");
			} catch (RuntimeException e) {
				sent = null;
			}
			if (sent == null) return fail("自评表内容有误");
			sent.addProperty("status", "2");
			form.add("SelfAssessment", sent);
			return ok("保存成功");
		});

		// physical exams of a person at a hospital, and the rows of one exam's report, a page at a time
		b.on("S_08010", r -> list(b.where("exams", "hos_code", str(r, "hos_code"), "identy_id", str(r, "identy_id"))));
		b.on("S_08011", r -> {
			JsonArray all = b.where("exam_items", "hos_code", str(r, "hos_code"), "exam_no", str(r, "exam_no"));
			if (b.where("exams", "exam_no", str(r, "exam_no"), "identy_id", str(r, "identy_id")).size() == 0)
				return fail("没有该体检报告");
			int page = Math.max(1, Integer.parseInt(str(r, "c_page")));
			JsonArray rows = new JsonArray();
			for (int i = (page - 1) * PAGE; i < Math.min(all.size(), page * PAGE); i++) rows.add(all.get(i));
			JsonObject o = list(rows);
			o.addProperty("c_page", page);
			o.addProperty("total_pages", (all.size() + PAGE - 1) / PAGE);
			return o;
		});
		// exam packages of a hospital and the items of one
		b.on("S_08018", r -> list(b.where("exam_packets", "hos_code", str(r, "hos_code"))));
		b.on("S_08022", r -> list(b.where("exam_packet_items", "hos_code", str(r, "hos_code"), "pemBasPacketID", str(r, "pemBasPacketID"))));
		// the exam packages a user bought (as the one who ordered) at a hospital, but the cancelled ones
		b.on("S_08021", r -> {
			JsonArray out = new JsonArray();
			for (JsonElement e : b.where("orders", "order_type", EXAM_ORDER, "agent_identy_id", str(r, "identy_id"), "hos_code", str(r, "hos_code")))
				if (!CANCELLED.equals(str(e.getAsJsonObject(), "state"))) out.add(e);
			return list(out);
		});
		// book the exam date of a paid package, today or later
		b.on("T_08020", r -> {
			JsonObject o = examOrder(b, str(r, "order_number"), null);
			if (o == null || !str(o, "identy_id").equals(str(r, "identy_id")) || !str(o, "agent_identy_id").equals(str(r, "agent_identy_id")))
				return fail("没有该体检订单");
			if (!PAID.equals(str(o, "state"))) return fail("订单未支付，不能预约");
			Date day;
			try {
				day = new SimpleDateFormat("yyyy-M-d").parse(str(r, "examDate"));
			} catch (ParseException | NullPointerException e) {
				return fail("体检日期有误");
			}
			Calendar today = Calendar.getInstance();
			today.set(Calendar.HOUR_OF_DAY, 0);
			today.set(Calendar.MINUTE, 0);
			today.set(Calendar.SECOND, 0);
			today.set(Calendar.MILLISECOND, 0);
			if (day.before(today.getTime())) return fail("体检日期不能早于今天");
			o.addProperty("examDate", new SimpleDateFormat("yyyy-MM-dd").format(day));
			return ok("预约成功");
		});
		// cancel an exam package order of the hospital
		b.on("T_08023", r -> {
			JsonObject o = examOrder(b, str(r, "order_number"), str(r, "hos_code"));
			if (o == null || CANCELLED.equals(str(o, "state"))) return fail("没有该体检订单");
			o.addProperty("state", CANCELLED);
			return ok("已取消预约");
		});
		// an exam package order (pay_type 15): the package's price, the date and the branch; ends unpaid.
		// Other pay types go on to the handler the other parts gave T_02042.
		final Function<JsonObject, JsonObject> otherOrders = b.handler("T_02042");
		b.on("T_02042", r -> {
			if (!EXAM_ORDER.equals(str(r, "pay_type")))
				return otherOrders == null ? fail("不支持的缴费类型") : otherOrders.apply(r);
			String hos = str(r, "hos_code");
			JsonArray charges = r.has("charge_list") ? r.getAsJsonArray("charge_list") : new JsonArray();
			if (charges.size() != 1) return fail("请选择一个体检套餐");
			JsonObject charge = charges.get(0).getAsJsonObject();
			JsonArray packets = b.where("exam_packets", "hos_code", hos, "id", str(charge, "charge_code"));
			if (packets.size() == 0) return fail("没有该体检套餐");
			JsonObject packet = packets.get(0).getAsJsonObject();
			BigDecimal price = new BigDecimal(str(packet, "price"));
			if (str(r, "pay_mode") == null) return fail("请选择支付方式");
			if (price.compareTo(new BigDecimal(str(r, "pay_fee"))) != 0) return fail("缴费金额与套餐价格不符");
			if (str(charge, "area_code") != null && b.where("branches", "hos_code", hos, "exam", "1", "area_code", str(charge, "area_code")).size() == 0)
				return fail("该院区不能体检");
			JsonArray orders = b.db.getAsJsonArray("orders");
			JsonObject o = new JsonObject();
			o.addProperty("order_number", "E" + (3001 + orders.size()));
			o.addProperty("order_type", EXAM_ORDER);
			o.addProperty("name", str(packet, "name"));
			o.addProperty("identy_id", str(r, "identy_id"));
			o.addProperty("agent_identy_id", str(r, "agent_identy_id"));
			o.addProperty("user_name", personName(b, str(r, "identy_id")));
			o.addProperty("order_user", personName(b, str(r, "agent_identy_id")));
			o.addProperty("hos_code", hos);
			JsonArray h = b.where("hospitals", "hos_code", hos);
			o.addProperty("hos_name", h.size() == 0 ? hos : str(h.get(0).getAsJsonObject(), "hos_name"));
			o.addProperty("state", UNPAID);
			o.addProperty("pay_mode", str(r, "pay_mode"));
			o.addProperty("state_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			o.addProperty("total_fee", price.setScale(2).toPlainString());
			o.addProperty("pay_fee", price.setScale(2).toPlainString());
			o.addProperty("examDate", str(r, "examDate"));
			o.addProperty("area_code", str(charge, "area_code"));
			o.addProperty("address", str(r, "address"));
			o.addProperty("isMarriage", str(r, "isMarriage"));
			orders.add(o);
			JsonObject d = new JsonObject();
			d.addProperty("order_number", str(o, "order_number"));
			d.addProperty("order_period", 30);
			d.addProperty("fee", price.floatValue());
			return data(d);
		});
	}

	private static JsonObject selfAssessment(Backend b, JsonObject r) {
		JsonArray found = b.where("self_assessments", "hos_code", str(r, "hos_code"), "type", str(r, "type"), "apply_id", str(r, "apply_id"), "ipi_reg_no", str(r, "ipi_reg_no"));
		return found.size() == 0 ? null : found.get(0).getAsJsonObject();
	}

	private static JsonObject examOrder(Backend b, String orderNumber, String hos) {
		JsonArray found = b.where("orders", "order_type", EXAM_ORDER, "order_number", orderNumber, "hos_code", hos);
		return orderNumber == null || found.size() == 0 ? null : found.get(0).getAsJsonObject();
	}

	/** The name of a user, or of a family member, by identy_id. */
	private static String personName(Backend b, String identyId) {
		for (JsonElement u : b.where("users", "identy_id", identyId)) return str(u.getAsJsonObject(), "user_name");
		for (JsonElement f : b.where("family", "identyId", identyId)) return str(f.getAsJsonObject(), "name");
		return null;
	}
}
