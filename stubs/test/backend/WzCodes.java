/* Part of the backend stand-in (see Backend.java): WZ online consultation. */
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.Function;

/**
 * Registers handlers for the online-consultation business codes and paths on the given Backend,
 * each reading or changing JSON rows in b.db (doctors, follows, questions, reviews, duties,
 * orders). A question opened through /rmc/wz/topic starts with an empty order_no and pay_status
 * 待支付. T_01011 with that q_id adds an order and stores its number in order_no, and withPayStatus
 * then takes the question's pay status from that order's state. Calls to T_01011 without q_id go
 * to whatever handler was registered under T_01011 when register ran. If none was registered by
 * then, they fail, so that handler must be registered first.
 */
class WzCodes {

	static void register(final Backend b) {
		// consultation doctors: by department, recommended only (reco_doc "1"), followed only (is_concern "1"), name contains s_text;
		// is_concern of each row tells whether user_id follows that doctor
		b.on("M_35001", r -> {
			String user = str(r, "user_id"), name = str(r, "s_text");
			JsonArray out = new JsonArray();
			for (JsonElement e : b.where("wz_doctors", "dept_code", str(r, "dept_code"))) {
				JsonObject d = e.getAsJsonObject().deepCopy();
				boolean followed = b.where("wz_concerns", "user_id", user == null ? "" : user, "doc_id", str(d, "user_id")).size() > 0;
				if ("1".equals(str(r, "reco_doc")) && !"1".equals(str(d, "reco_doc"))) continue;
				if ("1".equals(str(r, "is_concern")) && !followed) continue;
				if (name != null && !str(d, "doctor").contains(name)) continue;
				d.addProperty("is_concern", followed ? "1" : "");
				out.add(d);
			}
			return list(out);
		});
		// follow and unfollow a doctor
		b.on("M_35026", r -> {
			if (str(r, "user_id") == null) return fail("请先登录");
			if (b.where("wz_doctors", "user_id", str(r, "doc_id")).size() == 0) return fail("没有该医生");
			if (b.where("wz_concerns", "user_id", str(r, "user_id"), "doc_id", str(r, "doc_id")).size() > 0) return fail("已经关注过了");
			JsonObject c = new JsonObject();
			c.add("user_id", r.get("user_id"));
			c.add("doc_id", r.get("doc_id"));
			b.db.getAsJsonArray("wz_concerns").add(c);
			return ok("关注成功");
		});
		b.on("M_35027", r -> {
			JsonArray found = b.where("wz_concerns", "user_id", str(r, "user_id"), "doc_id", str(r, "doc_id"));
			if (str(r, "user_id") == null || found.size() == 0) return fail("没有关注该医生");
			b.db.getAsJsonArray("wz_concerns").remove(found.get(0));
			return ok("已取消关注");
		});
		// the doctors the user has consulted, with the last question to each
		b.on("M_35002", r -> {
			JsonArray out = new JsonArray();
			for (JsonElement e : b.where("wz_questions", "user_code", str(r, "user_code"))) {
				JsonObject q = e.getAsJsonObject();
				JsonObject d = null;
				for (JsonElement o : out)
					if (str(o.getAsJsonObject(), "user_id").equals(str(q, "doctor_id"))) d = o.getAsJsonObject();
				if (d == null) {
					JsonArray doc = b.where("wz_doctors", "user_id", str(q, "doctor_id"));
					if (doc.size() == 0) continue;
					out.add(d = doc.get(0).getAsJsonObject().deepCopy());
					d.addProperty("replies", 0);
				}
				d.addProperty("replies", d.get("replies").getAsInt() + 1);
				d.add("describe", q.get("describe"));
				d.add("treat_date", q.get("create_date"));
			}
			return list(out);
		});
		// reviews of a doctor
		b.on("M_35003", r -> list(b.where("wz_reviews", "doc_code", str(r, "doc_code"))));
		// the user's questions (to one doctor if doc_id), paid or not as their order stands
		b.on("M_35007", r -> {
			JsonArray out = new JsonArray();
			for (JsonElement e : b.where("wz_questions", "user_code", str(r, "user_code"), "doctor_id", str(r, "doc_id")))
				out.add(withPayStatus(b, e.getAsJsonObject()));
			return list(out);
		});
		// the user's paid consultations in progress (q_state "1") or finished ("2")
		b.on("M_35009", r -> {
			boolean finished = "2".equals(str(r, "q_state"));
			if (!finished && !"1".equals(str(r, "q_state"))) return fail("问诊状态错误");
			JsonArray out = new JsonArray();
			for (JsonElement e : b.where("wz_questions", "user_code", str(r, "user_code"))) {
				JsonObject q = withPayStatus(b, e.getAsJsonObject());
				if ("已支付".equals(str(q, "pay_status")) && finished == "已结束".equals(str(q, "treatment_status"))) out.add(q);
			}
			return list(out);
		});
		// rates a finished question of the user, once
		b.on("M_35010", r -> {
			JsonArray found = b.where("wz_questions", "q_id", str(r, "questionHId"), "user_code", str(r, "userId"), "doctor_id", str(r, "doctorId"));
			if (str(r, "questionHId") == null || found.size() == 0) return fail("没有该问诊记录");
			JsonObject q = found.get(0).getAsJsonObject();
			if (!"已结束".equals(str(q, "treatment_status"))) return fail("问诊结束后才能评价");
			if ("1".equals(str(q, "is_discuss"))) return fail("已经评价过了");
			String sat = str(r, "satisfied"), text = str(r, "text");
			if (sat == null || !sat.matches("[1-4]") || text == null || text.trim().isEmpty()) return fail("请填写评价内容和满意度");
			JsonObject review = new JsonObject();
			review.add("doc_code", r.get("doctorId"));
			review.add("questionHId", r.get("questionHId"));
			review.add("user_id", r.get("userId"));
			review.add("user_name", r.get("userName"));
			review.addProperty("text", text);
			review.addProperty("satisfied", sat);
			review.addProperty("create_date", now());
			b.db.getAsJsonArray("wz_reviews").add(review);
			q.addProperty("is_discuss", "1");
			return ok("评价成功");
		});
		// a doctor's text (sy_code "01") or video ("02") duties in a department
		b.on("M_36015", r -> list(b.where("wz_duties", "doctorId", str(r, "doctorId"), "deptId", str(r, "deptId"), "sy_code", str(r, "sy_code"))));

		// the server's clock
		b.on("/rmc/wz/serviceTime", r -> {
			JsonObject o = new JsonObject();
			o.addProperty("result", 1);
			o.addProperty("serviceTime", System.currentTimeMillis());
			return o;
		});
		// opens a question to a doctor on a bookable duty; it waits for payment (T_01011 makes its order)
		b.on("/rmc/wz/topic", r -> {
			JsonArray duty = b.where("wz_duties", "dutyId", str(r, "doctor_duty_id"), "doctorId", str(r, "receiverId"));
			String content = str(r, "msgContent");
			if (duty.size() == 0) return topicFail("没有该医生的排班");
			if (!"1".equals(str(duty.get(0).getAsJsonObject(), "s_state"))) return topicFail("预约已满");
			if (str(r, "senderId") == null || content == null || content.trim().isEmpty()) return topicFail("问题内容不能为空");
			JsonObject d = duty.get(0).getAsJsonObject();
			JsonObject doc = b.where("wz_doctors", "user_id", str(d, "doctorId")).get(0).getAsJsonObject();
			JsonObject q = new JsonObject();
			q.addProperty("q_id", "q" + (b.db.getAsJsonArray("wz_questions").size() + 1));
			q.add("user_code", r.get("senderId"));
			q.add("identy_id", r.get("identy_id"));
			q.add("doctor_id", d.get("doctorId"));
			q.add("doctor_name", d.get("doctorName"));
			q.add("title", doc.get("doctor_zc"));
			q.add("department_name", d.get("deptName"));
			q.add("hos_name", d.get("hosName"));
			q.add("photo", doc.get("photo"));
			q.add("duty_id", d.get("dutyId"));
			q.addProperty("describe", content);
			q.addProperty("create_date", now());
			q.addProperty("order_no", "");
			q.addProperty("amt", "01".equals(str(d, "sy_code")) ? str(d, "text_fee") : str(d, "video_fee"));
			q.addProperty("pay_status", "待支付");
			q.addProperty("treatment_status", "咨询中");
			q.addProperty("is_discuss", "0");
			q.add("msg_tag", r.get("msgTag"));
			q.addProperty("msg_flag", str(r, "msgFlag"));
			q.addProperty("inquiry_name", "01".equals(str(d, "sy_code")) ? "图文咨询" : "视频咨询");
			b.db.getAsJsonArray("wz_questions").add(q);
			JsonObject o = new JsonObject();
			o.addProperty("result", 1);
			o.add("msgTopicId", q.get("q_id"));
			return o;
		});
		// a quick question without a doctor (any department answers)
		b.on("/rmc/wz/kstw", r -> {
			JsonObject o = new JsonObject();
			if (str(r, "senderId") == null || str(r, "content") == null || str(r, "content").trim().isEmpty()) {
				o.addProperty("result", 0);
				o.addProperty("rsMsg", "问题内容不能为空");
				return o;
			}
			JsonObject q = new JsonObject();
			q.addProperty("q_id", "q" + (b.db.getAsJsonArray("wz_questions").size() + 1));
			q.add("user_code", r.get("senderId"));
			q.add("describe", r.get("content"));
			q.addProperty("create_date", now());
			q.addProperty("pay_status", "已支付");
			q.addProperty("treatment_status", "咨询中");
			q.addProperty("inquiry_name", "快速提问");
			b.db.getAsJsonArray("wz_questions").add(q);
			o.addProperty("result", 1);
			o.add("id", q.get("q_id"));
			o.add("msgFlag", r.get("msgFlag"));
			return o;
		});
		// the order of a question (q_id given): the duty's text or video fee, unpaid; other bookings go to the registration part
		final Function<JsonObject, JsonObject> booking = b.handler("T_01011");
		b.on("T_01011", r -> {
			if (str(r, "q_id") == null) return booking == null ? fail("未知的业务代码 T_01011") : booking.apply(r);
			JsonArray found = b.where("wz_questions", "q_id", str(r, "q_id"), "identy_id", str(r, "identy_id"), "duty_id", str(r, "duty_id"));
			if (found.size() == 0) return fail("没有该问诊记录");
			JsonObject q = found.get(0).getAsJsonObject();
			if (!"".equals(str(q, "order_no"))) return fail("该问诊已生成订单");
			if (str(r, "pay_mode") == null) return fail("缺少支付方式");
			JsonObject d = b.where("wz_duties", "dutyId", str(q, "duty_id")).get(0).getAsJsonObject();
			if (!b.db.has("orders")) b.db.add("orders", new JsonArray());
			JsonArray orders = b.db.getAsJsonArray("orders");
			JsonObject o = new JsonObject();
			o.addProperty("order_number", "W" + (3001 + orders.size()));
			o.addProperty("order_type", "10");
			o.addProperty("name", str(q, "inquiry_name") + " " + str(d, "deptName") + " " + str(d, "doctorName"));
			o.add("identy_id", r.get("identy_id"));
			o.add("agent_identy_id", r.get("identy_id"));
			JsonArray user = b.where("users", "identy_id", str(r, "identy_id"));
			o.add("user_name", user.size() == 0 ? null : user.get(0).getAsJsonObject().get("user_name"));
			o.add("hos_code", d.get("hosCode"));
			o.add("hos_name", d.get("hosName"));
			o.addProperty("state", "未支付");
			o.add("pay_mode", r.get("pay_mode"));
			o.addProperty("state_date", now());
			String fee = new BigDecimal(str(q, "amt")).setScale(2).toPlainString();
			o.addProperty("total_fee", fee);
			o.addProperty("pay_fee", fee);
			o.addProperty("refundable", 1);
			o.addProperty("refunded", "0");
			orders.add(o);
			q.add("order_no", o.get("order_number"));
			q.add("pay_code", r.get("pay_mode"));
			JsonObject info = new JsonObject();
			info.add("order_number1", o.get("order_number"));
			info.addProperty("fee1", Double.parseDouble(fee));
			return data(info);
		});
	}

	/** A copy of a question whose pay_status follows its order, when it has one. */
	private static JsonObject withPayStatus(Backend b, JsonObject q) {
		JsonObject out = q.deepCopy();
		String no = str(q, "order_no");
		JsonArray order = no == null || no.isEmpty() ? new JsonArray() : b.where("orders", "order_number", no);
		if (order.size() > 0) out.addProperty("pay_status", "已支付".equals(str(order.get(0).getAsJsonObject(), "state")) ? "已支付" : "待支付");
		return out;
	}

	private static JsonObject topicFail(String msg) {
		JsonObject o = new JsonObject();
		o.addProperty("result", 0);
		o.addProperty("msg", msg);
		return o;
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
	}
}
