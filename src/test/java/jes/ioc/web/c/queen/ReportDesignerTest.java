/*
 * Drives the report designer's web endpoints through MockMvc against the database, on report T6_A,
 * whose template is uploaded again before every test. Each test sends requests through call or
 * text, which put the f value and the given name/value pairs on the request. The tests then check
 * the JSON, the page text, or rows counted straight from the tables. The tests share nothing but
 * the database, so each one starts from the freshly uploaded state: one caliber, CAL, with rows
 * R1, R2 and columns C1, C2. cleanUp runs both before the upload and after each test, removing the
 * T6 reports and the dictionary and index rows that some tests add.
 */
package jes.ioc.web.c.queen;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import jes.WebTestBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** The report designer, on report T6_A made by the template upload (rows R1, R2 at 2, 3; columns C1, C2 at 2, 3). */
public class ReportDesignerTest extends WebTestBase {

	/**
	 * Caliber ids are the report id, '@' and the caliber's start date; the upload is expected to
	 * open the first caliber on 2024-01-01, and setCaliber below builds T6_A@2025-01-01 the same
	 * way from its startDate.
	 */
	private static final String CAL = "T6_A@2024-01-01";

	@Before
	public void uploadReport() throws Exception {
		// Clearing first lets the upload succeed even when an earlier run stopped before its
		// @After and left T6 rows behind.
		cleanUp();
		// Data rows carry their row id in the fourth cell and the last row carries the column ids
		// under the two value columns, which gives R1 at row 2 and C1 at column 2; the upload
		// answers JSON text with success true.
		uploadTemplate("T6_A", template("T6", new String[][] { { "项目", "期初", "期末", "**" }, { "贷款", "", "", "R1" }, { "存款", "", "", "R2" },
				{ "**", "C1", "C2" } })).andExpect(content().string(containsString("\"success\":true")));
	}

	@After
	public void cleanUp() {
		deleteReports("T6");
		jdbc.update("delete from jes_dictionary where DICT_TYPE_ID = 'T6_DT'");
		jdbc.update("delete from jes_dict_type where DICT_TYPE_ID = 'T6_DT'");
		// The doubled backslash reaches SQL as \_, so LIKE matches a literal "T6_" prefix rather
		// than any character after T6.
		jdbc.update("delete from jes_index_info where INDEX_CODE like 'T6\\_%'");
	}

	/**
	 * Every request here gets an f value such as *.R0101.design before the name/value pairs, which
	 * callers always pass as alternating names and values.
	 */
	private ResultActions call(MockHttpServletRequestBuilder b, String f, String... params) throws Exception {
		return mvc.perform(with(b.param("f", f), params));
	}

	/**
	 * Gives the whole answer body as a string, used where a page script is searched with contains
	 * rather than parsed as JSON.
	 */
	private String text(MockHttpServletRequestBuilder b, String f, String... params) throws Exception {
		return call(b, f, params).andReturn().getResponse().getContentAsString();
	}

	/**
	 * count(*) always yields exactly one row, so queryForObject never finds the empty or multi-row
	 * result it would reject.
	 */
	private int count(String sql) {
		return jdbc.queryForObject(sql, Integer.class);
	}

	@Test
	public void listPageAndList() throws Exception {
		// The list page is script text, checked below for fixed fragments rather than parsed.
		String js = text(get("/reportDesignList.do"), "*.R0101.query", "ssId", "JRTJ");
		// no licence: the 普通使用 switches, only uploadReport on
		assertEquals(true, js.contains("if (on('true') || on('false'))") && js.contains("\"2099-12-31\"") && js.contains("function onlineLogWin"));
		// The like filter on REPORT_ID matches the uploaded report, so the first page of at most
		// five rows has exactly one entry.
		call(get("/getReportDesignList.ajax"), "*.R0101.query", "ssId", "JRTJ", "start", "0", "limit", "5", "f.REPORT_ID:like", "T6_A")
				.andExpect(jsonPath("$.total").value(1)).andExpect(jsonPath("$.datas[0].reportName").value(containsString("T6_A")));
		// The same report filtered exactly but with endDate 2000-01-01 added no longer matches.
		call(get("/getReportDesignList.ajax"), "*.R0101.query", "ssId", "JRTJ", "start", "0", "limit", "5", "f.REPORT_ID", "T6_A", "endDate", "2000-01-01")
				.andExpect(jsonPath("$.total").value(0));
	}

	@Test
	public void designerPageAndMissingTemplate() throws Exception {
		// The designer page for T6_A must carry the table, the department cell form, the
		// calculation option and the URLs its scripts call next.
		String js = text(get("/reportDesign.do"), "*.R0101.design", "ssId", "JRTJ", "reportId", "T6_A");
		for (String part : new String[] { "<table id=\"T6_A\"", "function deptCellForm", "\"deptId\":\"D01\"", "\"name\":\"sqlId\"",
				"{ id: 'calc', name: '计算' }", "<option value=\"init\">初始化</option>", "\"ssId\":\"JRTJ\"", "setCaliber.ajax", "getRows.ajax" }) {
			// The fragment is passed as the assertion message so a failure names the missing
			// piece.
			assertEquals(part, true, js.contains(part));
		}
		assertEquals(false, js.contains("<option value=\"total\">汇总</option></select>")); // the preview cannot run total
		// With the stored template cleared, both the refresh and the loader answer the upload
		// prompt as plain text instead of HTML.
		jdbc.update("update beehive_caliber set EXCEL_TEMPLATE = null where CALIBER_ID = ?", CAL);
		call(get("/refreshTemplate.ajax"), "*.R0101.design", "caliberId", CAL).andExpect(content().string("请上传模板！"));
		call(get("/loaderTemplate.ajax"), "*.R0101.design", "caliberId", CAL, "loaderType", "viewFormula").andExpect(content().string("请上传模板！"));
	}

	@Test
	public void reportInfoAndBatchEdit() throws Exception {
		// Frequency M is what the upload leaves on the report before setReportInfo changes it.
		call(get("/getReportInfo.ajax"), "*.R0101.design", "reportId", "T6_A").andExpect(jsonPath("$.data.reportFreqence").value("M"));
		// Changes name, frequency to Q and the first parameter dictionary to T6_DT; the row and an
		// audit entry are checked next.
		call(post("/setReportInfo.ajax"), "*.R0101.design", "reportId", "T6_A", "ssId", "JRTJ", "reportName", "贷款表", "reportFreqence", "Q",
				"baseUnit", "1", "precisionNum", "3", "brPara1", "T6_DT").andExpect(jsonPath("$.success").value(true));
		assertEquals(1, count("select count(*) from beehive_report where REPORT_ID = 'T6_A' and REPORT_NAME = '贷款表' and REPORT_FREQENCE = 'Q' and BR_PARA1 = 'T6_DT'"));
		// The audit key holds the report id followed by ';' and, later, the new name.
		assertEquals(1, count("select count(*) from jes_audit_log where OPER_OBJECT_KEY like '%T6_A;%贷款表%'"));
		// An empty baseUnit beside a real precisionNum still counts as a success.
		call(post("/batchUpdateReportInfo.ajax"), "*.R0101.batchReport", "reportIds", "T6_A", "precisionNum", "5", "baseUnit", "")
				.andExpect(jsonPath("$.success").value(true));
		// Both values empty; the answer is not checked, only the row afterwards.
		call(post("/batchUpdateReportInfo.ajax"), "*.R0101.batchReport", "reportIds", "T6_A", "precisionNum", "", "baseUnit", "");
		// Empty values change nothing: precision stays 5 from the first batch and BASE_UNIT stays
		// 1 from setReportInfo.
		assertEquals(1, count("select count(*) from beehive_report where REPORT_ID = 'T6_A' and PRECISION_NUM = 5 and BASE_UNIT = 1"));
	}

	@Test
	public void derivedReportAndItsParameterKeys() throws Exception {
		// One dictionary type T6_DT with a single key 14, tied to T6_A as its first parameter.
		jdbc.update("insert into jes_dict_type (DICT_TYPE_ID, DICT_TYPE_NAME, SS_ID) values ('T6_DT', '币种', 'JRTJ')");
		jdbc.update("insert into jes_dictionary (DICT_TYPE_ID, DICT_KEY, DICT_VALUE, DICT_ORDER) values ('T6_DT', '14', '美元', 1)");
		jdbc.update("update beehive_report set BR_PARA1 = 'T6_DT' where REPORT_ID = 'T6_A'");
		// The first entry is a heading; each following entry shows its key in brackets before its
		// value, here [14]美元.
		call(get("/getBrParaListKeys.ajax"), "*.R0101.getBrParaListKeys", "baseReport", "T6_A", "dictType", "", "brParaNum", "1", "ssId", "JRTJ")
				.andExpect(jsonPath("$[0].value").value("字典项")).andExpect(jsonPath("$[1].key_value").value("[14]美元"));
		// The designer page shows the report's parameter dictionary in the same [id]name form.
		assertEquals(true, text(get("/reportDesign.do"), "*.R0101.design", "ssId", "JRTJ", "reportId", "T6_A")
				.contains("\"DICT_KEY_VALUE\":\"[T6_DT]币种\""));
		// One argument array for both calls, so the second is an exact repeat of the first.
		String[] derived = { "reportId", "T6_B", "reportName", "美元贷款", "baseReport", "T6_A", "brPara1", "14" };
		call(post("/setReportBrParasInfo.ajax"), "*.R0101.setBrParas", derived).andExpect(jsonPath("$.success").value(true));
		// Creating derived report T6_B a second time is refused.
		call(post("/setReportBrParasInfo.ajax"), "*.R0101.setBrParas", derived).andExpect(jsonPath("$.success").value(false));
		// Only brPara1 changes, from 14 to 1.
		call(post("/updateReportBrParasInfo.ajax"), "*.R0101.updateBrParas", "reportId", "T6_B", "baseReport", "T6_A", "brPara1", "1")
				.andExpect(jsonPath("$.success").value(true));
		// Name and frequency survive the update; M matches the base report, which this test leaves
		// unchanged.
		assertEquals(1, count("select count(*) from beehive_report where REPORT_ID = 'T6_B' and BASE_REPORT = 'T6_A' and BR_PARA1 = '1'"
				+ " and REPORT_NAME = '美元贷款' and REPORT_FREQENCE = 'M'"));
	}

	@Test
	public void deleteReport() throws Exception {
		// A formula on the caliber, so the delete is seen to remove formulas as well as calibers
		// and rows.
		jdbc.update("insert into beehive_formula (CALIBER_ID, ROW_ID, COL_ID, CALC_TYPE, GROUP_ID, CONTENT) values (?, 'R1', 'C1', 'calc', '1', '1')", CAL);
		call(post("/deleteReport.ajax"), "*.R0101.delete", "reportId", "T6_A", "deleteMess", "T6 不再报送").andExpect(jsonPath("$.success").value(true));
		// All three counts are summed, so any leftover in any table fails the test.
		assertEquals(0, count("select count(*) from beehive_caliber where REPORT_ID = 'T6_A'")
				+ count("select count(*) from beehive_row where CALIBER_ID like 'T6\\_A@%'") + count("select count(*) from beehive_formula where CALIBER_ID like 'T6\\_A@%'"));
		// A second delete, now with an empty message, answers success false.
		call(post("/deleteReport.ajax"), "*.R0101.delete", "reportId", "T6_A", "deleteMess", "").andExpect(jsonPath("$.success").value(false));
	}

	@Test
	public void calibers() throws Exception {
		// The upload leaves exactly the one caliber CAL, listed first.
		call(get("/getCalibers.ajax"), "*.R0101.design", "reportId", "T6_A").andExpect(jsonPath("$[0].caliberId").value(CAL));
		// Opens a caliber from 2025-01-01, copying CAL's rows and closing CAL at 2024-12-31, as
		// getCaliber on CAL checks below.
		call(post("/setCaliber.ajax"), "*.R0101.design", "ssId", "JRTJ", "reportId", "T6_A", "startDate", "2025-01-01", "endDate", "2099-12-31",
				"copyCaliber", "Y", "lastCaliberId", CAL, "lastEndDate", "2024-12-31").andExpect(jsonPath("$.success").value(true));
		// The last caliber is the newest one, T6_A@2025-01-01.
		call(get("/getLastCaliber.ajax"), "*.R0101.design", "reportId", "T6_A").andExpect(jsonPath("$.caliberId").value("T6_A@2025-01-01"));
		// The copy brought over both template rows, R1 and R2.
		assertEquals(2, count("select count(*) from beehive_row where CALIBER_ID = 'T6_A@2025-01-01'"));
		// Passing caliberId edits that caliber's fixRows and maxCols in place; its answer is not
		// checked, only the values read back next.
		call(post("/setCaliber.ajax"), "*.R0101.design", "ssId", "JRTJ", "reportId", "T6_A", "caliberId", "T6_A@2025-01-01", "fixRows", "2", "maxCols", "9");
		// The end date set when the caliber was opened is kept through the edit.
		call(get("/getCaliber.ajax"), "*.R0101.design", "caliberId", "T6_A@2025-01-01").andExpect(jsonPath("$.fixRows").value(2))
				.andExpect(jsonPath("$.maxCols").value(9)).andExpect(jsonPath("$.endDate").value("2099-12-31"));
		call(get("/getCaliber.ajax"), "*.R0101.design", "caliberId", CAL).andExpect(jsonPath("$.endDate").value("2024-12-31"));
		// Deleting the newer caliber gives CAL the passed lastEndDate, so it is open to 2099-12-31
		// again.
		call(post("/deleteCaliber.ajax"), "*.R0101.delete", "ssId", "JRTJ", "caliberId", "T6_A@2025-01-01", "lastCaliberId", CAL, "lastEndDate", "2099-12-31")
				.andExpect(content().string("success"));
		// One caliber remains, and its end date is the one handed back.
		call(get("/getCalibers.ajax"), "*.R0101.design", "reportId", "T6_A").andExpect(jsonPath("$.length()").value(1))
				.andExpect(jsonPath("$[0].endDate").value("2099-12-31"));
		// The deleted caliber's copied rows go with it.
		assertEquals(0, count("select count(*) from beehive_row where CALIBER_ID = 'T6_A@2025-01-01'"));
	}

	@Test
	public void rowsAndColumns() throws Exception {
		// num 9 still gives just the two defined rows; R2 sits at real row 3 under the name taken
		// from the template.
		call(get("/getRows.ajax"), "*.R0101.design.cell", "caliberId", CAL, "num", "9").andExpect(jsonPath("$.length()").value(2))
				.andExpect(jsonPath("$[1].rowId").value("R2")).andExpect(jsonPath("$[1].realRowNum").value(3)).andExpect(jsonPath("$[1].rowName").value("存款"));
		call(get("/getCols.ajax"), "*.R0101.design.cell", "caliberId", CAL, "num", "9").andExpect(jsonPath("$[0].colId").value("C1"));
		// A caliber opened without copyCaliber, so it starts with no copied columns.
		call(post("/setCaliber.ajax"), "*.R0101.design", "ssId", "JRTJ", "reportId", "T6_A", "startDate", "2026-01-01", "endDate", "2099-12-31");
		// Here num 3 answers three columns, the third at real column 3.
		call(get("/getCols.ajax"), "*.R0101.design.cell", "caliberId", "T6_A@2026-01-01", "num", "3").andExpect(jsonPath("$.length()").value(3))
				.andExpect(jsonPath("$[2].realColNum").value(3));
		// Keeps R1 at row 2 and puts a new id R9 at row 3.
		String rows = "[{\"caliberId\":\"" + CAL + "\",\"rowId\":\"R1\",\"realRowNum\":2},{\"caliberId\":\"" + CAL + "\",\"rowId\":\"R9\",\"realRowNum\":3}]";
		call(post("/setRows.ajax").contentType(MediaType.APPLICATION_JSON).content(rows), "*.R0101.design.cell", "caliberId", CAL)
				.andExpect(content().string("success"));
		// The same list with R9 turned back into R1 holds the id twice and is refused as failure.
		call(post("/setRows.ajax").contentType(MediaType.APPLICATION_JSON).content(rows.replace("R9", "R1")), "*.R0101.design.cell", "caliberId", CAL)
				.andExpect(content().string("failure"));
		// Row 3, column 2 is inside the layout; row 1 lies above the first data row at 2, so it is
		// outside.
		call(get("/isWithin.ajax"), "*.R0101.design.cell", "caliberId", CAL, "row", "3", "col", "2").andExpect(content().string("true"));
		call(get("/isWithin.ajax"), "*.R0101.design.cell", "caliberId", CAL, "row", "1", "col", "2").andExpect(content().string("false"));
	}

	@Test
	public void cellsAndDepartmentCells() throws Exception {
		// A cell never set answers defaults: not read-only and precision -1.
		call(get("/getCell.ajax"), "*.R0101.design.cell", "caliberId", CAL, "rowId", "R1", "colId", "C1")
				.andExpect(jsonPath("$.data.readOnly").value("N")).andExpect(jsonPath("$.data.precisionNum").value(-1));
		// rowId R1#R2 sets C2 in both rows at once, as the count of 2 below shows.
		call(post("/setCell.ajax"), "*.R0101.design.cell", "ssId", "JRTJ", "caliberId", CAL, "rowId", "R1#R2", "colId", "C2", "readOnly", "Y",
				"precisionNum", "4", "unit", "1", "dataType", "N", "inReport", "Y").andExpect(jsonPath("$.success").value(true));
		// Only viewFormat is sent; the read-back checks that it was stored.
		call(post("/setCell.ajax"), "*.R0101.design.cell", "ssId", "JRTJ", "caliberId", CAL, "rowId", "R1", "colId", "C1", "viewFormat", "T")
				.andExpect(jsonPath("$.success").value(true));
		assertEquals(2, count("select count(*) from beehive_cell where CALIBER_ID = '" + CAL + "' and COL_ID = 'C2' and READ_ONLY = 'Y' and PRECISION_NUM = 4"));
		call(get("/getCell.ajax"), "*.R0101.design.cell", "caliberId", CAL, "rowId", "R1", "colId", "C1").andExpect(jsonPath("$.data.viewFormat").value("T"));
		// Two rows times two departments; read back for R2 alone.
		call(post("/setDeptCell.ajax"), "*.R0101.design.deptCell", "caliberId", CAL, "rowId", "R1#R2", "colId", "C1", "deptId", "D01,D02").andExpect(jsonPath("$.success").value(true));
		// The departments come back joined with a trailing comma and in the order D02, D01, not
		// the order they were sent.
		call(get("/getDeptCell.ajax"), "*.R0101.design.deptCell", "caliberId", CAL, "rowId", "R2", "colId", "C1")
				.andExpect(jsonPath("$.data.deptId").value("D02,D01,"));
		// An empty deptId for the same rows removes them, leaving no department cells at all on
		// the caliber.
		call(post("/setDeptCell.ajax"), "*.R0101.design.deptCell", "caliberId", CAL, "rowId", "R1#R2", "colId", "C1", "deptId", "");
		assertEquals(0, count("select count(*) from beehive_dept_cell where CALIBER_ID = '" + CAL + "'"));
	}

	@Test
	public void treesAndFrequences() throws Exception {
		// The JSONPath filter picks the report node T6_A and expects CAL as its first child.
		call(get("/getCaliberTree.ajax"), "*.R0101.design.cell", "ssId", "JRTJ")
				.andExpect(jsonPath("$[?(@.id == 'T6_A')].children[0].id").value(CAL));
		// T6_1 is a root, with empty parent; T6_11 and T6_12 hang under it, and T6_0 hangs under
		// T6_11, so the tree is three levels deep.
		jdbc.update("insert into jes_index_info (INDEX_CODE, INDEX_NAME, PARENT_CODE, KM_FLAG, SUBJECT_TYPE, FREQ, V0) values"
				+ " ('T6_1', '贷款', '', 'Y', 'A', 'M', null), ('T6_11', '短期贷款', 'T6_1', 'Y', 'A', 'M', '100'), ('T6_12', '长期贷款', 'T6_1', 'Y', 'A', 'Q', '200'),"
				+ " ('T6_0', '短期贷款明细', 'T6_11', 'Y', 'A', 'M', null)");
		// T6_11 comes first among T6_1's children and carries T6_0 below it.
		call(get("/getIndexInfoTree.ajax"), "*.R0101.design.kmzd", "ssId", "JRTJ", "type", "km")
				.andExpect(jsonPath("$[?(@.id == 'T6_1')].children[1].id").value("T6_12"))
				.andExpect(jsonPath("$[?(@.id == 'T6_1')].children[0].children[0].id").value("T6_0"));
		// Of T6_1's child indexes only T6_12 has FREQ Q, so source Q leaves the single row with V0
		// 200.
		call(get("/getIndexInfoGrid.ajax"), "*.R0101.design.kmzd", "ssId", "JRTJ", "id", "T6_1", "type", "A", "source", "Q")
				.andExpect(jsonPath("$.datas.length()").value(1)).andExpect(jsonPath("$.datas[0].V0").value("200"));
		// Sent with an empty f value; the list must contain frequency M.
		call(get("/getAllFrequences.ajax"), "").andExpect(jsonPath("$[?(@.key == 'M')]").exists());
	}

	@Test
	public void viewsOfTheTemplate() throws Exception {
		// One verify formula on R1/C1 and one department cell on R2/C2, for the formula and
		// department views to show.
		jdbc.update("insert into beehive_formula (CALIBER_ID, ROW_ID, COL_ID, CALC_TYPE, GROUP_ID, CONTENT) values (?, 'R1', 'C1', 'verify', '1', 'true')", CAL);
		jdbc.update("insert into beehive_dept_cell (CALIBER_ID, ROW_ID, COL_ID, DEPT_ID) values (?, 'R2', 'C2', 'D01')", CAL);
		// Each pair is a loaderType and a fragment its HTML must contain.
		String[][] views = { { "template", "贷款" }, { "viewRowIdColId", ">R2#C1<" }, { "viewFormula", ">校<" }, { "getCellStyle", "精度:-1" },
				{ "viewDeptCell", ">统计部<" }, { "reportPreview", "id=\"R1\"" } };
		for (String[] v : views) {
			call(get("/loaderTemplate.ajax"), "*.R0101.design", "caliberId", CAL, "loaderType", v[0]).andExpect(content().string(containsString(v[1])));
		}
		// The direct view endpoints answer the same fragments as the matching loader types.
		call(post("/viewFormula.ajax"), "*.R0101.design", "caliberId", CAL).andExpect(content().string(containsString(">校<")));
		call(post("/viewDeptCell.ajax"), "*.R0101.design", "caliberId", CAL).andExpect(content().string(containsString(">统计部<")));
		call(post("/getCellStyle.ajax"), "*.R0101.design", "caliberId", CAL).andExpect(content().string(containsString("精度:-1")));
		call(get("/refreshTemplate.ajax"), "*.R0101.design", "caliberId", CAL).andExpect(content().string(containsString(">存款<")));
		// Choosing from another report's view marks cells as $report$row$column, here R2/C2 of
		// T6_A.
		call(get("/getReportChooseView.do"), "*.R0101.design.cell", "caliberId", CAL, "isSelf", "false")
				.andExpect(content().string(containsString("choose='$T6_A$R2$C2'")));
		// The preview carries cell classes but not the R1#C1 id labels that the viewRowIdColId
		// view shows.
		call(get("/reportPreview.ajax"), "*.R0101.design", "caliberId", CAL).andExpect(content().string(containsString("class=' i rt it'")))
				.andExpect(content().string(not(containsString("R1#C1"))));
		// With the caliber's rows gone, both preview routes answer a prompt string instead of
		// HTML, each with its own text.
		jdbc.update("delete from beehive_row where CALIBER_ID = ?", CAL);
		call(get("/reportPreview.ajax"), "*.R0101.design", "caliberId", CAL).andExpect(content().string("请先定义列属性！"));
		call(get("/loaderTemplate.ajax"), "*.R0101.design", "caliberId", CAL, "loaderType", "reportPreview").andExpect(content().string("请先定义行属性！"));
	}
}
