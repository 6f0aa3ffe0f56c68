/*
 * Drives report design through Excel, against the database, for reports whose ids start with T5_.
 * Setup uploads T5_A from a small template and adds a cell style and four formulas by JDBC. Tests
 * then download templates, quick exports, formula zips and full workbooks, and upload them again.
 * Results are compared through design, which flattens a caliber into strings without its id, so
 * two calibers compare with equals. Background uploads reply with a thread id whose jes_online_log
 * lines are checked.
 */
package jes.ioc.web.c.queen;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jes.WebTestBase;

import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.ResultActions;

/** Report design in Excel. Reports T5_…; the template has a header row, row names and stars. */
public class ReportDesignExcelTest extends WebTestBase {

	/**
	 * The caliber of T5_A, created by the setup upload. The tests read T5_B@2024-01-01 and
	 * T5_T@2024-01-01 in the same form.
	 */
	private static final String CAL = "T5_A@2024-01-01";

	private static byte[] template() throws Exception {
		// The header row names the columns, the "**" column holds the row ids R1 and R2, and the
		// last row, which starts with "**", holds the column ids C1 and C2. As the upload test
		// shows, R1 lands on row 2 and C1 on column 2.
		return template("T5", new String[][] { { "项目", "期初", "期末", "**" }, { "现金", "", "", "R1" }, { "存款", "", "", "R2" }, { "**", "C1", "C2" } });
	}

	private byte[] download(String url, String f, String... params) throws Exception {
		// params alternate names and values, as every call here passes them, and go onto the GET
		// beside f. The body bytes are returned whatever the status.
		return mvc.perform(with(get(url).param("f", f), params)).andReturn().getResponse().getContentAsByteArray();
	}

	private static List<String> sheetNames(byte[] book) throws Exception {
		// WorkbookFactory detects the format, and the names come back in sheet order, which the
		// sheet list asserts depend on.
		Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(book));
		List<String> names = new ArrayList<String>();
		for (Sheet s : wb) {
			names.add(s.getSheetName());
		}
		return names;
	}

	/** The caliber's design without its id: rows, columns, cells, formulas. */
	private List<String> design(String caliberId) {
		List<String> all = new ArrayList<String>();
		// concat_ws drops NULL fields, which is why nullable fields go through coalesce: a NULL
		// EXPEND_FLAG becomes an empty trailing field instead of vanishing. ROW_NAME is not
		// coalesced, so a nameless row yields R1|2|. Formulas are sorted by the whole joined
		// string.
		for (String sql : new String[] { "select concat_ws('|', ROW_ID, ROW_NAME, REAL_ROW_NUM, coalesce(EXPEND_FLAG,'')) from beehive_row where CALIBER_ID = ? order by ROW_ID",
				"select concat_ws('|', COL_ID, COL_NAME, REAL_COL_NUM, COL_WIDTH, coalesce(DATA_TYPE,''), coalesce(EXPEND_FLAG,'')) from beehive_column where CALIBER_ID = ? order by COL_ID",
				"select concat_ws('|', ROW_ID, COL_ID, READ_ONLY, PRECISION_NUM, UNIT, VIEW_FORMAT, DATA_TYPE, IN_REPORT) from beehive_cell where CALIBER_ID = ? order by ROW_ID, COL_ID",
				"select concat_ws('|', CALC_TYPE, ROW_ID, COL_ID, GROUP_ID, SYSTEM_FLAG, CONTENT, coalesce(CONTENT_DESC,'')) from beehive_formula where CALIBER_ID = ? order by 1" }) {
			all.addAll(jdbc.queryForList(sql, String.class, caliberId));
		}
		return all;
	}

	private byte[] storedTemplate() {
		return jdbc.queryForObject("select EXCEL_TEMPLATE from beehive_caliber where CALIBER_ID = ?", byte[].class, CAL);
	}

	/** T5_A from the template, with a cell style and formulas of a cell, a row and a column. */
	@Before
	public void setUp() throws Exception {
		// Deleting first clears whatever an interrupted earlier run left behind.
		deleteReports("T5");
		uploadTemplate("T5_A", template()).andExpect(jsonPath("$.success").value(true));
		// A style for cell R1C2 in beehive_cell column order; design reads it back as
		// R1|C2|Y|4|1||N|Y.
		jdbc.update("insert into beehive_cell values (?, 'R1', 'C2', 'Y', 4, 1, '', 'N', 'Y')", CAL);
		String f = "insert into beehive_formula (CALIBER_ID, ROW_ID, COL_ID, CALC_TYPE, GROUP_ID, SYSTEM_FLAG, CONTENT, CONTENT_DESC) values (?, ?, ?, ?, ?, 'N', ?, ?)";
		// Four formulas: the cell R1C1, the cell R2C2 with a description, a row formula on R2
		// (empty COL_ID), and a verify formula on column C1 (empty ROW_ID).
		jdbc.update(f, CAL, "R1", "C1", "calc", "1", "$R2$C1+1", null);
		jdbc.update(f, CAL, "R2", "C2", "calc", "2", "$R1$C1*2", "双倍");
		jdbc.update(f, CAL, "R2", "", "calc", "1", "$R2$C1", null);
		jdbc.update(f, CAL, "", "C1", "verify", "1", "$R1$C1>=0", null);
	}

	@After
	public void tearDown() {
		deleteReports("T5");
	}

	@Test
	public void uploadReportTemplet() throws Exception {
		// The first four lines are rows, then columns: R1 at row 2, R2 at 3, C1 at column 2 and C2
		// at 3, each column with width 0.
		assertEquals("[R1|现金|2|, R2|存款|3|, C1|期初|2|0||, C2|期末|3|0||]", design(CAL).subList(0, 4).toString());
		assertEquals("[T5]", sheetNames(storedTemplate()).toString());
		// The upload wrote one audit entry naming the caliber.
		assertEquals(1, (int) jdbc.queryForObject("select count(*) from jes_audit_log where OPER_OBJECT_KEY like '%T5\\_A@%'", Integer.class));
		// A second upload with the same id is refused with a message containing 已存在, and a request
		// without a file fails with 报表模板导入解析失败!.
		uploadTemplate("T5_A", template()).andExpect(jsonPath("$.success").value(false)).andExpect(jsonPath("$.msg", containsString("已存在")));
		mvc.perform(multipart("/uploadReportTemplet.do").param("f", "*.R0101.upload").param("reportId", "T5_N").param("startDate", "2024-01-01")
				.param("ssId", "JRTJ")).andExpect(jsonPath("$.success").value(false)).andExpect(jsonPath("$.msg").value("报表模板导入解析失败!"));
	}

	@Test
	public void exportReportTempletByCaliber() throws Exception {
		// The stored template comes back byte for byte.
		assertArrayEquals(storedTemplate(), download("/exportReportTempletByCaliber.do", "*.R0101.design", "caliberId", CAL));
	}

	@Test
	public void exportQuick() throws Exception {
		byte[] all = download("/exportQuick.do", "*.R0101.design", "caliberId", CAL, "reportId", "T5_A", "type", "all", "formulas", "calc,verify");
		// Type all with formulas calc,verify yields the template, the style and rowIdColId sheets,
		// and one sheet per requested formula type.
		assertEquals("[T5, style, rowIdColId, calc, verify]", sheetNames(all).toString());
		Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(all));
		// Quick sheets mirror the template grid: row index 1 is R1 and column index 2 is C2. The
		// star column 3 holds R1's id#name#expand flag. Cell (1,2) holds the R1C2 style, with its
		// empty VIEW_FORMAT left between two #.
		assertEquals("R1#现金#", wb.getSheet("style").getRow(1).getCell(3).getStringCellValue());
		assertEquals("Y#4#1##N#Y", wb.getSheet("style").getRow(1).getCell(2).getStringCellValue());
		assertEquals("R1#C2", wb.getSheet("rowIdColId").getRow(1).getCell(2).getStringCellValue());
		assertEquals("R2#C1", wb.getSheet("rowIdColId").getRow(2).getCell(1).getStringCellValue());
		// A formula reads group#content, with #description added only when one exists. The R2 row
		// formula sits in the star column at (2,3), and the C1 column formula in the bottom star
		// row at (3,1).
		assertEquals("2#$R1$C1*2#双倍", wb.getSheet("calc").getRow(2).getCell(2).getStringCellValue());
		assertEquals("1#$R2$C1", wb.getSheet("calc").getRow(2).getCell(3).getStringCellValue());
		assertEquals("1#$R1$C1>=0", wb.getSheet("verify").getRow(3).getCell(1).getStringCellValue());
		// Type calc alone gives only that sheet, and type template only the template.
		assertEquals("[calc]", sheetNames(download("/exportQuick.do", "*.R0101.design", "caliberId", CAL, "reportId", "T5_A", "type", "calc")).toString());
		assertEquals("[T5]", sheetNames(download("/exportQuick.do", "*.R0101.design", "caliberId", CAL, "reportId", "T5_A", "type", "template")).toString());
	}

	/** Only the top star: the rows, no columns; exported, the stars get their alignment and the other cells keep theirs. */
	@Test
	public void templateWithoutBottomStar() throws Exception {
		uploadTemplate("T5_T", template("T5", new String[][] { { "项目", "期初", "**" }, { "现金", "", "R1" } })).andExpect(jsonPath("$.success").value(true));
		// Without a bottom star, the upload stores row R1 at row 2 with a NULL name and no
		// columns, cells or formulas.
		assertEquals("[R1|2|]", design("T5_T@2024-01-01").toString());
		Sheet s = WorkbookFactory.create(new ByteArrayInputStream(download("/exportQuick.do", "*.R0101.design", "caliberId", "T5_T@2024-01-01",
				"reportId", "T5_T", "type", "template"))).getSheetAt(0);
		// Cell (2,0), below the last data row, is left aligned, while the row name cell (1,0)
		// keeps GENERAL.
		assertEquals(HorizontalAlignment.LEFT, s.getRow(2).getCell(0).getCellStyle().getAlignment());
		assertEquals(HorizontalAlignment.GENERAL, s.getRow(1).getCell(0).getCellStyle().getAlignment());
	}

	/** Export all, upload it as a new report: the same design. */
	@Test
	public void roundTripAll() throws Exception {
		byte[] all = download("/exportQuick.do", "*.R0101.design", "caliberId", CAL, "reportId", "T5_A", "type", "all");
		// Type all without a formulas parameter gives 10 sheets.
		assertEquals(10, sheetNames(all).size());
		uploadTemplate("T5_B", all).andExpect(jsonPath("$.success").value(true));
		List<String> a = design(CAL);
		// 9 lines: 2 rows, 2 columns, 1 cell and 4 formulas.
		assertEquals(9, a.size());
		assertEquals(a, design("T5_B@2024-01-01"));
	}

	@Test
	public void repeatedRowIdRefused() throws Exception {
		Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(download("/exportQuick.do", "*.R0101.design", "caliberId", CAL, "reportId", "T5_A", "type", "all")));
		// Row 2 of the style sheet is R2's line; writing R1#现金# into its star cell gives the
		// workbook two R1 rows.
		wb.getSheet("style").getRow(2).getCell(3).setCellValue("R1#现金#");
		uploadTemplate("T5_C", bytes(wb)).andExpect(jsonPath("$.success").value(false)).andExpect(jsonPath("$.msg", containsString("重复主键")));
		// The refused upload leaves no report row behind.
		assertEquals(0, (int) jdbc.queryForObject("select count(*) from beehive_report where REPORT_ID = 'T5_C'", Integer.class));
	}

	@Test
	public void uploadQuick() throws Exception {
		Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(download("/exportQuick.do", "*.R0101.design", "caliberId", CAL, "reportId", "T5_A", "type", "calc")));
		Sheet calc = wb.getSheet("calc");
		// R1C1 gets a new formula, R1C2 two lines, R2C2 is cleared, and R2C1 gets a line without
		// '#'.
		calc.getRow(1).getCell(1).setCellValue("1#$R2$C1+2");
		calc.getRow(1).getCell(2).setCellValue("1#$R1$C1\n12#$R1$C1");
		calc.getRow(2).getCell(2).setCellValue("");
		calc.getRow(2).getCell(1).setCellValue("$R2$C1+3");
		// One of five entries fails, at 第2行第3列, which counts from 1: row index 1, column index 2,
		// the two-line R1C2 cell, which keeps one $R1$C1 formula. Ordered by ROW_ID and COL_ID
		// descending, R1 lists C2 before C1, and R2 lists C2, C1 and then its row formula.
		mvc.perform(multipart("/uploadQuick.do").file(new MockMultipartFile("file", "calc.xlsx", null, bytes(wb))).param("f", "*.R0101.design")
				.param("ssId", "JRTJ").param("caliberId", CAL).param("reportId", "T5_A").param("type", "calc"))
				.andExpect(jsonPath("$.success").value(false)).andExpect(jsonPath("$.msg", containsString("成功导入4条，失败1条")))
				.andExpect(jsonPath("$.msg", containsString("第2行第3列,解析行公式错误")));
		// single save: the cells in the sheet are replaced, R2.C2 (blank in the sheet) keeps its formula; a line without '#' is all content
		assertEquals("[$R1$C1, $R2$C1+2, $R1$C1*2, $R2$C1+3, $R2$C1]", jdbc.queryForList("select CONTENT from beehive_formula where CALIBER_ID = ? and CALC_TYPE = 'calc'"
				+ " order by ROW_ID, COL_ID desc", String.class, CAL).toString());

		Workbook style = WorkbookFactory.create(new ByteArrayInputStream(download("/exportQuick.do", "*.R0101.design", "caliberId", CAL, "reportId", "T5_A", "type", "style")));
		style.getSheet("style").getRow(2).getCell(1).setCellValue("Y#2#1##N#Y");
		mvc.perform(multipart("/uploadQuick.do").file(new MockMultipartFile("file", "style.xlsx", null, bytes(style))).param("f", "*.R0101.design")
				.param("ssId", "JRTJ").param("caliberId", CAL).param("reportId", "T5_A").param("type", "style"))
				.andExpect(jsonPath("$.success").value(true)).andExpect(jsonPath("$.msg").value("行2条，列2条"));
		assertEquals("[R1|C2|Y|4|1||N|Y, R2|C1|Y|2|1||N|Y]", design(CAL).subList(4, 6).toString());

		// a template whose column ids repeat is refused, and the rows saved before the columns are taken back
		mvc.perform(multipart("/uploadQuick.do").file(new MockMultipartFile("file", "t.xlsx", null, template("T5", new String[][] {
				{ "项目", "期初", "期末", "**" }, { "现金", "", "", "R9" }, { "**", "C1", "C1" } }))).param("f", "*.R0101.design")
				.param("ssId", "JRTJ").param("caliberId", CAL).param("reportId", "T5_A").param("type", "template"))
				.andExpect(jsonPath("$.success").value(false));
		// R9 from the refused template is absent, and R1 and R2 keep their names and positions.
		assertEquals("[R1|现金|2|, R2|存款|3|]", design(CAL).subList(0, 2).toString());
	}

	@Test
	public void bacthExportFormulaAndUploadFormulas() throws Exception {
		jdbc.update("insert into beehive_report (REPORT_ID, SS_ID) values ('T5_E', 'JRTJ')");
		// This caliber's EXCEL_TEMPLATE is plain text, not a workbook, yet the zip still holds one
		// entry per report.
		jdbc.update("insert into beehive_caliber (CALIBER_ID, REPORT_ID, START_DATE, EXCEL_TEMPLATE) values ('T5_E@2024-01-01', 'T5_E', '2024-01-01', 'no workbook')");
		Map<String, byte[]> zip = unzip(download("/bacthExportFormula.do", "*.R0101.bacthExportFormula", "ssId", "JRTJ", "reportIds", "T5_A,T5_E"));
		assertEquals(2, zip.size());
		// T5_A's formula workbook has 7 sheets, among them calc, verify and trace.
		assertEquals(7, sheetNames(zip.get("T5_A_formula.xlsx")).size());
		assertTrue(sheetNames(zip.get("T5_A_formula.xlsx")).containsAll(java.util.Arrays.asList("calc", "verify", "trace")));

		byte[] formulas = download("/bacthExportFormula.do", "*.R0101.bacthExportFormula", "ssId", "JRTJ", "reportIds", "T5_A");
		// Every content is overwritten with x, so the upload must bring the exported formulas
		// back.
		jdbc.update("update beehive_formula set CONTENT = 'x' where CALIBER_ID = ?", CAL);
		String threadId = threadDone(mvc.perform(multipart("/uploadFormulas.do").file(new MockMultipartFile("file", "f.zip", null, formulas))
				.param("f", "*.R0101.uploadFormulas").param("ssId", "JRTJ").param("flag", "N")));
		// queryForObject demands exactly one line besides FINISH, so the upload logged a single
		// INFO line.
		assertEquals("INFO", jdbc.queryForObject("select LOG_LEVEL from jes_online_log where THREAD_ID = ? and LOG_LEVEL <> 'FINISH'", String.class, threadId));
		// Sorted by CALC_TYPE, ROW_ID and COL_ID with empty ids first: calc R1C1, calc row R2,
		// calc R2C2, then the verify formula on C1.
		assertEquals("[$R2$C1+1, $R2$C1, $R1$C1*2, $R1$C1>=0]", jdbc.queryForList("select CONTENT from beehive_formula where CALIBER_ID = ?"
				+ " order by CALC_TYPE, ROW_ID, COL_ID", String.class, CAL).toString());
	}

	@Test
	public void makeExcelAndExcelUpload() throws Exception {
		// makeExcel zips one workbook per report, named reportId.xlsx, with the same 10 sheets
		// that export all produces.
		byte[] zip = download("/makeExcel.do", "*.R0101.makeExcel", "ssId", "JRTJ", "reportIds", "T5_A");
		byte[] book = unzip(zip).get("T5_A.xlsx");
		assertNotNull(book);
		assertEquals(10, sheetNames(book).size());

		List<String> a = design(CAL);
		// With the formulas deleted, uploading the zip must restore the whole design to equal a.
		jdbc.update("delete from beehive_formula where CALIBER_ID = ?", CAL);
		String threadId = threadDone(mvc.perform(multipart("/excelUpload.do").file(new MockMultipartFile("file", "JRTJ.zip", null, zip))
				.param("f", "*.R0101.excelUpload").param("ssId", "JRTJ")));
		assertEquals(a, design(CAL));
		assertEquals("INFO", jdbc.queryForObject("select LOG_LEVEL from jes_online_log where THREAD_ID = ? and LOG_CONTENT like '[T5\\_A@%'", String.class, threadId));

		// The same workbook uploaded on its own as T5_X.xlsx logs one ERROR line.
		threadId = threadDone(mvc.perform(multipart("/excelUpload.do").file(new MockMultipartFile("file", "T5_X.xlsx", null, book))
				.param("f", "*.R0101.excelUpload").param("ssId", "JRTJ")));
		assertEquals("ERROR", jdbc.queryForObject("select LOG_LEVEL from jes_online_log where THREAD_ID = ? and LOG_LEVEL <> 'FINISH'", String.class, threadId));
	}

	private String threadDone(ResultActions answer) throws Exception {
		// The upload must answer success true; finished then supplies the thread id that the log
		// queries use.
		return finished(answer.andExpect(jsonPath("$.success").value(true)));
	}
}
