/* Part of the backend stand-in (see Backend.java): booking a doctor, orders, waiting queue, in-hospital, beds. */
package backend;

import static backend.Backend.data;
import static backend.Backend.fail;
import static backend.Backend.list;
import static backend.Backend.ok;
import static backend.Backend.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TreeSet;
import java.util.function.Function;

class RegistrationCodes {

	/** Order states: the state_type that S_02010 filters by, and the state text the orders carry and the app shows. */
	static final String[] STATES = {null, "已支付", "未支付", null, "已退费", "申请退费", null, null, "已完成", "已取消"};
	static final String PAID = "已支付", UNPAID = "未支付", REFUNDED = "已退费", CANCELLED = "已取消";

	/** An order's state text (orders stored with a state_type only get it from there). */
	static String state(JsonObject o) {
		String s = str(o, "state");
		return s != null ? s : str(o, "state_type") == null ? null : STATES[Integer.parseInt(str(o, "state_type"))];
	}

	static void register(final Backend b) {
		// departments of a hospital (and of one of its branches when area_code is given)
		b.on("S_01020", r -> list(b.where("booking_departments", "hos_code", str(r, "hos_code"), "area_code", str(r, "area_code"))));
		b.on("S_00108", r -> list(b.where("booking_departments", "hos_code", str(r, "hos_code"))));
		// doctors of a department, with their free numbers (on a date and shift, by part of the name, when given)
		b.on("S_01030", r -> {
			JsonArray out = new JsonArray();
			String name = str(r, "doctor_name");
			for (JsonElement e : b.where("doctors", "hos_code", str(r, "hos_code"), "dept_code", str(r, "dept_code"))) {
				JsonObject d = e.getAsJsonObject().deepCopy();
				if (name != null && !str(d, "doctor_name").contains(name)) continue;
				int free = freeSlots(b, str(d, "hos_code"), str(d, "doctor_code"), str(r, "treat_date"), str(r, "treat_bc")).size();
				if (str(r, "treat_date") != null && free == 0) continue;
				d.addProperty("usable_count", free);
				d.addProperty("usable_num", String.valueOf(free));
				out.add(d);
			}
			return list(out);
		});
		// the dates on which a doctor still has free numbers
		b.on("S_01031", r -> {
			TreeSet<String> dates = new TreeSet<>();
			for (JsonElement e : freeSlots(b, str(r, "hos_code"), str(r, "doctor_code"), null, null))
				if (str(r, "dept_code") == null || str(r, "dept_code").equals(str(e.getAsJsonObject(), "dept_code")))
					dates.add(str(e.getAsJsonObject(), "treat_date"));
			JsonArray out = new JsonArray();
			for (String d : dates) {
				JsonObject o = new JsonObject();
				o.addProperty("treat_date", d);
				out.add(o);
			}
			return list(out);
		});
		// a doctor's free numbers on a date, with the fee
		b.on("S_01040", r -> {
			if (str(r, "treat_date") == null) return fail("请选择就诊日期");
			JsonObject doctor = doctor(b, str(r, "hos_code"), str(r, "doctor_code"));
			if (doctor == null) return fail("没有该医生");
			JsonArray out = new JsonArray();
			for (JsonElement e : freeSlots(b, str(r, "hos_code"), str(r, "doctor_code"), str(r, "treat_date"), null)) {
				JsonObject s = e.getAsJsonObject().deepCopy();
				s.addProperty("fee", Float.parseFloat(str(doctor, "fee")));
				out.add(s);
			}
			return list(out);
		});
		// doctor profile
		b.on("S_01032", r -> {
			JsonObject doctor = doctor(b, str(r, "hos_code"), str(r, "doctor_code"));
			if (doctor == null) return fail("没有该医生");
			JsonObject d = new JsonObject();
			d.addProperty("doctor_detail", str(doctor, "doctor_detail"));
			return data(d);
		});
		// what social security pays of the doctor's fee for this patient, and what is waived (-8: nothing)
		b.on("S_02015", r -> {
			JsonArray ss = b.where("social_security", "hos_code", str(r, "hos_code"), "identy_id", str(r, "identy_id"));
			JsonObject doctor = doctor(b, str(r, "hos_code"), str(r, "doctor_code"));
			if (ss.size() == 0 || doctor == null) {
				JsonObject none = fail("没有社保信息");
				none.addProperty("result", -8);
				return none;
			}
			JsonObject s = ss.get(0).getAsJsonObject();
			JsonObject d = new JsonObject();
			d.addProperty("ss_pay", money(Double.parseDouble(str(doctor, "fee")) * Double.parseDouble(str(s, "ss_rate"))));
			d.addProperty("remark", str(s, "remark"));
			d.add("free_list", s.get("free_list"));
			return data(d);
		});
		// book a number: it must still be free; the order starts unpaid
		b.on("T_01011", r -> {
			String hos = str(r, "hos_code"), doc = str(r, "doctor_code");
			JsonObject slot = null;
			for (JsonElement e : freeSlots(b, hos, doc, str(r, "treat_date"), str(r, "treat_bc")))
				if (str(e.getAsJsonObject(), "num").equals(str(r, "treat_num"))) slot = e.getAsJsonObject();
			if (slot == null) return fail("该号源已被预约");
			if (str(r, "identy_id") == null || str(r, "pay_mode") == null) return fail("缺少就诊人或支付方式");
			JsonObject doctor = doctor(b, hos, doc);
			double fee = Double.parseDouble(str(doctor, "fee"));
			double ss = r.has("ss_pay") ? r.get("ss_pay").getAsDouble() : 0, waived = 0;
			for (JsonElement e : b.where("social_security", "hos_code", hos, "identy_id", str(r, "identy_id")))
				for (JsonElement f : e.getAsJsonObject().getAsJsonArray("free_list")) waived += Double.parseDouble(str(f.getAsJsonObject(), "value"));
			JsonObject o = newOrder(b, "10", "预约挂号 " + str(doctor, "dept_name") + " " + str(doctor, "doctor_name"), r, fee, fee - ss - waived);
			o.addProperty("ss_pay", money(ss));
			o.addProperty("card_no", str(r, "treat_card_no"));
			o.addProperty("doctor_code", doc);
			o.addProperty("dept_code", str(r, "dept_code"));
			o.addProperty("treat_date", str(r, "treat_date"));
			o.addProperty("treat_bc", str(r, "treat_bc"));
			o.addProperty("treat_num", str(r, "treat_num"));
			JsonObject d = new JsonObject();
			d.addProperty("order_number1", str(o, "order_number"));
			d.addProperty("fee1", fee - ss - waived);
			d.addProperty("fee2", 0);
			return data(d);
		});
		// a user's orders (as patient or as the one who booked), by state
		b.on("S_02010", r -> {
			JsonArray out = new JsonArray();
			String id = str(r, "identy_id"), type = str(r, "state_type");
			for (JsonElement e : b.where("orders")) {
				JsonObject o = e.getAsJsonObject().deepCopy();
				o.addProperty("state", state(o));
				if (type != null && !STATES[Integer.parseInt(type)].equals(state(o))) continue;
				if (id != null && (id.equals(str(o, "identy_id")) || id.equals(str(o, "agent_identy_id")))) out.add(o);
			}
			return list(out);
		});
		// one order as HTML
		b.on("S_02012", r -> {
			JsonObject o = order(b, str(r, "order_number"), str(r, "identy_id"));
			if (o == null) return fail("没有该订单");
			JsonObject out = ok("成功");
			out.addProperty("data", "<html><body><h3>" + str(o, "name") + "</h3><p>订单号：" + str(o, "order_number")
					+ "</p><p>就诊人：" + str(o, "user_name") + "</p><p>状态：" + state(o)
					+ "</p><p>金额：" + str(o, "total_fee") + "元</p></body></html>");
			return out;
		});
		// cancel: only an unpaid order
		b.on("T_02021", r -> {
			JsonObject o = order(b, str(r, "order_number"), null);
			if (o == null) return fail("没有该订单");
			if (!UNPAID.equals(state(o))) return fail("只有未支付的订单可以取消");
			o.addProperty("state", CANCELLED);
			return ok("订单已取消");
		});
		// refund reasons of a hospital
		b.on("S_02016", r -> list(b.where("refund_reasons", "hos_code", str(r, "hos_code"))));
		// refund: only a paid, refundable order, and not twice
		b.on("T_02080", r -> {
			JsonObject o = order(b, str(r, "order_number"), str(r, "identy_id"));
			if (o == null) return fail("没有该订单");
			if (!PAID.equals(state(o)) || !"1".equals(str(o, "refundable"))) return fail("该订单不能退费");
			o.addProperty("state", REFUNDED);
			o.addProperty("refunded", "1");
			o.addProperty("refundable", 0);
			return ok("退费申请已提交");
		});
		// registration fees a patient still owes at a hospital, with the patient's name, sex and age
		b.on("S_06037", r -> {
			JsonArray users = b.where("users", "identy_id", str(r, "identy_id"));
			if (users.size() == 0) return fail("没有该就诊人");
			JsonObject u = users.get(0).getAsJsonObject();
			JsonObject out = list(b.where("reg_fees", "hos_code", str(r, "hos_code"), "identy_id", str(r, "identy_id"), "paid", "0"));
			out.addProperty("patient_name", str(u, "user_name"));
			out.addProperty("sex", "1".equals(str(u, "sex")) ? "男" : "女");
			out.addProperty("age", Integer.parseInt(str(u, "age")));
			return out;
		});
		// a payment order: registration fees owed (pay_type 10, charge_list) or in-hospital prepayment (30); starts unpaid.
		// Other pay types go on to the handler the other parts gave T_02042.
		final Function<JsonObject, JsonObject> otherPayOrders = b.handler("T_02042");
		b.on("T_02042", r -> {
			if (!"10".equals(str(r, "pay_type")) && !"30".equals(str(r, "pay_type")))
				return otherPayOrders == null ? fail("不支持的缴费类型") : otherPayOrders.apply(r);
			double fee;
			try {
				fee = Double.parseDouble(str(r, "pay_fee"));
			} catch (RuntimeException e) {
				return fail("金额有误");
			}
			if (fee <= 0) return fail("金额有误");
			if (str(r, "pay_mode") == null) return fail("请选择支付方式");
			JsonArray charges = r.has("charge_list") ? r.getAsJsonArray("charge_list") : new JsonArray();
			double sum = 0;
			for (JsonElement c : charges) {
				JsonArray owed = b.where("reg_fees", "reg_code", str(c.getAsJsonObject(), "charge_code"), "identy_id", str(r, "identy_id"), "paid", "0");
				if (owed.size() == 0) return fail("挂号费已缴或不存在");
				sum += Double.parseDouble(str(owed.get(0).getAsJsonObject(), "fee"));
			}
			if (charges.size() > 0 && Math.abs(sum - fee) > 0.001) return fail("金额与应缴费用不符");
			JsonObject o = newOrder(b, str(r, "pay_type"), "30".equals(str(r, "pay_type")) ? "住院预交金" : "挂号缴费", r, fee, fee);
			o.add("charge_list", charges);
			JsonObject d = new JsonObject();
			d.addProperty("order_number", str(o, "order_number"));
			d.addProperty("order_period", 15);
			d.addProperty("fee", (float) fee);
			return data(d);
		});
		// duty roster: who is on duty in each dated shift between start_date and end_date
		b.on("S_00105", r -> {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
			JsonArray out = new JsonArray();
			try {
				Calendar c = Calendar.getInstance();
				c.setTime(f.parse(str(r, "start_date")));
				Date end = f.parse(str(r, "end_date"));
				for (; !c.getTime().after(end); c.add(Calendar.DAY_OF_MONTH, 1)) {
					String weekday = String.valueOf((c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1); // 1 = Monday
					for (JsonElement e : b.where("duty_roster", "hos_code", str(r, "hos_code"), "dept_code", str(r, "dept_code"), "weekday", weekday)) {
						JsonObject d = e.getAsJsonObject().deepCopy();
						d.addProperty("duty_date", f.format(c.getTime()));
						out.add(d);
					}
				}
			} catch (Exception e) {
				return fail("日期有误");
			}
			return list(out);
		});
		// doctors seeing patients of a department today, and the queue (of one doctor when doctor_code is given)
		b.on("S_07050", r -> {
			JsonArray out = new JsonArray();
			TreeSet<String> seen = new TreeSet<>();
			for (JsonElement e : b.where("wait_queue", "hos_code", str(r, "hos_code"), "dept_code", str(r, "dept_code"))) {
				JsonObject q = e.getAsJsonObject();
				if (!seen.add(str(q, "doctor_code"))) continue;
				JsonObject d = new JsonObject();
				d.addProperty("doctor_code", str(q, "doctor_code"));
				d.addProperty("doctor_name", str(q, "q_doctor"));
				out.add(d);
			}
			return list(out);
		});
		b.on("S_07051", r -> list(b.where("wait_queue", "hos_code", str(r, "hos_code"), "dept_code", str(r, "dept_code"), "doctor_code", str(r, "doctor_code"))));
		// free beds per department
		b.on("S_07061", r -> list(b.where("beds", "hos_code", str(r, "hos_code"))));
	}

	private static JsonObject doctor(Backend b, String hos, String code) {
		JsonArray d = b.where("doctors", "hos_code", hos, "doctor_code", code);
		return code == null || d.size() == 0 ? null : d.get(0).getAsJsonObject();
	}

	private static JsonObject order(Backend b, String number, String identyId) {
		if (number == null) return null;
		for (JsonElement e : b.where("orders", "order_number", number)) {
			JsonObject o = e.getAsJsonObject();
			if (identyId == null || identyId.equals(str(o, "identy_id")) || identyId.equals(str(o, "agent_identy_id"))) return o;
		}
		return null;
	}

	/** A doctor's numbers (on a date and shift when given) that no live order holds. */
	static JsonArray freeSlots(Backend b, String hos, String doctor, String date, String bc) {
		JsonArray out = new JsonArray();
		for (JsonElement e : b.where("work_slots", "hos_code", hos, "doctor_code", doctor, "treat_date", date, "treat_bc", bc)) {
			JsonObject s = e.getAsJsonObject();
			boolean taken = false;
			for (JsonElement o : b.where("orders", "hos_code", hos, "doctor_code", str(s, "doctor_code"), "treat_date", str(s, "treat_date"), "treat_num", str(s, "num")))
				if (!CANCELLED.equals(state(o.getAsJsonObject())) && !REFUNDED.equals(state(o.getAsJsonObject()))) taken = true;
			if (!taken) out.add(s);
		}
		return out;
	}

	private static JsonObject newOrder(Backend b, String type, String name, JsonObject r, double total, double pay) {
		if (!b.db.has("orders")) b.db.add("orders", new JsonArray());
		JsonArray orders = b.db.getAsJsonArray("orders");
		JsonObject o = new JsonObject();
		o.addProperty("order_number", "O" + (2001 + orders.size()));
		o.addProperty("order_type", type);
		o.addProperty("name", name);
		String id = str(r, "identy_id");
		String user = str(r, "user_name");
		JsonArray users = b.where("users", "identy_id", id);
		if (user == null && users.size() > 0) user = str(users.get(0).getAsJsonObject(), "user_name");
		o.addProperty("user_name", user);
		o.addProperty("identy_id", id);
		o.addProperty("agent_identy_id", str(r, "agent_identy_id"));
		String hos = str(r, "hos_code");
		o.addProperty("hos_code", hos);
		JsonArray h = b.where("hospitals", "hos_code", hos);
		o.addProperty("hos_name", h.size() == 0 ? hos : str(h.get(0).getAsJsonObject(), "hos_name"));
		o.addProperty("state", UNPAID);
		o.addProperty("pay_mode", str(r, "pay_mode"));
		JsonArray modes = b.where("pay_channels", "hos_code", hos, "pay_code", str(r, "pay_mode"));
		o.addProperty("pay_mode_name", modes.size() == 0 ? null : str(modes.get(0).getAsJsonObject(), "pay_name"));
		o.addProperty("state_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		o.addProperty("total_fee", money(total));
		o.addProperty("pay_fee", money(pay));
		o.addProperty("refundable", 1);
		o.addProperty("refunded", "0");
		orders.add(o);
		return o;
	}

	static String money(double v) {
		return String.format("%.2f", v);
	}
}
