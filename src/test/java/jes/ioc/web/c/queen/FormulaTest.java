/*
 * Integration tests of the report design's formula endpoints for report T7_R1. Before each test
 * the report template is uploaded and a data table is created holding only columns ROW_ID and A,
 * with bank 100000 rows under two data dates. After each test the report rows, sql ids and tables
 * are removed. Formulas go straight into beehive_formula through formula(), and the save, test,
 * preview, release and description endpoints are then driven through MockMvc. The batch endpoints
 * run in background threads, which finished() waits on.
 */
package jes.ioc.web.c.queen;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import jes.WebTestBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Report T7_R1 (rows 1 贷款, 2 存款, 3 合计; columns A, B; monthly) uploaded as a new report, with
 * data rows for the test bank 100000 in its data table: 1#A = 10, 2#A = 32.
 */
public class FormulaTest extends WebTestBase {

	/**
	 * CAL is the report id and the start date that uploadTemplate sends, joined by @. TABLE is the
	 * report's data table.
	 */
	private static final String CAL = "T7_R1@2024-01-01", TABLE = "beehive_rpt_t7_r1";

	@Before
	public void uploadedReportWithData() throws Exception {
		// Cleaning first removes the leftovers of a run that stopped early; otherwise they would
		// break the upload or the create table.
		cleanUp();
		// Column D holds the row ids after the ** header, and the last row holds ** and then the
		// column ids A and B.
		uploadTemplate("T7_R1", template("Sheet0", new String[][] { { "项目", "金额A", "金额B", "**" }, { "贷款", "", "", "1" }, { "存款", "", "", "2" },
				{ "合计", "", "", "3" }, { "**", "A", "B" } })).andExpect(jsonPath("$.success").value(true));
		// a data table as an earlier release left it, before column B was defined
		jdbc.execute("create table " + TABLE + " (DATA_DATE VARCHAR(10), BANK_ID VARCHAR(32), ROW_ID VARCHAR(64), A VARCHAR(20))");
		// The same values 10 and 32 go under both dates.
		for (String date : new String[] { "2024-01-31", "2099-12-31" }) {
			jdbc.update("insert into " + TABLE + " values (?, '100000', '1', '10'), (?, '100000', '2', '32')", date, date);
		}
	}

	@After
	public void cleanUp() {
		deleteReports("T7");
		jdbc.update("delete from beehive_sql_id where SQL_ID like 'T7\\_%'");
		// "if exists" lets this run whether or not the test created the _init table or t7_loan.
		jdbc.execute("drop table if exists " + TABLE + ", " + TABLE + "_init, t7_loan");
	}

	private void formula(String rowId, String colId, String calcType, String content) {
		// Every formula is inserted enabled, in group 1.
		jdbc.update("insert into beehive_formula (CALIBER_ID, ROW_ID, COL_ID, CALC_TYPE, GROUP_ID, ENABLED, CONTENT) values (?, ?, ?, ?, '1', 'Y', ?)",
				CAL, rowId, colId, calcType, content);
	}

	private MockHttpServletRequestBuilder cell(String url, String rowId, String colId, String body) {
		return post(url).param("f", "*.R0101.design.cell").param("caliberId", CAL).param("rowId", rowId).param("colId", colId)
				.param("ssId", "JRTJ").contentType(MediaType.APPLICATION_JSON).content(body);
	}

	private MockHttpServletRequestBuilder preview(String url, String operId) {
		// The preview date 2024-01-15 falls in the month of the 2024-01-31 data rows.
		return post(url).param("f", "*.R0101.design").param("operId", operId).param("caliberId", CAL).param("dataDate", "2024-01-15");
	}

	@Test
	public void setFormulaSavesAfterItsTestAndGetFormulaReadsIt() throws Exception {
		mvc.perform(cell("/setFormula.ajax", "3", "A", "[{\"calcType\":\"calc\",\"groupId\":\"1\",\"content\":\"$1$A + $2$A\"}]"))
				.andExpect(jsonPath("$.result").value("保存成功！"));
		mvc.perform(get("/getFormula.ajax").param("f", "*.R0101.design.cell").param("caliberId", CAL).param("rowId", "3").param("colId", "A"))
				.andExpect(jsonPath("$[0].calcType").value("calc")).andExpect(jsonPath("$[0].content").value("$1$A + $2$A"));
		// Exactly one audit line records the formula save.
		assertEquals(Integer.valueOf(1), jdbc.queryForObject("select count(*) from jes_audit_log where OPER_OBJECT = 'BEEHIVE_FORMULA'"
				+ " and OPER_OBJECT_KEY like ?", Integer.class, "%" + CAL + "%"));
	}

	@Test
	public void setFormulaRefusesUnpairedParenthesesAndUnknownCells() throws Exception {
		// Both bodies are refused, one for an unpaired parenthesis and one for the unknown cell
		// $9$Z, so the count below stays 0.
		mvc.perform(cell("/setFormula.ajax", "3", "B", "[{\"calcType\":\"calc\",\"groupId\":\"1\",\"content\":\"($1$A + $2$A\"}]"))
				.andExpect(jsonPath("$.result", containsString("括号不成对")));
		mvc.perform(cell("/setFormula.ajax", "3", "B", "[{\"calcType\":\"verify\",\"groupId\":\"1\",\"content\":\"$9$Z > 0\"}]"))
				.andExpect(jsonPath("$.result", containsString("$9$Z")));
		assertEquals(Integer.valueOf(0), jdbc.queryForObject("select count(*) from beehive_formula where CALIBER_ID = ?", Integer.class, CAL));
	}

	@Test
	public void testFormulaSaysWhatEachFormulaReturned() throws Exception {
		// 10 + 32 = 42, which the message reports after a colon.
		mvc.perform(cell("/testFormula.ajax", "3", "A", "[{\"calcType\":\"calc\",\"groupId\":\"1\",\"content\":\"sum($1$A, $2$A)\"}]"))
				.andExpect(jsonPath("$.result").value("true")).andExpect(jsonPath("$.msg", containsString(":42")));
	}

	@Test
	public void createFormulaDescNamesCellsAndSqlIds() throws Exception {
		jdbc.update("insert into beehive_sql_id (SQL_ID, SQL_SHORT_NAME) values ('T7_S1', '贷款余额')");
		// The description shows $1$A as [row name/column header] and the sql id as its short name.
		mvc.perform(cell("/createFormulaDesc.ajax", "3", "A", "{\"content\":\"$1$A + sqlId(\\\"T7_S1:1\\\")\"}"))
				.andExpect(jsonPath("$.desc").value("[贷款/金额A] + sqlId(\"贷款余额:1\")"));
	}

	@Test
	public void functionDefinitionsForTheEditor() throws Exception {
		mvc.perform(get("/getFunctionDefineJs.html"))
				.andExpect(content().string(containsString("\"sqlId\": {type: \"sqlId\", style: \"keyword\"}")));
	}

	@Test
	public void previewCalcGivesTheSum() throws Exception {
		formula("3", "A", "calc", "$1$A + $2$A");
		// Results are keyed row#column: 3#A is 10 + 32 = 42, and 1#A keeps its data value 10.
		mvc.perform(preview("/previewCalc.ajax", "calc")).andExpect(jsonPath("$['3#A']").value("42")).andExpect(jsonPath("$['1#A']").value("10"));
	}

	@Test
	public void previewVerifyListsTheFailedCheck() throws Exception {
		// 10 > 32 fails and 32 > 0 passes, so exactly one entry, keyed row#column#group, is
		// listed.
		formula("1", "A", "verify", "$1$A > $2$A");
		formula("2", "A", "verify", "$2$A > 0");
		mvc.perform(preview("/previewVerify.ajax", "verify")).andExpect(jsonPath("$.resultFlag").value(false))
				.andExpect(jsonPath("$.resultL.length()").value(1)).andExpect(jsonPath("$.resultL['1#A#1'].content").value("$1$A > $2$A"));
	}

	@Test
	public void previewInitFillsTheCellsOfTheTestBankFromSqlIds() throws Exception {
		jdbc.execute("create table t7_loan (DATA_DATE VARCHAR(10), BANK_ID VARCHAR(32), AMT INT, AMT2 INT)");
		jdbc.update("insert into t7_loan values ('2024-01-31', '100000', 5, 1), ('2024-01-31', '100000', 7, 2), ('2024-01-31', '200000', 100, 100),"
				+ " ('2023-12-31', '100000', 1000, 1000)");
		String sql = "insert into beehive_sql_id (SQL_ID, SQL_SELECT_INIT, SQL_GROUP_INIT, SQL_BODY) values (?, ?, 'BANK_ID', ?)";
		// Sums AMT for bank 100000: 5 + 7 = 12. The expected 12 shows that $date resolved to
		// 2024-01-31 for the preview date, since 2023-12-31 would give 1000.
		jdbc.update(sql, "T7_S1", "BANK_ID, SUM(AMT)", "t7_loan where DATA_DATE = $date".getBytes("UTF-8"));
		// ${1} takes the argument after the colon. The two sums fill A and B from the formula's
		// cell: 12 and 1 + 2 = 3.
		jdbc.update(sql, "T7_S2", "BANK_ID, SUM(AMT), SUM(AMT2)", "t7_loan where DATA_DATE = ${1}".getBytes("UTF-8"));
		formula("1", "A", "init", "sqlId(\"T7_S1\")");
		formula("2", "A", "init", "sqlId(\"T7_S2:'2024-01-31'\")");
		mvc.perform(preview("/previewInit.ajax", "init")).andExpect(jsonPath("$['1#A']").value("12"))
				.andExpect(jsonPath("$['2#A']").value("12")).andExpect(jsonPath("$['2#B']").value("3"));
		formula("3", "", "init", "sqlId(\"T7_S2:'2024-01-31'\")"); // a row-head formula fills its row from the first column
		mvc.perform(preview("/previewInit.ajax", "init")).andExpect(jsonPath("$['3#A']").value("12")).andExpect(jsonPath("$['3#B']").value("3"));
	}

	@Test
	public void reportReleaseMakesTheTablesTheFormAndTheCellRelations() throws Exception {
		formula("3", "A", "calc", "$1$A + $2$A");
		mvc.perform(post("/reportRelease.ajax").param("f", "*.R0101.design").param("reportId", "T7_R1").param("caliberId", CAL))
				.andExpect(jsonPath("$.success").value(true));
		// Counts ROW_ID, A and B. For TABLE the 3 shows that release added column B to the table
		// created with only ROW_ID and A.
		String columns = "select count(*) from information_schema.COLUMNS where TABLE_SCHEMA = database() and TABLE_NAME = ? and COLUMN_NAME in ('ROW_ID', 'A', 'B')";
		assertEquals(Integer.valueOf(3), jdbc.queryForObject(columns, Integer.class, TABLE));
		assertEquals(Integer.valueOf(3), jdbc.queryForObject(columns, Integer.class, TABLE + "_init"));
		assertEquals("Y", jdbc.queryForObject("select USING_FLAG from beehive_report where REPORT_ID = 'T7_R1'", String.class));
		// The released form holds a ${row#column} placeholder for cell 3#A.
		assertTrue(jdbc.queryForObject("select RELEASE_HTML from beehive_caliber where CALIBER_ID = ?", String.class, CAL).contains("${3#A}"));
		// Polls up to 10 s for a relation to row 2 before counting.
		waitFor("select count(*) from beehive_cell_rel where CALIBER_ID = ? and REL_ROW_ID = '2'", CAL);
		// Two relations for 3#A, one for each cell the formula reads: 1#A and 2#A.
		assertEquals(Integer.valueOf(2), jdbc.queryForObject("select count(*) from beehive_cell_rel where CALIBER_ID = ? and ROW_ID = '3'"
				+ " and COL_ID = 'A' and REL_COL_ID = 'A'", Integer.class, CAL));
	}

	private String threadOf(String url) throws Exception {
		// The function parameter is chosen by the URL prefix.
		return finished(mvc.perform(post(url).param("f", url.startsWith("/batchReport") ? "*.R0101.batchRelease" : "*.R0101.batchCreateFmlDesc")
				.param("ssId", "JRTJ").param("reportIds", "T7_R1")));
	}

	@Test
	public void batchReportReleaseLogsEachReport() throws Exception {
		String threadId = threadOf("/batchReportRelease.ajax");
		// The thread's log lines are read after its finish flag appears.
		mvc.perform(get("/getOnlineLog.ajax").param("threadId", threadId)).andExpect(jsonPath("$.finished").value(true))
				.andExpect(jsonPath("$.lines[0].content").value("T7_R1：发布成功"));
	}

	@Test
	public void batchCreateFmlDescWritesTheDescriptions() throws Exception {
		formula("3", "A", "calc", "$1$A + $2$B");
		threadOf("/batchCreateFmlDesc.ajax");
		// $2$B is shown with column B's header, giving the second bracket.
		assertEquals("[贷款/金额A] + [存款/金额B]", jdbc.queryForObject("select CONTENT_DESC from beehive_formula where CALIBER_ID = ?", String.class, CAL));
	}
}
