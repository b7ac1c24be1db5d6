/* Part of the backend stand-in (see Backend.java): cards, health card, family. */
package backend;

import static backend.Backend.data;
import static backend.Backend.fail;
import static backend.Backend.list;
import static backend.Backend.ok;
import static backend.Backend.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class CardCodes {

	static void register(final Backend b) {
		// family members of a user (accepted requests), with their user records
		b.on("S_03010", r -> {
			JsonArray out = new JsonArray();
			for (JsonElement f : b.where("family", "user_id", str(r, "identy_id"), "state", "1"))
				for (JsonElement u : b.where("users", "identy_id", str(f.getAsJsonObject(), "member_id")))
					out.add(member(u.getAsJsonObject()));
			return list(out);
		});
		// finds a registered user by name and id number
		b.on("S_03011", r -> {
			JsonArray out = new JsonArray();
			for (JsonElement u : b.where("users", "user_name", str(r, "user_name"), "identy_id", str(r, "identy_id")))
				out.add(member(u.getAsJsonObject()));
			return list(out);
		});
		// asks a user to become a family member; it waits for that user's answer (S_03020)
		b.on("S_03021", r -> {
			String user = str(r, "user_id"), member = str(r, "member_id");
			if (user == null || member == null || b.where("users", "identy_id", member).size() == 0) return fail("该用户不存在");
			if (user.equals(member)) return fail("不能添加自己为家庭成员");
			JsonArray known = b.where("family", "user_id", user, "member_id", member);
			if (known.size() > 0) return fail("1".equals(str(known.get(0).getAsJsonObject(), "state")) ? "已经是家庭成员" : "已发送过请求,请等待回复");
			JsonObject row = new JsonObject();
			row.addProperty("user_id", user);
			row.addProperty("member_id", member);
			row.addProperty("state", "0");
			b.db.getAsJsonArray("family").add(row);
			return ok("发送成功");
		});
		// the asked user accepts the request (deal_type 1) or turns it down
		b.on("S_03020", r -> {
			JsonArray asked = b.where("family", "user_id", str(r, "user_id"), "member_id", str(r, "member_id"), "state", "0");
			if (asked.size() == 0) return fail("没有该请求");
			if (!"1".equals(str(r, "deal_type"))) {
				b.db.getAsJsonArray("family").remove(asked.get(0));
				return ok("已拒绝");
			}
			asked.get(0).getAsJsonObject().addProperty("state", "1");
			return ok("已同意");
		});
		// removes a family member
		b.on("S_03022", r -> {
			JsonArray found = b.where("family", "user_id", str(r, "user_id"), "member_id", str(r, "member_id"));
			if (found.size() == 0) return fail("该成员不是您的家庭成员");
			b.db.getAsJsonArray("family").remove(found.get(0));
			return ok("删除成功");
		});
		// the hospital's card: how its holder may prove it is theirs (questions without answers, phones)
		b.on("S_06041", r -> {
			JsonObject card = card(b, r);
			if (card == null) return fail("该医院没有此就诊卡");
			JsonObject d = new JsonObject();
			JsonArray questions = new JsonArray();
			for (JsonElement v : card.getAsJsonArray("v_list")) {
				JsonObject q = v.getAsJsonObject().deepCopy();
				q.remove("answer");
				questions.add(q);
			}
			d.add("v_list", questions);
			d.add("phone_list", card.getAsJsonArray("phone_list"));
			return data(d);
		});
		// binds a hospital card to a patient: the card must be the patient's; answers or the SMS-checked phone when sent must match
		b.on("T_06042", r -> {
			JsonObject card = card(b, r);
			if (card == null) return fail("该医院没有此就诊卡");
			if (!str(card, "owner_id").equals(str(r, "identy_id"))) return fail("就诊卡与就诊人信息不符");
			if ("1".equals(str(card, "bound"))) return fail("该卡已绑定");
			if (r.has("v_data")) {
				JsonObject answers = r.get("v_data").getAsJsonObject();
				for (JsonElement v : card.getAsJsonArray("v_list"))
					if (!str(v.getAsJsonObject(), "answer").equals(str(answers, str(v.getAsJsonObject(), "v_code")))) return fail("验证信息不正确");
			}
			if (r.has("s_phone") && !card.getAsJsonArray("phone_list").toString().contains("\"" + str(r, "s_phone") + "\"")) return fail("手机号码不是该卡的预留号码");
			card.addProperty("bound", "1");
			return ok("绑定成功");
		});
		// a patient's bound cards at a hospital
		b.on("S_07020", r -> {
			JsonArray out = new JsonArray();
			for (JsonElement c : b.where("treat_cards", "hos_code", str(r, "hos_code"), "owner_id", str(r, "identy_id"), "bound", "1")) {
				JsonObject o = new JsonObject();
				for (String k : new String[]{"card_no", "card_type", "card_type_code", "name"}) o.add(k, c.getAsJsonObject().get(k));
				out.add(o);
			}
			return list(out);
		});
	}

	private static JsonObject member(JsonObject u) {
		JsonObject o = new JsonObject();
		o.add("identyId", u.get("identy_id"));
		o.add("name", u.get("user_name"));
		o.addProperty("sex", "1".equals(str(u, "sex")) ? "男性" : "女性");
		o.add("phone", u.get("phone"));
		o.add("age", u.get("age"));
		o.add("cityName", u.get("city_name"));
		o.add("cityCode", u.get("city_code"));
		return o;
	}

	private static JsonObject card(Backend b, JsonObject r) {
		JsonArray found = b.where("treat_cards", "hos_code", str(r, "hos_code"), "card_no", str(r, "card_no"));
		return found.size() == 0 || str(r, "card_no") == null ? null : found.get(0).getAsJsonObject();
	}

	// ---- the health-card SOAP web service: invoke(arg0 = header XML, arg1 = request XML), the answer XML in <return>

	private static final String[] ID_TYPES = {"01", "居民身份证", "02", "居民户口簿", "03", "护照", "04", "军官证",
			"05", "驾驶证", "06", "港澳居民来往内地通行证", "07", "台湾居民来往内地通行证", "99", "其他证件"};
	private static final String[] NATIONS = ("汉族,蒙古族,回族,藏族,维吾尔族,苗族,彝族,壮族,布依族,朝鲜族,满族,侗族,瑶族,白族,"
			+ "土家族,哈尼族,哈萨克族,傣族,黎族,傈僳族,佤族,畲族,高山族,拉祜族,水族,东乡族,纳西族,景颇族,"
			+ "柯尔克孜族,土族,达斡尔族,仫佬族,羌族,布朗族,撒拉族,毛南族,仡佬族,锡伯族,阿昌族,普米族,塔吉克族,"
			+ "怒族,乌孜别克族,俄罗斯族,鄂温克族,德昂族,保安族,裕固族,京族,塔塔尔族,独龙族,鄂伦春族,赫哲族,"
			+ "门巴族,珞巴族,基诺族").split(",");
	/** Fields the app sends through its AES encryption. */
	private static final String[] ENCRYPTED = {"name", "cellphone", "telephone", "id_number", "id_card", "nation", "birthday", "ecardId"};
	private static final String KEY = "ehc_doctorQH";
	private static int serial = 1000;

	/** Answers one SOAP call (the POST body) with a SOAP reply. */
	static String healthCard(Backend b, String soap) {
		String answer;
		try {
			Document env = parse(soap);
			Map<String, String> header = fields(parse(text(env, "arg0")));
			Map<String, String> req = fields(parse(text(env, "arg1")));
			answer = invoke(b, String.valueOf(header.get("method")), req);
		} catch (Exception e) {
			answer = response("fail", "请求格式错误", null);
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ "<ns2:invokeResponse xmlns:ns2=\"http://ws.healthcard.example/\"><return>" + escape(answer)
				+ "</return></ns2:invokeResponse></soap:Body></soap:Envelope>";
	}

	private static String invoke(Backend b, String method, Map<String, String> req) throws Exception {
		boolean plain = method.equals("ehc.card.status") || method.equals("ehc.qrcode.apply") || method.equals("ehc.card.cancel");
		if (!plain) for (String f : ENCRYPTED) if (req.containsKey(f)) req.put(f, decrypt(req.get(f)));
		JsonArray found = b.where("health_cards", "id_card", req.get("id_card"));
		JsonObject card = found.size() == 0 || req.get("id_card") == null ? null : found.get(0).getAsJsonObject();
		String status = card == null ? "5" : str(card, "ehc_card_status");
		switch (method) {
			case "ehc.card.status":
				if (card == null) return response("success", "未办理健康卡", "<ehc_card_status>5</ehc_card_status>");
				return response("success", "查询成功", info(card));
			case "ehc.person.register":
				for (String f : new String[]{"name", "cellphone", "telephone", "id_type", "id_number", "id_card", "nation", "sex", "birthday", "address", "unit", "photo_front", "photo_reverse", "photo_face"})
					if (req.get(f) == null || req.get(f).trim().isEmpty()) return response("fail", "缺少" + f, null);
				if (!req.get("id_card").equals(req.get("id_number"))) return response("fail", "证件号码不一致", null);
				if (status.equals("1") || status.equals("2") || status.equals("4")) return response("fail", "已申请过健康卡", null);
				if (card == null) {
					card = new JsonObject();
					b.db.getAsJsonArray("health_cards").add(card);
				}
				for (String f : new String[]{"name", "cellphone", "telephone", "id_type", "id_number", "id_card", "nation", "sex", "address", "unit"})
					card.addProperty(f, req.get(f));
				card.addProperty("birthday", day(req.get("birthday")));
				card.addProperty("ecardId", "EHC" + (++serial));
				card.addProperty("main_index", "MI" + serial);
				card.addProperty("ehc_card_status", "2");
				card.remove("qr_code");
				return response("success", "申请已提交,请等待审核", null);
			case "ehc.qrcode.apply":
				if (!status.equals("4") && !status.equals("1")) return response("fail", "健康卡未审核通过", null);
				card.addProperty("qr_code", str(card, "ecardId") + ":" + (++serial));
				card.addProperty("ehc_card_status", "1");
				return response("success", "申请成功", "<qr_code>" + str(card, "qr_code") + "</qr_code><qr_code_imgtext>" + qrPng(str(card, "qr_code")) + "</qr_code_imgtext>");
			case "ehc.card.cancel":
				if (!status.equals("1") || !str(card, "qr_code").equals(req.get("qr_code"))) return response("fail", "二维码与健康卡不符", null);
				card.addProperty("ehc_card_status", "0");
				card.remove("qr_code");
				return response("success", "注销成功", null);
			case "ehc.card.modify":
				if (card == null || status.equals("0") || !str(card, "ecardId").equals(req.get("ecardId"))) return response("fail", "健康卡不存在", null);
				for (String f : new String[]{"cellphone", "telephone", "nation", "sex", "address", "unit"})
					if (req.get(f) == null || req.get(f).trim().isEmpty()) return response("fail", "缺少" + f, null);
					else card.addProperty(f, req.get(f));
				card.addProperty("birthday", day(req.get("birthday")));
				return response("success", "修改成功", null);
			default:
				return response("fail", "未知的方法 " + method, null);
		}
	}

	/** The card as the service shows it: codes as their names, empty fields left out. */
	private static String info(JsonObject card) {
		Map<String, String> shown = new HashMap<>();
		for (Map.Entry<String, JsonElement> e : card.entrySet()) shown.put(e.getKey(), e.getValue().getAsString());
		shown.put("id_type", name(ID_TYPES, shown.get("id_type")));
		shown.put("sex", name(new String[]{"1", "男", "2", "女"}, shown.get("sex")));
		String nation = shown.get("nation");
		shown.put("nation", nation != null && nation.matches("\\d+") && Integer.parseInt(nation) - 1 < NATIONS.length ? NATIONS[Integer.parseInt(nation) - 1] : nation);
		if ("1".equals(shown.get("ehc_card_status"))) shown.put("qr_code_imgtext", qrPng(shown.get("qr_code")));
		StringBuilder s = new StringBuilder();
		for (String f : new String[]{"ehc_card_status", "ecardId", "main_index", "id_type", "id_number", "name", "sex", "birthday", "cellphone", "telephone", "address", "unit", "nation", "qr_code", "qr_code_imgtext"})
			if (shown.get(f) != null && !shown.get(f).isEmpty()) s.append('<').append(f).append('>').append(escape(shown.get(f))).append("</").append(f).append('>');
		return s.toString();
	}

	private static String name(String[] codesAndNames, String code) {
		for (int i = 0; i < codesAndNames.length; i += 2) if (codesAndNames[i].equals(code)) return codesAndNames[i + 1];
		return code;
	}

	private static String day(String d) {
		return d != null && d.matches("\\d{8}") ? d.substring(0, 4) + "-" + d.substring(4, 6) + "-" + d.substring(6) : d;
	}

	private static String response(String result, String desc, String cardInfo) {
		return "<response><result>" + result + "</result><desc>" + escape(desc) + "</desc>"
				+ (cardInfo == null ? "" : "<ehc_cardinfo>" + cardInfo + "</ehc_cardinfo>") + "</response>";
	}

	private static String qrPng(String text) {
		try {
			BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 120, 120);
			BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < m.getWidth(); x++)
				for (int y = 0; y < m.getHeight(); y++) img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(img, "png", png);
			return Base64.getEncoder().encodeToString(png.toByteArray());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String decrypt(String text) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(KEY.getBytes(StandardCharsets.UTF_8)), "AES"));
		return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
	}

	private static Document parse(String xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	private static String text(Document d, String name) {
		return d.getElementsByTagNameNS("*", name).item(0).getTextContent();
	}

	/** The child elements of the root, name to text (HTML entities the app encodes are decoded by the parser). */
	private static Map<String, String> fields(Document d) {
		Map<String, String> m = new HashMap<>();
		NodeList nodes = d.getDocumentElement().getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++)
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) m.put(nodes.item(i).getLocalName() == null ? nodes.item(i).getNodeName() : nodes.item(i).getLocalName(), nodes.item(i).getTextContent());
		return m;
	}

	private static String escape(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
