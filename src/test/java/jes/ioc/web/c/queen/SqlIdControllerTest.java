/*
 * Exercises the SQL id endpoints over a throwaway table t3_loan. These cover add, update, delete,
 * list, test, preview, XML export and import, sub-id links, fast add, and turning trace formulas
 * into SQL ids. The class sets SQL_ID_PREFIX to T3Q, so new ids are T3Q followed by eight digits.
 * Since cleanUp removes every T3Q id both before and after each test, the first add in a test gets
 * T3Q00000001. Before each test the table is recreated with three loans, and after it the table is
 * dropped with the ids, formulas, logs and dictionary rows the tests made.
 */
package jes.ioc.web.c.queen;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.hasItem;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.CoreMatchers.startsWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.nio.charset.StandardCharsets;

import jes.WebTestBase;
import jes.utils.CacheUtil;

import com.jayway.jsonpath.JsonPath;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** SQL IDs over a small table t3_loan; ids get the prefix T3Q so the numbering is this test's own. */
public class SqlIdControllerTest extends WebTestBase {

	/**
	 * Every request carries this f value.
	 */
	private static final String F = "*.R0120.sqlValue";
	/**
	 * $bank and ${1} are placeholders; the preview shows $bank as '100000' and ${1} as the args
	 * value 5.
	 */
	private static final String BODY = "t3_loan where BANK_ID = $bank and AMOUNT > ${1}";

	@BeforeClass
	public static void prefix() {
		// Set before any test of the class runs, so every add here numbers under T3Q.
		System.setProperty("SQL_ID_PREFIX", "T3Q");
	}

	@AfterClass
	public static void noPrefix() {
		// Cleared so later test classes number without the prefix.
		System.clearProperty("SQL_ID_PREFIX");
	}

	@Before
	public void loans() {
		cleanUp();
		// Created only when absent; cleanUp drops it first, so the insert below never doubles the
		// rows.
		jdbc.execute("create table if not exists t3_loan (BANK_ID varchar(16), AMOUNT decimal(18,2), T3_NOTE varchar(20))");
		// Bank 100000 has 10 and 20, bank 200000 has 3; with AMOUNT > 5 only the first bank's two
		// loans remain.
		jdbc.update("insert into t3_loan values ('100000', 10, 'a'), ('100000', 20, 'b'), ('200000', 3, 'c')");
	}

	@After
	public void cleanUp() {
		jdbc.execute("drop table if exists t3_loan");
		jdbc.update("delete from beehive_sql_id where SQL_ID like 'T3Q%'");
		jdbc.update("delete from beehive_sql_id_col where SQL_ID like 'T3Q%'");
		jdbc.update("delete from beehive_formula where CALIBER_ID like 'T3RPT@%'");
		jdbc.update("delete from jes_online_log where THREAD_ID like 'T3_TRACE%'");
		jdbc.update("delete from jes_dict_type where DICT_TYPE_ID = 'T3_TYPE'");
		jdbc.update("delete from jes_dictionary where DICT_TYPE_ID = 'SQL_SUBJECT' and DICT_KEY = 'T3_SUBJ'");
	}

	/**
	 * Fixed name, group-by select and subject; callers vary the URL, detail columns, body and
	 * args.
	 */
	private MockHttpServletRequestBuilder sqlId(String url, String detail, String body, String args) {
		return post(url).param("f", F).param("sqlShortName", "T3贷款").param("sqlSelectInit", "BANK_ID, sum(AMOUNT)")
				.param("sqlGroupInit", "BANK_ID").param("sqlSelectDetail", detail).param("sqlBodyStr", body)
				.param("sqlSubject", "T3_SUBJ").param("sqlUseage", "M").param("args", args);
	}

	/**
	 * The usual detail columns and args 5.
	 */
	private MockHttpServletRequestBuilder sqlId(String url, String body) {
		return sqlId(url, "BANK_ID, AMOUNT", body, "5");
	}

	/**
	 * Adds with BODY and returns the new id read from the JSON answer.
	 */
	private String add() throws Exception {
		return JsonPath.read(mvc.perform(sqlId("/saveOrUpdateSqlValue.ajax", BODY).param("method", "add"))
				.andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8), "$.result.sqlId");
	}

	@Test
	public void pageMergesFieldsDictionariesAndSubTemplates() throws Exception {
		// Positional inserts for a dictionary type and a SQL_SUBJECT entry, which the page must
		// offer as an option and a subject label.
		jdbc.update("insert into jes_dict_type values ('T3_TYPE', 'T3类型', 'OWL')");
		jdbc.update("insert into jes_dictionary values ('SQL_SUBJECT', 'T3_SUBJ', 'T3主题', 0)");
		// The last check requires no '$' anywhere in the page script.
		mvc.perform(get("/sqlValueList.do").param("f", F).param("displayTotal", "N"))
				.andExpect(content().contentTypeCompatibleWith("application/javascript"))
				.andExpect(content().string(containsString("'sqlBodyStr'")))
				.andExpect(content().string(containsString("'sqlColCname'")))
				.andExpect(content().string(containsString("function onlineLogWindow(threadId)")))
				.andExpect(content().string(containsString("new Option('[T3_TYPE]T3类型', 'T3_TYPE')")))
				.andExpect(content().string(containsString("'T3_SUBJ': 'T3主题'")))
				.andExpect(content().string(containsString("p.set('displayTotal', 'N')")))
				.andExpect(content().string(not(containsString("$"))));
	}

	@Test
	public void addsNumbersDetectsColumnsAndListsWithFilters() throws Exception {
		// The first add gets number 1, and its call text carries the args value 5.
		mvc.perform(sqlId("/saveOrUpdateSqlValue.ajax", BODY).param("method", "add"))
				.andExpect(jsonPath("$.result.sqlId").value("T3Q00000001"))
				.andExpect(jsonPath("$.result.sqlIdCalc").value("sqlId(\"T3Q00000001:5\")"));
		// With empty args the call text keeps the placeholder $1, and the detail uses ':' between
		// columns.
		mvc.perform(sqlId("/saveOrUpdateSqlValue.ajax", "BANK_ID:AMOUNT", BODY, "").param("method", "add"))
				.andExpect(jsonPath("$.result.sqlId").value("T3Q00000002"))
				.andExpect(jsonPath("$.result.sqlIdCalc").value("sqlId(\"T3Q00000002:$1\")"));
		// Types come from the select: varchar BANK_ID gives S and decimal AMOUNT gives N, in
		// SQL_COL_SERIES order.
		assertEquals("BANK_ID:S,AMOUNT:N", jdbc.queryForObject("select group_concat(concat(SQL_COL_NAME, ':', SQL_COL_TYPE) order by SQL_COL_SERIES)"
				+ " from beehive_sql_id_col where SQL_ID = 'T3Q00000001'", String.class));

		// Two ids match, and start 1 skips the first, so only T3Q00000002 is returned; its stored
		// detail has the ':' turned into a comma.
		mvc.perform(get("/getSqlValueList.ajax").param("f", F).param("start", "1").param("limit", "5").param("f.SQL_ID:like", "T3Q"))
				.andExpect(jsonPath("$.total").value(2))
				.andExpect(jsonPath("$.data.length()").value(1))
				.andExpect(jsonPath("$.data[0].sqlId").value("T3Q00000002"))
				.andExpect(jsonPath("$.data[0].sqlBodyStr").value(BODY))
				.andExpect(jsonPath("$.data[0].sqlSelectDetail").value("BANK_ID,AMOUNT"));
		// displayTotal N drops total from the answer; the ge filter and subject keep T3Q00000002
		// and leave out T3Q00000001.
		mvc.perform(get("/getSqlValueList.ajax").param("f", F).param("start", "0").param("limit", "5").param("displayTotal", "N")
				.param("f.SQL_ID:ge", "T3Q00000002").param("f.sql_subject", "T3_SUBJ"))
				.andExpect(jsonPath("$.total").doesNotExist())
				.andExpect(jsonPath("$.data[*].sqlId").value(hasItem("T3Q00000002")))
				.andExpect(jsonPath("$.data[*].sqlId").value(not(hasItem("T3Q00000001"))));

		// A body whose select fails has no columns to save.
		mvc.perform(sqlId("/saveOrUpdateSqlValue.ajax", "t3_nosuch").param("method", "add"))
				.andExpect(jsonPath("$.success").value(false));
	}

	@Test
	public void updateKeepsColumnNamesAndClearsTheCacheThenDeleteRemovesAll() throws Exception {
		// add gives a fresh id with columns BANK_ID and AMOUNT.
		String id = add();
		// A local column name that the update must not overwrite.
		jdbc.update("update beehive_sql_id_col set SQL_COL_CNAME = '金额' where SQL_ID = ? and SQL_COL_NAME = 'AMOUNT'", id);
		// A planted cache entry, so the removal can be seen after the update.
		CacheUtil.getCache("SQL_ID_CACHE").put(id, "old");
		// The update adds T3_NOTE to the detail columns.
		mvc.perform(sqlId("/saveOrUpdateSqlValue.ajax", "BANK_ID, AMOUNT, T3_NOTE", BODY, "5")
				.param("method", "update").param("sqlId", id))
				.andExpect(jsonPath("$.result.sqlId").value(id));
		// AMOUNT keeps 金额 and the new T3_NOTE gets an empty name; an empty string, since concat
		// with a NULL name would have dropped the entry from group_concat.
		assertEquals("AMOUNT:金额,T3_NOTE:", jdbc.queryForObject("select group_concat(concat(SQL_COL_NAME, ':', SQL_COL_CNAME) order by SQL_COL_SERIES)"
				+ " from beehive_sql_id_col where SQL_ID = ? and SQL_COL_NAME <> 'BANK_ID'", String.class, id));
		assertFalse(CacheUtil.getCache("SQL_ID_CACHE").containsKey(id));

		mvc.perform(post("/deleteSqlValueByPk.ajax").param("f", F).param("sqlId", id)).andExpect(jsonPath("$.success").value(true));
		// Both the id and its columns are gone, so the summed count is 0.
		assertEquals(Integer.valueOf(0), jdbc.queryForObject("select (select count(*) from beehive_sql_id where SQL_ID = ?)"
				+ " + (select count(*) from beehive_sql_id_col where SQL_ID = ?)", Integer.class, id, id));
	}

	@Test
	public void testsAndPreviewsWithTheArgsReplaced() throws Exception {
		// Only bank 100000 passes AMOUNT > 5, so the group row sums 10 + 20 = 30.00, and the
		// detail includes the 20.00 loan.
		mvc.perform(sqlId("/testSqlValue.ajax", BODY))
				.andExpect(jsonPath("$.success").value(true))
				.andExpect(jsonPath("$.result.groupByResult").value("[{\"BANK_ID\":\"100000\",\"sum(AMOUNT)\":30.00}]"))
				.andExpect(jsonPath("$.result.detailResult").value(containsString("{\"BANK_ID\":\"100000\",\"AMOUNT\":20.00}")));
		// The preview returns both statements with SELECT, FROM and GROUP BY added and the
		// placeholders filled in.
		mvc.perform(sqlId("/previewSqlValue.ajax", BODY))
				.andExpect(jsonPath("$.data.groupBySql").value("SELECT BANK_ID, sum(AMOUNT) FROM t3_loan where BANK_ID = '100000' and AMOUNT > 5 GROUP BY BANK_ID"))
				.andExpect(jsonPath("$.data.detailSql").value("SELECT BANK_ID, AMOUNT FROM t3_loan where BANK_ID = '100000' and AMOUNT > 5"));
		// A body naming no real table makes the test run fail.
		mvc.perform(sqlId("/testSqlValue.ajax", "t3_nosuch")).andExpect(jsonPath("$.success").value(false));
	}

	@Test
	public void exportsXmlAndImportsItBack() throws Exception {
		String id = add();
		// Despite the endpoint's name the answer is XML, sent as a download whose file name holds
		// SQL_ID_INFO_.
		String xml = mvc.perform(get("/exportSqlValueExcel.ajax").param("f", F).param("f.SQL_ID", id))
				.andExpect(header().string("Content-Disposition", containsString("SQL_ID_INFO_")))
				.andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
		assertThat(xml, containsString("<sqlId id=\"" + id + "\">"));
		assertThat(xml, containsString("SQL_COL_NAME=\"AMOUNT\""));

		// The same record changed (an update) and once more under a new id (an insert).
		String record = xml.substring(xml.indexOf("<sqlId "), xml.indexOf("</sqlId>") + 8).replace("T3贷款", "T3改");
		// The copy under T3Q00000077 goes just before </records>, and every name in the file
		// changes, so the import does one update and one insert.
		String file = xml.replace("</records>", record.replace(id, "T3Q00000077") + "</records>").replace("T3贷款", "T3改");
		mvc.perform(multipart("/importSqlValueExcel.ajax").file(new MockMultipartFile("file", "s.xml", "text/xml", file.getBytes(StandardCharsets.UTF_8)))
				.param("f", F)).andExpect(jsonPath("$.success").value(true));
		// Both the updated id and the inserted one now carry the new short name.
		assertEquals("T3改,T3改", jdbc.queryForObject("select group_concat(SQL_SHORT_NAME) from beehive_sql_id where SQL_ID in (?, 'T3Q00000077')", String.class, id));
		mvc.perform(get("/getSqlValueList.ajax").param("f", F).param("start", "0").param("limit", "5").param("f.SQL_ID", "T3Q00000077"))
				.andExpect(jsonPath("$.data[0].sqlBodyStr").value(BODY));
		// The inserted id got its columns in the original order.
		assertEquals("BANK_ID,AMOUNT", jdbc.queryForObject("select group_concat(SQL_COL_NAME order by SQL_COL_SERIES) from beehive_sql_id_col"
				+ " where SQL_ID = 'T3Q00000077'", String.class));

		// A body that is not XML is refused.
		mvc.perform(multipart("/importSqlValueExcel.ajax").file(new MockMultipartFile("file", "s.xml", "text/xml", "not xml".getBytes()))
				.param("f", F)).andExpect(jsonPath("$.success").value(false));
	}

	@Test
	public void treesSubjectsAndLinksSubSqlIds() throws Exception {
		String id = add();
		// The JSONPath filter finds the subject node T3_SUBJ and expects sqlId among its other
		// values.
		mvc.perform(get("/getAllSqlIdCaliber.ajax").param("f", F))
				.andExpect(jsonPath("$[?(@.id == 'T3_SUBJ')].other").value(hasItem("sqlId")));
		// Two subSqlIds values come back joined by a comma.
		mvc.perform(post("/setSubSqlDetail.ajax").param("f", F).param("sqlId", id).param("subSqlIds", "T3QA", "T3QB"))
				.andExpect(jsonPath("$.result.sqlDetailId").value("T3QA,T3QB"));
		// Cancelling one leaves only the other, which is also what the table holds afterwards.
		mvc.perform(post("/cancelSubSqlDetail.ajax").param("f", F).param("sqlId", id).param("subSqlId", "T3QA"))
				.andExpect(jsonPath("$.result.sqlDetailId").value("T3QB"));
		assertEquals("T3QB", jdbc.queryForObject("select SQL_DETAIL_ID from beehive_sql_id where SQL_ID = ?", String.class, id));
	}

	@Test
	public void fastAddSplitsTheSelect() throws Exception {
		// selectDetail is the text between select and from, spaces kept, and sqlBody the rest;
		// fields are keyed v1, v2 in select order, with the alias prefix stripped.
		mvc.perform(post("/fastAddSqlId.ajax").param("f", F).param("sqlDetail", "select t.BANK_ID, t.AMOUNT from t3_loan t"))
				.andExpect(jsonPath("$.result.selectDetail").value(" t.BANK_ID, t.AMOUNT "))
				.andExpect(jsonPath("$.result.sqlBody").value(" t3_loan t"))
				.andExpect(jsonPath("$.result.selectedField.v1.colId").value("BANK_ID"))
				.andExpect(jsonPath("$.result.selectedField.v2.colId").value("AMOUNT"))
				.andExpect(jsonPath("$.result.tableAndCol").value(hasItem("t3_loan.AMOUNT")));
		// A select on a missing table answers success false with the execution failure in msg.
		mvc.perform(post("/fastAddSqlId.ajax").param("f", F).param("sqlDetail", "select x from t3_nosuch"))
				.andExpect(jsonPath("$.success").value(false))
				.andExpect(jsonPath("$.msg").value(containsString("sql执行失败")));
		// a column named twice (a join's two BANK_IDs) is still a select whose fields are detected
		mvc.perform(post("/fastAddSqlId.ajax").param("f", F).param("sqlDetail", "select a.BANK_ID, b.BANK_ID from t3_loan a join t3_loan b on a.T3_NOTE = b.T3_NOTE"))
				.andExpect(jsonPath("$.success").value(true)).andExpect(jsonPath("$.result.allField.length()").value(2));
	}

	@Test
	public void refreshTurnsTraceSelectsIntoSqlIds() throws Exception {
		// A trace formula whose content is a quoted select ending in ';', which the refresh turns
		// into a SQL id.
		jdbc.update("insert into beehive_formula (CALIBER_ID, ROW_ID, COL_ID, CALC_TYPE, GROUP_ID, CONTENT)"
				+ " values ('T3RPT@2024-01-01', 'R1', 'C1', 'trace', '1', '\"select BANK_ID, AMOUNT from t3_loan;\"')");
		// nanoTime makes the thread id new on each run, and cleanUp removes its log rows by the
		// T3_TRACE prefix.
		String thread = "T3_TRACE" + System.nanoTime();
		// The refresh answers a workbook download.
		mvc.perform(post("/refreshDetailDataTrace.ajax").param("f", F).param("downloadByFormThreadId", thread))
				.andExpect(content().contentTypeCompatibleWith("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"));
		String formula = jdbc.queryForObject("select CONTENT from beehive_formula where CALIBER_ID = 'T3RPT@2024-01-01'", String.class);
		assertThat(formula, startsWith("sqlId(\"T3Q"));
		// Drops the leading sqlId(" (7 characters) and the trailing ") (2 characters), leaving the
		// id alone.
		String id = formula.substring(7, formula.length() - 2);
		// The new id is named after the report part of the caliber id, the row and the column.
		assertEquals("T3RPT_R1_C1", jdbc.queryForObject("select SQL_SHORT_NAME from beehive_sql_id where SQL_ID = ?", String.class, id));
		// The log is marked finished and mentions the report.
		mvc.perform(get("/getOnlineLog.ajax").param("threadId", thread))
				.andExpect(jsonPath("$.finished").value(true))
				.andExpect(jsonPath("$.lines[*].content").value(hasItem(containsString("T3RPT"))));
		// The select's two columns were saved for the new id.
		assertTrue(jdbc.queryForObject("select count(*) from beehive_sql_id_col where SQL_ID = ?", Integer.class, id) == 2);
	}
}
