/* Part of the backend stand-in (see Backend.java): reports and records. */
package backend;

import static backend.Backend.data;
import static backend.Backend.fail;
import static backend.Backend.list;
import static backend.Backend.ok;
import static backend.Backend.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.imageio.ImageIO;

class ReportCodes {

	/** Rows of a page of the paged lists (lab reports, visits and their items). */
	static final int PAGE_SIZE = 3;

	static void register(final Backend b) {
		// the report files the screens fetch by URL: PDFs with their pages, pictures
		for (JsonElement e : b.where("report_files")) {
			JsonObject f = e.getAsJsonObject();
			String name = str(f, "name");
			b.files.put(name, name.endsWith(".pdf") ? pdf(f.get("pages").getAsInt(), str(f, "text")) : png(name));
		}
		// the fees of a patient in hospital now: what is still owed and the days so far
		b.onIfAbsent("S_06035", r -> {
			JsonObject in = first(b.where("inpatients", "hos_code", str(r, "hos_code"), "identy_id", str(r, "identy_id"), "discharged", "0"));
			if (in == null) return ok("该就诊人不在院");
			JsonObject u = first(b.where("users", "identy_id", str(r, "identy_id")));
			JsonObject d = pick(in, "dept_name", "bed_no", "inhospital_date", "prepay_fee", "total_fee", "treat_no");
			d.addProperty("arrears_fee", new BigDecimal(str(in, "total_fee")).subtract(new BigDecimal(str(in, "prepay_fee"))).max(BigDecimal.ZERO).setScale(2).toPlainString());
			d.addProperty("days", String.valueOf(ChronoUnit.DAYS.between(LocalDate.parse(str(in, "inhospital_date")), LocalDate.now())));
			if (u != null) {
				d.addProperty("patient_name", str(u, "user_name"));
				d.addProperty("sex", "1".equals(str(u, "sex")) ? "男" : "女");
				d.addProperty("age", str(u, "age"));
			}
			return data(d);
		});
		// check reports of a patient at a hospital, newest first; one report; its image's address
		b.on("S_05010", r -> {
			if (str(r, "hos_code") == null) return fail("请选择医院");
			JsonArray out = new JsonArray();
			for (JsonElement e : newestFirst(b.where("check_reports", "hos_code", str(r, "hos_code"), "identy_id", str(r, "identy_id")), "exam_date"))
				out.add(pick(e.getAsJsonObject(), "exam_no", "exam_type", "exam_item", "exam_date", "picture_id", "pictures"));
			return list(out);
		});
		b.on("S_05011", r -> {
			JsonObject c = first(b.where("check_reports", "exam_no", str(r, "exam_no"), "hos_code", str(r, "hos_code"), "identy_id", str(r, "identy_id")));
			if (c == null) return fail("没有该检查报告");
			return data(pick(c, "exam_no", "user_name", "treat_no", "exam_type", "exam_item", "exam_date", "diagno_date", "exam_desp", "diagno_result"));
		});
		b.on("S_05012", r -> {
			JsonObject c = first(b.where("check_reports", "exam_no", str(r, "exam_no"), "hos_code", str(r, "hos_code"), "identy_id", str(r, "identy_id")));
			if (c == null || str(r, "picture_id") == null || !str(r, "picture_id").equals(str(c, "picture_id"))) return fail("没有该检查影像");
			return data(pick(c, "picture_url"));
		});
		// lab reports of a patient at a hospital, newest first, a page at a time; one report with its results
		b.on("S_05020", r -> {
			if (str(r, "hos_code") == null) return fail("请选择医院");
			JsonArray out = new JsonArray();
			for (JsonElement e : newestFirst(b.where("test_reports", "hos_code", str(r, "hos_code"), "identy_id", str(r, "identy_id")), "report_date"))
				out.add(pick(e.getAsJsonObject(), "item_name", "report_date", "dev_code", "archive_date", "inspec_no"));
			return page(out, r);
		});
		b.on("S_05021", r -> {
			JsonObject t = first(b.where("test_reports", "dev_code", str(r, "dev_code"), "archive_date", str(r, "archive_date"),
					"inspec_no", str(r, "inspec_no"), "hos_code", str(r, "hos_code"), "identy_id", str(r, "identy_id")));
			if (t == null) return fail("没有该检验报告");
			JsonObject answer = data(pick(t, "user_name", "sex", "age", "section", "request_no", "input_date", "sample_name", "item_name", "report_time", "inspec_no"));
			answer.add("data_list", t.get("results").deepCopy());
			return answer;
		});
		// the items of one or more (comma-joined) physical exams, each item once
		b.on("S_08012", r -> {
			if (str(r, "exam_no") == null) return fail("请选择体检报告");
			Set<String> names = new LinkedHashSet<>();
			for (String no : str(r, "exam_no").split(","))
				for (JsonElement e : b.where("exam_compare_items", "hos_code", str(r, "hos_code"), "identy_id", str(r, "identy_id"), "exam_no", no))
					names.add(str(e.getAsJsonObject(), "item_name"));
			JsonArray out = new JsonArray();
			for (String n : names) {
				JsonObject o = new JsonObject();
				o.addProperty("item_name", n);
				out.add(o);
			}
			return list(out);
		});
		// inspection slips of a patient at a hospital
		b.on("S_02018", r -> {
			JsonArray out = new JsonArray();
			for (JsonElement e : b.where("inspections", "hos_code", str(r, "hos_code"), "identy_id", str(r, "identy_id"))) {
				JsonObject o = pick(e.getAsJsonObject(), "exam_no", "exe_date", "order_name", "name", "org_name", "pay_no");
				o.addProperty("identy_id", str(e.getAsJsonObject(), "identy_id"));
				out.add(o);
			}
			return list(out);
		});
		// visits of a patient at a hospital, newest first, paged; a visit's drugs, disposals and checks, paged
		b.on("S_07030", r -> {
			if (str(r, "hos_code") == null) return fail("请选择医院");
			JsonArray out = new JsonArray();
			for (JsonElement e : newestFirst(b.where("visits", "hos_code", str(r, "hos_code"), "identy_id", str(r, "identy_id")), "treat_date"))
				out.add(pick(e.getAsJsonObject(), "treat_date", "hospital_name", "treat_type", "doctor_name", "doctor_zc", "disease", "treat_no"));
			return page(out, r);
		});
		visitItems(b, "S_07031", "drugs");
		visitItems(b, "S_07032", "disposals");
		visitItems(b, "S_07036", "checks");
	}

	private static void visitItems(final Backend b, String code, final String field) {
		b.on(code, r -> {
			JsonObject v = first(b.where("visits", "hos_code", str(r, "hos_code"), "identy_id", str(r, "identy_id"),
					"treat_no", str(r, "treat_no"), "treat_type", str(r, "treat_type")));
			if (v == null) return fail("没有该就诊记录");
			return page(v.getAsJsonArray(field), r);
		});
	}

	private static JsonObject page(JsonArray all, JsonObject r) {
		int page = str(r, "c_page") == null ? 1 : Integer.parseInt(str(r, "c_page"));
		JsonArray out = new JsonArray();
		for (int i = (page - 1) * PAGE_SIZE; i < Math.min(all.size(), page * PAGE_SIZE); i++) out.add(all.get(i).deepCopy());
		JsonObject answer = list(out);
		answer.addProperty("c_page", page);
		answer.addProperty("total_pages", (all.size() + PAGE_SIZE - 1) / PAGE_SIZE);
		return answer;
	}

	private static JsonArray newestFirst(JsonArray rows, String dateField) {
		JsonArray out = new JsonArray();
		rows.forEach(out::add);
		for (int i = 1; i < out.size(); i++)
			for (int j = i; j > 0 && str(out.get(j).getAsJsonObject(), dateField).compareTo(str(out.get(j - 1).getAsJsonObject(), dateField)) > 0; j--) {
				JsonElement t = out.get(j);
				out.set(j, out.get(j - 1));
				out.set(j - 1, t);
			}
		return out;
	}

	/** A PDF with the given number of (empty) pages. */
	private static byte[] pdf(int pages, String title) {
		StringBuilder kids = new StringBuilder(), objs = new StringBuilder();
		for (int i = 0; i < pages; i++) {
			kids.append(i + 3).append(" 0 R ");
			objs.append(i + 3).append(" 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] >> endobj\n");
		}
		return ("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n2 0 obj << /Type /Pages /Kids [" + kids + "] /Count " + pages
				+ " >> endobj\n" + objs + "trailer << /Root 1 0 R /Info << /Title (" + title + ") >> >>\n%%EOF\n").getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] png(String name) {
		BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
		img.setRGB(0, 0, name.hashCode() & 0xffffff);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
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
