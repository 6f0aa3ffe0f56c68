package jes.ioc.web.c.queen;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jes.WebTestBase;
import jes.queen.model.ReportControl;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockMultipartHttpServletRequestBuilder;
import org.springframework.util.StreamUtils;

/** Issue 8: report packages. Report T8_A with calibers 2024-01-01 and 2025-01-01. */
public class ReportPackageTest extends WebTestBase {

	private static final String OLD = "T8_A@2024-01-01", NEW = "T8_A@2025-01-01";

	private final List<String> threads = new ArrayList<String>();

	private void clean() {
		for (String t : new String[] { "beehive_formula", "beehive_dept_cell", "beehive_cell", "beehive_column", "beehive_row", "beehive_caliber" }) {
			jdbc.update("delete from " + t + " where CALIBER_ID like 'T8\\_%'");
		}
		jdbc.update("delete from beehive_report where REPORT_ID like 'T8\\_%'");
		jdbc.update("delete from jes_audit_log where OPER_OBJECT_KEY like '%T8\\_%'");
		for (String threadId : threads) {
			jdbc.update("delete from jes_online_log where THREAD_ID = ?", threadId);
		}
	}

	@Before
	public void setUp() throws Exception {
		clean();
		Workbook wb = new XSSFWorkbook();
		Sheet s = wb.createSheet("T8");
		String[][] grid = { { "项目", "期初", "期末", "**" }, { "现金", "", "", "R1" }, { "存款", "", "", "R2" }, { "**", "C1", "C2" } };
		for (int r = 0; r < grid.length; r++) {
			for (int c = 0; c < grid[r].length; c++) {
				(c == 0 ? s.createRow(r) : s.getRow(r)).createCell(c).setCellValue(grid[r][c]);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		wb.write(out);
		mvc.perform(multipart("/uploadReportTemplet.do").file(new MockMultipartFile("file", "T8_A.xlsx", null, out.toByteArray()))
				.param("f", "*.R0101.upload").param("reportId", "T8_A").param("startDate", "2024-01-01").param("ssId", "JRTJ"))
				.andExpect(jsonPath("$.success").value(true));
		jdbc.update("insert into beehive_cell values (?, 'R1', 'C2', 'Y', 4, 1, '', 'N', 'Y')", OLD);
		String f = "insert into beehive_formula (CALIBER_ID, ROW_ID, COL_ID, CALC_TYPE, GROUP_ID, TYPE, SYSTEM_FLAG, CONTENT) values (?, ?, ?, ?, ?, ?, 'N', ?)";
		jdbc.update(f, OLD, "R1", "C1", "calc", "1", "1", "$R2$C1+1");
		jdbc.update(f, OLD, "", "C1", "verify", "1", null, "$R1$C1>=0");
		mvc.perform(post("/setCaliber.ajax").param("f", "*.R0101.design").param("ssId", "JRTJ").param("startDate", "2025-01-01")
				.param("endDate", "2099-12-31").param("copyCaliber", "Y").param("lastCaliberId", OLD).param("lastEndDate", "2024-12-31"))
				.andExpect(jsonPath("$.success").value(true));
		jdbc.update("update beehive_formula set CONTENT = '$R2$C1+2' where CALIBER_ID = ? and CALC_TYPE = 'calc'", NEW);
	}

	@After
	public void tearDown() {
		clean();
	}

	private byte[] makeBee(String makeType) throws Exception {
		return mvc.perform(multipart("/makeBee.do").file(new MockMultipartFile("file", "制度说明.txt", null, "说明".getBytes("UTF-8")))
				.param("f", "*.R0101.makeBee").param("ssId", "JRTJ").param("bankName", "测试银行").param("makeType", makeType).param("reportIds", "T8_A"))
				.andReturn().getResponse().getContentAsByteArray();
	}

	/** The answered thread id, once its finish flag is there. */
	private String upload(String url, String f, byte[] zip, String... params) throws Exception {
		MockMultipartHttpServletRequestBuilder b = multipart(url).file(new MockMultipartFile("file", "bee.zip", null, zip));
		b.param("f", f).param("ssId", "JRTJ");
		for (int i = 0; i < params.length; i += 2) {
			b.param(params[i], params[i + 1]);
		}
		ResultActions answer = mvc.perform(b).andExpect(jsonPath("$.success").value(true));
		String threadId = com.jayway.jsonpath.JsonPath.read(answer.andReturn().getResponse().getContentAsString(), "$.msg");
		threads.add(threadId);
		for (int i = 0; i < 100 && jdbc.queryForObject("select count(*) from jes_online_log where THREAD_ID = ? and LOG_LEVEL = 'FINISH'",
				Integer.class, threadId) == 0; i++) {
			Thread.sleep(100);
		}
		return threadId;
	}

	private String level(String threadId) {
		return jdbc.queryForObject("select group_concat(LOG_LEVEL) from jes_online_log where THREAD_ID = ? and LOG_LEVEL <> 'FINISH'", String.class, threadId);
	}

	/** The calibers and each one's rows, columns, cells and formulas. */
	private List<String> design() {
		List<String> all = jdbc.queryForList("select concat_ws('|', CALIBER_ID, END_DATE, FIX_ROWS, MAX_COLS) from beehive_caliber where REPORT_ID = 'T8_A' order by 1", String.class);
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
		jdbc.update("update beehive_caliber set FIX_ROWS = 1, MAX_COLS = 9 where CALIBER_ID = ?", OLD);
		byte[] pack = makeBee("history");
		Map<String, byte[]> zip = new TreeMap<String, byte[]>();
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(pack), java.nio.charset.Charset.forName("GBK"));
		for (ZipEntry e; (e = in.getNextEntry()) != null;) {
			zip.put(e.getName(), StreamUtils.copyToByteArray(in));
		}
		assertEquals("[T8_A/2024-01-01.xlsx, T8_A/2025-01-01.xlsx, T8_A/report.properties, bee.properties, 制度说明.txt]", zip.keySet().toString());
		assertEquals("说明", new String(zip.get("制度说明.txt"), "UTF-8"));
		Properties bee = new Properties();
		bee.load(new ByteArrayInputStream(zip.get("bee.properties")));
		assertEquals(ReportControl.getEncryptStr("测试银行"), bee.getProperty("bank"));
		assertEquals("JRTJ|history|T8_A", bee.getProperty("ssId") + "|" + bee.getProperty("makeType") + "|" + bee.getProperty("reportIds"));

		List<String> design = design();
		assertEquals(16, design.size());
		Map<String, Object> report = jdbc.queryForMap("select * from beehive_report where REPORT_ID = 'T8_A'");
		mvc.perform(post("/deleteReport.ajax").param("f", "*.R0101.delete").param("reportId", "T8_A").param("deleteMess", "T8"))
				.andExpect(jsonPath("$.success").value(true));
		String threadId = upload("/beeUpload.do", "*.R0101.beeUpload", pack, "coverOrskip", "cover");
		assertEquals("INFO", level(threadId));
		assertEquals(design, design());
		assertEquals(report, jdbc.queryForMap("select * from beehive_report where REPORT_ID = 'T8_A'"));

		mvc.perform(multipart("/beeUpload.do").file(new MockMultipartFile("file", "bee.zip", null, new byte[0])).param("f", "*.R0101.beeUpload")
				.param("ssId", "JRTJ").param("coverOrskip", "cover")).andExpect(jsonPath("$.success").value(false))
				.andExpect(jsonPath("$.msg").value("文件为空请重新上传！"));
	}

	@Test
	public void beeUploadUpdateKeepsLocalFormula() throws Exception {
		byte[] pack = makeBee("newest");
		jdbc.update("insert into beehive_formula (CALIBER_ID, ROW_ID, COL_ID, CALC_TYPE, GROUP_ID, SYSTEM_FLAG, CONTENT) values (?, 'R2', 'C2', 'verify', '1', 'N', '$R2$C2>0')", NEW);
		jdbc.update("delete from beehive_formula where CALIBER_ID = ? and CALC_TYPE = 'calc'", NEW);
		String threadId = upload("/beeUpload.do", "*.R0101.beeUpload", pack, "coverOrskip", "update", "copyFormula", "Y", "precisionNum", "4");
		assertEquals("INFO", level(threadId));
		assertEquals("[R2.C2.$R2$C2>0, .C1.$R1$C1>=0, R1.C1.$R2$C1+2]", jdbc.queryForList("select concat_ws('.', ROW_ID, COL_ID, CONTENT) from beehive_formula"
				+ " where CALIBER_ID = ? order by CALC_TYPE desc, ROW_ID desc", String.class, NEW).toString());
		assertEquals(4, (int) jdbc.queryForObject("select PRECISION_NUM from beehive_report where REPORT_ID = 'T8_A'", Integer.class));
	}

	/** Skip leaves the existing 2024 caliber as it was; 2025, deleted before, comes back, the end dates chained. */
	@Test
	public void historyUploadSkip() throws Exception {
		byte[] pack = makeBee("history");
		List<String> design = design();
		mvc.perform(post("/deleteCaliber.ajax").param("f", "*.R0101.delete").param("ssId", "JRTJ").param("caliberId", NEW)
				.param("lastCaliberId", OLD).param("lastEndDate", "2099-12-31"));
		jdbc.update("update beehive_row set ROW_NAME = '库存现金' where CALIBER_ID = ? and ROW_ID = 'R1'", OLD);
		String threadId = upload("/historyUpload.do", "*.R0101.pastUpload", pack, "coverOrskip", "skip");
		assertEquals("INFO", level(threadId));
		assertEquals(design.toString().replaceFirst("R1\\|现金", "R1|库存现金"), design().toString());
	}
}
