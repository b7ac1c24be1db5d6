/* Part of the backend stand-in (see Backend.java): remote visits, chat and video consultation. */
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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

class ChatCodes {

	private static final String TIME = "yyyy-MM-dd HH:mm:ss";

	static void register(final Backend b) {
		// inpatient record of a patient at a hospital
		b.on("RVS_00004", r -> {
			JsonArray found = b.where("inpatients", "identy_id", str(r, "identy_id"), "hos_code", str(r, "hos_code"));
			return found.size() == 0 ? fail("该患者不在本院住院") : data(found.get(0));
		});
		// new visit application: the patient must be an inpatient there, the visit must end after it starts
		b.on("RVS_00002", r -> {
			if (b.where("inpatients", "identy_id", str(r, "IDENTITYID"), "hos_code", str(r, "HOSPITAL")).size() == 0)
				return fail("该患者不在本院住院");
			if (!before(str(r, "APPLYVISITBEGINTIME"), str(r, "APPLYVISITENDTIME"))) return fail("探视时间不正确");
			JsonObject v = new JsonObject();
			int n = b.db.getAsJsonArray("remote_visits").size() + 1;
			v.addProperty("ID", "rv" + n);
			v.addProperty("APPLICATION_NO", String.format("TS%04d", n));
			v.addProperty("STATUS", 1);
			v.addProperty("NAME", str(r, "PATIENT_NAME"));
			v.addProperty("SEX", "1".equals(str(r, "SEX")) ? 1 : 2);
			v.addProperty("APPLICANTTIME", new SimpleDateFormat(TIME, Locale.CHINA).format(new Date()));
			for (String k : new String[]{"IDENTITYID", "BIRTHDAY", "APPLICANTNAME", "APPLICANTIDENTITYID", "APPLICANTPHONE", "HOSPITAL",
					"HOSPITAL_NAME", "DEPART", "DEPART_NAME", "BEDNO", "DISEASE", "APPLYVISITBEGINTIME", "APPLYVISITENDTIME"})
				v.add(k, r.get(k));
			b.db.getAsJsonArray("remote_visits").add(v);
			return ok("申请已提交，请等待审核");
		});
		// the applicant's applications at a hospital, newest first, one page
		b.on("RVS_00005", r -> {
			List<JsonElement> mine = new ArrayList<>();
			for (JsonElement e : b.where("remote_visits", "APPLICANTIDENTITYID", str(r, "APPLICANTIDENTITYID"), "HOSPITAL", str(r, "ORG_ID")))
				mine.add(0, e);
			int size = Integer.parseInt(str(r, "pagesize")), from = (Integer.parseInt(str(r, "index")) - 1) * size;
			JsonArray page = new JsonArray();
			for (int i = from; i < mine.size() && i < from + size; i++) page.add(mine.get(i));
			return data(page);
		});
		// resubmits a rejected application of the applicant with new times
		b.on("RVS_00009", r -> {
			JsonArray found = b.where("remote_visits", "ID", str(r, "ID"), "HOSPITAL", str(r, "ORG_ID"), "APPLICANTIDENTITYID", str(r, "APPLICANTIDENTITYID"));
			if (found.size() == 0) return fail("没有该申请记录");
			JsonObject v = found.get(0).getAsJsonObject();
			if (v.get("STATUS").getAsInt() != 5) return fail("该申请不能重新提交");
			if (!before(str(r, "APPLYVISITBEGINTIME"), str(r, "APPLYVISITENDTIME"))) return fail("探视时间不正确");
			v.add("APPLYVISITBEGINTIME", r.get("APPLYVISITBEGINTIME"));
			v.add("APPLYVISITENDTIME", r.get("APPLYVISITENDTIME"));
			v.addProperty("STATUS", 1);
			v.remove("BHYY");
			return ok("重新申请已提交");
		});
		// a page of a user's consultation messages (of one question if given) sent before beginTime, oldest first
		b.on("M_36005", r -> {
			String user = str(r, "userId");
			long begin = Long.parseLong(str(r, "beginTime"));
			List<JsonElement> before = new ArrayList<>();
			for (JsonElement e : b.where("chat_messages", "msgTopicId", str(r, "msgTopicId"))) {
				JsonObject m = e.getAsJsonObject();
				if ((user.equals(str(m, "senderId")) || user.equals(str(m, "receiverId"))) && millis(str(m, "createDate")) < begin)
					before.add(m);
			}
			before.sort((x, y) -> str(x.getAsJsonObject(), "createDate").compareTo(str(y.getAsJsonObject(), "createDate")));
			JsonArray page = new JsonArray();
			for (int i = Math.max(0, before.size() - Integer.parseInt(str(r, "pageSize"))); i < before.size(); i++) page.add(before.get(i));
			return list(page);
		});
		// sends a text, or the uploaded picture (msgFlag "02"), in a consultation; the stored message comes back
		b.on("/rmc/wz/send", r -> {
			boolean image = "02".equals(str(r, "msgFlag"));
			if (str(r, "senderId") == null) return fail("发送人不能为空");
			if (image ? str(r, "file") == null : str(r, "content") == null) return fail("消息内容不能为空");
			JsonObject m = new JsonObject();
			String id = UUID.randomUUID().toString();
			m.addProperty("id", id);
			m.addProperty("msgId", id);
			for (String k : new String[]{"senderId", "senderName", "receiverId", "receiverName", "msgUseChannel", "msgTopicId", "readF"})
				m.add(k, r.get(k));
			m.addProperty("msgType", image ? "02" : "01");
			if (image) m.addProperty("imageUrl", "http://app.example:8088/rmc/files/" + str(r, "file"));
			else m.add("content", r.get("content"));
			m.addProperty("createDate", new SimpleDateFormat(TIME, Locale.CHINA).format(new Date()));
			b.db.getAsJsonArray("chat_messages").add(m);
			JsonObject back = m.deepCopy();
			back.add("context", back.remove("content"));
			JsonArray one = new JsonArray();
			one.add(back);
			return list(one);
		});
	}

	private static long millis(String time) {
		try {
			return new SimpleDateFormat(TIME, Locale.CHINA).parse(time).getTime();
		} catch (Exception e) {
			return Long.MAX_VALUE;
		}
	}

	private static boolean before(String start, String end) {
		return start != null && end != null && millis(start) < millis(end) && millis(end) != Long.MAX_VALUE;
	}
}
