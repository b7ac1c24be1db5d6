/* Part of the backend stand-in (see Backend.java): login, registration, passwords, user info, logout, permissions, feedback. */
package backend;

import static backend.Backend.data;
import static backend.Backend.fail;
import static backend.Backend.list;
import static backend.Backend.ok;
import static backend.Backend.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Calendar;
import java.util.Random;
import java.util.UUID;

class AccountCodes {

	private static final Random random = new Random();

	static void register(final Backend b) {
		// login with the password, or with the one-time code that T_00022 sent; the answer carries the session token
		b.on("T_00020", r -> {
			JsonObject u = user(b, str(r, "identyId"));
			if (u == null) return fail("用户不存在，请先注册");
			String pwd = str(r, "password");
			if (pwd == null || !(pwd.equals(str(u, "password")) || useCode(b, str(u, "phone"), pwd, "login"))) return fail("密码错误");
			String token = UUID.randomUUID().toString();
			u.addProperty("token", token);
			JsonObject p = new JsonObject();
			p.addProperty("identyId", str(u, "identy_id"));
			p.addProperty("user_id", str(u, "user_id"));
			p.addProperty("name", str(u, "user_name"));
			p.addProperty("phone", str(u, "phone"));
			p.addProperty("sex", "1".equals(str(u, "sex")) ? "男" : "女");
			p.addProperty("age", u.has("age") ? Integer.parseInt(str(u, "age")) : 0);
			p.addProperty("role", str(u, "role"));
			p.addProperty("cityCode", str(u, "city_code"));
			p.addProperty("cityName", str(u, "city_name"));
			JsonObject o = data(p);
			o.addProperty("message", "登录成功");
			o.addProperty("token", token);
			return o;
		});
		// one-time login code to the bound phone
		b.on("T_00022", r -> {
			JsonObject u = user(b, str(r, "identyId"));
			if (u == null) return fail("用户不存在，请先注册");
			String phone = str(u, "phone");
			sendCode(b, phone, "login");
			JsonObject p = new JsonObject();
			p.addProperty("sms_phone", phone);
			JsonObject o = data(p);
			o.addProperty("message", "验证码已发送到 " + phone.replaceAll("(?<=\\d{3})\\d(?=\\d{4})", "*"));
			return o;
		});
		// SMS code: send, check (a code is good once)
		b.on("A_0100", r -> {
			String phone = str(r, "phone");
			if (phone == null || !phone.matches("1\\d{10}")) return fail("手机号码格式不正确");
			sendCode(b, phone, "sms");
			return ok("验证码已发送");
		});
		b.on("A_0101", r -> useCode(b, str(r, "phone"), str(r, "vcode"), "sms") ? ok("验证成功") : fail("验证码错误或已失效"));
		// ID types (01 is the ID card)
		b.on("S_00007", r -> list(b.where("id_types")));
		// real-name registration; a non-ID-card account gets a temporary account number
		b.on("T_00010", r -> {
			String id = str(r, "identyId");
			String type = str(r, "id_type");
			if (id == null || str(r, "password") == null || str(r, "phone") == null) return fail("注册信息不完整");
			if (user(b, id) != null) return fail("该证件号已注册");
			String account = id;
			if (type != null && !type.equals("01")) {
				account = "LS";
				for (int i = 0; i < 16; i++) account += random.nextInt(10);
			}
			JsonObject u = new JsonObject();
			u.addProperty("identy_id", account);
			u.addProperty("user_id", "u" + account);
			u.addProperty("user_name", str(r, "name"));
			u.addProperty("phone", str(r, "phone"));
			u.addProperty("password", str(r, "password"));
			u.addProperty("id_card", id);
			u.addProperty("id_type", type == null ? "01" : type);
			String birth = id.matches("\\d{17}[\\dxX]") ? id.substring(6, 10) : str(r, "brithDate") == null || str(r, "brithDate").length() < 4 ? null : str(r, "brithDate").substring(0, 4);
			u.addProperty("age", birth == null ? "0" : String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - Integer.parseInt(birth)));
			u.addProperty("sex", id.matches("\\d{17}[\\dxX]") ? String.valueOf(2 - (id.charAt(16) - '0') % 2) : str(r, "sex"));
			u.addProperty("role", "00");
			u.addProperty("city_code", str(r, "cityCode"));
			for (JsonElement c : b.where("cities", "city_code", str(r, "cityCode"))) u.addProperty("city_name", str(c.getAsJsonObject(), "city"));
			u.addProperty("hos_code", str(r, "hoscode"));
			u.addProperty("reference", str(r, "reference"));
			b.db.getAsJsonArray("users").add(u);
			JsonObject res = new JsonObject();
			res.addProperty("identity_no", account);
			JsonObject o = data(res);
			o.addProperty("message", "注册成功");
			return o;
		});
		// the phone bound to an account (find password)
		b.on("S_00012", r -> {
			JsonObject u = user(b, str(r, "identy_id"));
			if (u == null) return fail("该证件号未注册");
			JsonObject p = new JsonObject();
			p.addProperty("phone", str(u, "phone"));
			return data(p);
		});
		// reset the password after the SMS check; the phone it was checked on becomes the bound one
		b.on("T_00041", r -> {
			JsonObject u = user(b, str(r, "identy_id"));
			if (u == null) return fail("该证件号未注册");
			if (str(r, "nw_password") == null) return fail("请输入新密码");
			if (str(r, "nw_phone") != null) u.addProperty("phone", str(r, "nw_phone"));
			u.addProperty("password", str(r, "nw_password"));
			return ok("密码重置成功");
		});
		// change the password: signed-in user, old password must match
		b.on("T_00040", r -> {
			JsonObject u = signedIn(b, r);
			if (u == null) return fail("登录已失效，请重新登录");
			if (!String.valueOf(str(r, "old_password")).equals(str(u, "password"))) return fail("原密码错误");
			u.addProperty("password", str(r, "nw_password"));
			return ok("密码修改成功");
		});
		// change name / phone (phone only after the SMS check) / treatment number
		b.on("T_00042", r -> {
			JsonObject u = signedIn(b, r);
			if (u == null) return fail("登录已失效，请重新登录");
			if (str(r, "name") != null && !str(r, "name").isEmpty()) u.addProperty("user_name", str(r, "name"));
			if (str(r, "phone") != null) u.addProperty("phone", str(r, "phone"));
			if (str(r, "treate_no") != null) u.addProperty("treate_no", str(r, "treate_no"));
			return ok("修改成功");
		});
		// cancel the account: it can no longer log in
		b.on("T_00030", r -> {
			JsonObject u = user(b, str(r, "identyId"));
			if (u == null || str(u, "token") == null || !str(u, "token").equals(str(r, "token"))) return fail("登录已失效，请重新登录");
			b.db.getAsJsonArray("users").remove(u);
			return ok("注销成功");
		});
		// who may see this user's exams and costs ("1" open)
		b.on("S_00044", r -> {
			JsonObject u = user(b, str(r, "identy_id"));
			if (u == null) return fail("用户不存在");
			JsonObject p = new JsonObject();
			p.addProperty("exam_open", u.has("exam_open") ? str(u, "exam_open") : "0");
			p.addProperty("treat_open", u.has("treat_open") ? str(u, "treat_open") : "0");
			return data(p);
		});
		b.on("T_00043", r -> {
			JsonObject u = user(b, str(r, "identy_id"));
			if (u == null) return fail("用户不存在");
			if (str(r, "exam_open") != null) u.addProperty("exam_open", str(r, "exam_open"));
			if (str(r, "treat_open") != null) u.addProperty("treat_open", str(r, "treat_open"));
			return ok("设置成功");
		});
		b.on("T_00050", r -> {
			if (user(b, str(r, "identy_id")) == null) return fail("请先登录");
			if (str(r, "content") == null || str(r, "content").trim().isEmpty()) return fail("内容不能为空");
			if (!b.db.has("feedback")) b.db.add("feedback", new JsonArray());
			JsonObject f = new JsonObject();
			f.addProperty("identy_id", str(r, "identy_id"));
			f.addProperty("content", str(r, "content"));
			f.addProperty("contact", str(r, "contact"));
			b.db.getAsJsonArray("feedback").add(f);
			return ok("感谢您的反馈");
		});
	}

	/** The user whose account number (identy_id) or ID card number is the given one. */
	static JsonObject user(Backend b, String id) {
		if (id == null) return null;
		for (JsonElement e : b.where("users")) {
			JsonObject u = e.getAsJsonObject();
			if (id.equalsIgnoreCase(str(u, "identy_id")) || id.equalsIgnoreCase(str(u, "id_card"))) return u;
		}
		return null;
	}

	/** The user of identy_id when the request carries the token of that user's last login. */
	private static JsonObject signedIn(Backend b, JsonObject r) {
		JsonObject u = user(b, str(r, "identy_id"));
		return u != null && str(u, "token") != null && str(u, "token").equals(str(r, "token")) ? u : null;
	}

	/** A new six-digit code for the phone, kept in table sms_codes (what the user reads on the phone). */
	private static void sendCode(Backend b, String phone, String kind) {
		if (!b.db.has("sms_codes")) b.db.add("sms_codes", new JsonArray());
		JsonObject c = new JsonObject();
		c.addProperty("phone", phone);
		c.addProperty("kind", kind);
		c.addProperty("vcode", String.format("%06d", random.nextInt(1000000)));
		c.addProperty("used", "0");
		b.db.getAsJsonArray("sms_codes").add(c);
	}

	private static boolean useCode(Backend b, String phone, String vcode, String kind) {
		if (phone == null || vcode == null) return false;
		for (JsonElement e : b.where("sms_codes", "phone", phone, "vcode", vcode, "kind", kind, "used", "0")) {
			e.getAsJsonObject().addProperty("used", "1");
			return true;
		}
		return false;
	}
}
