/* Part of the backend stand-in (see Backend.java): what each bs_code does with the seed data. */
package backend;

import static backend.Backend.data;
import static backend.Backend.fail;
import static backend.Backend.list;
import static backend.Backend.ok;
import static backend.Backend.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

class Codes {

	static void register(final Backend b) {
		AccountCodes.register(b);
		RegistrationCodes.register(b);
		GuideAndExamCodes.register(b);
		CardCodes.register(b);
		ReportCodes.register(b);
		CostAndPayCodes.register(b);
		ChatCodes.register(b);
		WzCodes.register(b);
		// last: it passes the S_00103 and T_02042 requests that are not its part's on to the handlers above
		HospitalCodes.register(b);
		// branches of the hospital (hos_code), those that take registrations when isRegiste is "1", exams when isExam is "1"
		b.on("S_00102", r -> list(b.where("branches", "hos_code", str(r, "hos_code"), "registe", str(r, "isRegiste"), "exam", str(r, "isExam"))));
		// unread messages of a user
		b.on("S_04012", r -> {
			JsonObject count = new JsonObject();
			count.addProperty("notRead_count", b.where("messages", "identy_id", str(r, "identy_id"), "read_f", "0").size());
			return data(count);
		});
		// today's registrations that a user can sign in at the hospital named by the scanned code
		b.on("S_01017", r -> {
			JsonElement scan = r.get("san_info");
			String hos = scan != null && scan.isJsonObject() ? str(scan.getAsJsonObject(), "hos_code") : null;
			if (hos == null) return fail("无效的二维码");
			JsonArray unsigned = b.where("registrations", "identy_id", str(r, "identy_id"), "hos_code", hos, "signed", "0");
			return unsigned.size() == 0 ? fail("您今天没有需要签到的挂号") : list(unsigned);
		});
		// sign in one registration
		b.on("T_01018", r -> {
			JsonArray found = b.where("registrations", "registe_id", str(r, "registe_id"), "identy_id", str(r, "identy_id"), "hos_code", str(r, "hos_code"));
			if (found.size() == 0) return fail("没有该挂号记录");
			JsonObject reg = found.get(0).getAsJsonObject();
			if ("1".equals(str(reg, "signed"))) return fail("已经签到过了");
			reg.addProperty("signed", "1");
			return ok("签到成功");
		});
	}
}
