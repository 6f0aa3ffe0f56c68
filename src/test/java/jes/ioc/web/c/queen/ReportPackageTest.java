/*
 * Round-trips report packages: makeBee zips report T8_A, and beeUpload or historyUpload loads the
 * zip back, after which the database is compared with a snapshot taken before. setUp uploads the
 * template, adds a cell and two formulas to OLD, then copies OLD into NEW through setCaliber and
 * changes NEW's calc formula. That leaves the two calibers different, so a package has to carry
 * each caliber's own content. design() takes the snapshot as text lines, and level() reads the log
 * levels written by the upload's background thread. Each test builds its package before changing
 * local data, so the upload has something to restore.
 */
package jes.ioc.web.c.queen;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import jes.WebTestBase;
import jes.queen.model.ReportControl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockMultipartFile;

/** Report packages. Report T8_A with calibers 2024-01-01 and 2025-01-01. */
public class ReportPackageTest extends WebTestBase {

	/**
	 * Caliber ids are the report id, '@' and the start date; NEW is created in setUp.
	 */
	private static final String OLD = "T8_A@2024-01-01", NEW = "T8_A@2025-01-01";

	@Before
	public void setUp() throws Exception {
		deleteReports("T8");
		uploadTemplate("T8_A", template("T8", new String[][] { { "项目", "期初", "期末", "**" }, { "现金", "", "", "R1" }, { "存款", "", "", "R2" },
				{ "**", "C1", "C2" } })).andExpect(jsonPath("$.success").value(true));
		// A positional insert, so the values follow the table's column order; it gives OLD one
		// stored cell on R1/C2.
		jdbc.update("insert into beehive_cell values (?, 'R1', 'C2', 'Y', 4, 1, '', 'N', 'Y')", OLD);
		// Every formula inserted here has SYSTEM_FLAG N; the other values vary per call.
		String f = "insert into beehive_formula (CALIBER_ID, ROW_ID, COL_ID, CALC_TYPE, GROUP_ID, TYPE, SYSTEM_FLAG, CONTENT) values (?, ?, ?, ?, ?, ?, 'N', ?)";
		jdbc.update(f, OLD, "R1", "C1", "calc", "1", "1", "$R2$C1+1");
		// The verify formula has an empty ROW_ID and a null TYPE, so it is tied only to column C1.
		jdbc.update(f, OLD, "", "C1", "verify", "1", null, "$R1$C1>=0");
		// Copies OLD into a new caliber from 2025-01-01 and ends OLD on 2024-12-31.
		mvc.perform(post("/setCaliber.ajax").param("f", "*.R0101.design").param("ssId", "JRTJ").param("startDate", "2025-01-01")
				.param("endDate", "2099-12-31").param("copyCaliber", "Y").param("lastCaliberId", OLD).param("lastEndDate", "2024-12-31"))
				.andExpect(jsonPath("$.success").value(true));
		// Done after the copy, so NEW's calc reads $R2$C1+2 while OLD's keeps $R2$C1+1.
		jdbc.update("update beehive_formula set CONTENT = '$R2$C1+2' where CALIBER_ID = ? and CALC_TYPE = 'calc'", NEW);
	}

	@After
	public void tearDown() {
		deleteReports("T8");
	}

	/**
	 * Posts a readme text file with the bank name, makeType and report id; the answer body is the
	 * zip itself.
	 */
	private byte[] makeBee(String makeType) throws Exception {
		return mvc.perform(multipart("/makeBee.do").file(new MockMultipartFile("file", "制度说明.txt", null, "说明".getBytes("UTF-8")))
				.param("f", "*.R0101.makeBee").param("ssId", "JRTJ").param("bankName", "测试银行").param("makeType", makeType).param("reportIds", "T8_A"))
				.andReturn().getResponse().getContentAsByteArray();
	}

	/** The answered thread id, once its finish flag is there. */
	private String upload(String url, String f, byte[] zip, String... params) throws Exception {
		// The upload must answer success true before its result is handed to finished.
		return finished(mvc.perform(with(multipart(url).file(new MockMultipartFile("file", "bee.zip", null, zip)).param("f", f).param("ssId", "JRTJ"), params))
				.andExpect(jsonPath("$.success").value(true)));
	}

	private String level(String threadId) {
		// group_concat joins every non-FINISH level, so "INFO" means exactly one logged line at
		// INFO; two such lines would read "INFO,INFO", and none would give null.
		return jdbc.queryForObject("select group_concat(LOG_LEVEL) from jes_online_log where THREAD_ID = ? and LOG_LEVEL <> 'FINISH'", String.class, threadId);
	}

	/** The calibers and each one's rows, columns, cells and formulas. */
	private List<String> design() {
		// concat_ws leaves out NULL parts, and order by 1 sorts on the joined text, so the lines
		// come out in a fixed order.
		List<String> all = jdbc.queryForList("select concat_ws('|', CALIBER_ID, END_DATE, FIX_ROWS, MAX_COLS) from beehive_caliber where REPORT_ID = 'T8_A' order by 1", String.class);
		// Four more queries per caliber, OLD first, all appended to the caliber lines.
		for (String cal : new String[] { OLD, NEW }) {
			for (String sql : new String[] { "select concat_ws('|', ROW_ID, ROW_NAME, REAL_ROW_NUM) from beehive_row where CALIBER_ID = ? order by 1",
					"select concat_ws('|', COL_ID, COL_NAME, REAL_COL_NUM, COL_WIDTH) from beehive_column where CALIBER_ID = ? order by 1",
					"select concat_ws('|', ROW_ID, COL_ID, READ_ONLY, PRECISION_NUM, UNIT, IN_REPORT) from beehive_cell where CALIBER_ID = ? order by 1",
					"select concat_ws('|', CALC_TYPE, ROW_ID, COL_ID, GROUP_ID, SYSTEM_FLAG, CONTENT) from beehive_formula where CALIBER_ID = ? order by 1" }) {
				all.addAll(jdbc.queryForList(sql, String.class, cal));
			}
		}
		return all;
	}

	@Test
	public void makeBeeDeleteAndBeeUpload() throws Exception {
		// Non-default layout values on OLD, which the restore must bring back exactly.
		jdbc.update("update beehive_caliber set FIX_ROWS = 1, MAX_COLS = 9 where CALIBER_ID = ?", OLD);
		// history packs every caliber, one workbook per caliber start date.
		byte[] pack = makeBee("history");
		Map<String, byte[]> zip = unzip(pack);
		assertEquals("[T8_A/2024-01-01.xlsx, T8_A/2025-01-01.xlsx, T8_A/report.properties, bee.properties, 制度说明.txt]", zip.keySet().toString());
		assertEquals("说明", new String(zip.get("制度说明.txt"), "UTF-8"));
		Properties bee = new Properties();
		bee.load(new ByteArrayInputStream(zip.get("bee.properties")));
		// The bank name is stored in its encrypted form, not as plain text.
		assertEquals(ReportControl.getEncryptStr("测试银行"), bee.getProperty("bank"));
		assertEquals("JRTJ|history|T8_A", bee.getProperty("ssId") + "|" + bee.getProperty("makeType") + "|" + bee.getProperty("reportIds"));

		List<String> design = design();
		// Two caliber lines plus two rows and two columns for each caliber make 10; the cells and
		// formulas of both calibers make up the other 6.
		assertEquals(16, design.size());
		// The whole report row, kept to compare column by column after the restore.
		Map<String, Object> report = jdbc.queryForMap("select * from beehive_report where REPORT_ID = 'T8_A'");
		mvc.perform(post("/deleteReport.ajax").param("f", "*.R0101.delete").param("reportId", "T8_A").param("deleteMess", "T8"))
				.andExpect(jsonPath("$.success").value(true));
		// With the report deleted, cover loads it back entirely from the package.
		String threadId = upload("/beeUpload.do", "*.R0101.beeUpload", pack, "coverOrskip", "cover");
		assertEquals("INFO", level(threadId));
		assertEquals(design, design());
		assertEquals(report, jdbc.queryForMap("select * from beehive_report where REPORT_ID = 'T8_A'"));

		// An empty upload is refused before any thread starts, with its own message.
		mvc.perform(multipart("/beeUpload.do").file(new MockMultipartFile("file", "bee.zip", null, new byte[0])).param("f", "*.R0101.beeUpload")
				.param("ssId", "JRTJ").param("coverOrskip", "cover")).andExpect(jsonPath("$.success").value(false))
				.andExpect(jsonPath("$.msg").value("文件为空请重新上传！"));
		// without the cover/skip choice nothing is started
		mvc.perform(multipart("/beeUpload.do").file(new MockMultipartFile("file", "bee.zip", null, pack)).param("f", "*.R0101.beeUpload")
				.param("ssId", "JRTJ")).andExpect(jsonPath("$.success").value(false));
	}

	@Test
	public void beeUploadUpdateKeepsLocalFormula() throws Exception {
		// Packed before the local edits, so the package holds NEW's calc $R2$C1+2.
		byte[] pack = makeBee("newest");
		// A local-only verify formula that update with copyFormula must keep, while the deleted
		// calc must come back from the package.
		jdbc.update("insert into beehive_formula (CALIBER_ID, ROW_ID, COL_ID, CALC_TYPE, GROUP_ID, SYSTEM_FLAG, CONTENT) values (?, 'R2', 'C2', 'verify', '1', 'N', '$R2$C2>0')", NEW);
		jdbc.update("delete from beehive_formula where CALIBER_ID = ? and CALC_TYPE = 'calc'", NEW);
		String threadId = upload("/beeUpload.do", "*.R0101.beeUpload", pack, "coverOrskip", "update", "copyFormula", "Y", "precisionNum", "4");
		assertEquals("INFO", level(threadId));
		// Sorted verify before calc and R2 before the empty row id: the local verify, the packaged
		// column verify, then the restored calc.
		assertEquals("[R2.C2.$R2$C2>0, .C1.$R1$C1>=0, R1.C1.$R2$C1+2]", jdbc.queryForList("select concat_ws('.', ROW_ID, COL_ID, CONTENT) from beehive_formula"
				+ " where CALIBER_ID = ? order by CALC_TYPE desc, ROW_ID desc", String.class, NEW).toString());
		// The precisionNum sent with the upload lands on the report row.
		assertEquals(4, (int) jdbc.queryForObject("select PRECISION_NUM from beehive_report where REPORT_ID = 'T8_A'", Integer.class));
	}

	/** Skip leaves the existing 2024 caliber as it was; 2025, deleted before, comes back, the end dates chained. */
	@Test
	public void historyUploadSkip() throws Exception {
		// Package and snapshot are both taken before NEW is deleted and OLD's row is renamed.
		byte[] pack = makeBee("history");
		List<String> design = design();
		// Deleting NEW gives OLD the end date 2099-12-31.
		mvc.perform(post("/deleteCaliber.ajax").param("f", "*.R0101.delete").param("ssId", "JRTJ").param("caliberId", NEW)
				.param("lastCaliberId", OLD).param("lastEndDate", "2099-12-31"));
		// A local change that skip must leave in place.
		jdbc.update("update beehive_row set ROW_NAME = '库存现金' where CALIBER_ID = ? and ROW_ID = 'R1'", OLD);
		String threadId = upload("/historyUpload.do", "*.R0101.pastUpload", pack, "coverOrskip", "skip");
		assertEquals("INFO", level(threadId));
		// replaceFirst changes only the first "R1|现金", which is OLD's row because OLD's lines come
		// first in the snapshot; everything else, NEW and OLD's end date of 2024-12-31 included,
		// must match the original.
		assertEquals(design.toString().replaceFirst("R1\\|现金", "R1|库存现金"), design().toString());
		// Without coverOrskip the history upload is refused.
		mvc.perform(multipart("/historyUpload.do").file(new MockMultipartFile("file", "bee.zip", null, pack)).param("f", "*.R0101.pastUpload")
				.param("ssId", "JRTJ")).andExpect(jsonPath("$.success").value(false));
	}
}
