/*
 * Covers the base value designer for report T9_BV. Setup uploads the report through the template
 * upload and writes a source table T9_SRC with a numeric AMT column and a dictionary-coded ORG
 * column. Tests then add base values and filters, either straight into beehive_bv_info and
 * beehive_bv_filter or through the ajax endpoints. They check the page script, the lists and tree
 * the designer shows, caliber copying and removal, and an Excel export and import whose progress
 * is read back from jes_online_log by thread id. cleanUp deletes everything these tests may write,
 * before and after each test.
 */
package jes.ioc.web.c.queen;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.hasItem;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.io.ByteArrayInputStream;

import jes.WebTestBase;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.ResultActions;

/** Base value design on report T9_BV (rows R1, R2 × columns C1, C2) made through the designer's upload. */
public class ReportBVDesignControllerTest extends WebTestBase {

	/**
	 * Q is the f parameter of the read requests. IDX names one index as report#row#column, here R1
	 * and C1 of the uploaded report; this is the only shape the caliber endpoints accept.
	 */
	private static final String Q = "*.R0101.query", IDX = "T9_BV#R1#C1";

	@Before
	public void uploadReportAndSourceTable() throws Exception {
		cleanUp();
		// In the grid, the column headed "**" holds the row ids R1 and R2, and the last row, which
		// starts with "**", holds the column ids C1 and C2. The upload must succeed, or every test
		// would run without a report.
		uploadTemplate("T9_BV", template("Sheet0", new String[][] { { "项目", "余额", "笔数", "**" }, { "存款", "", "", "R1" }, { "贷款", "", "", "R2" },
				{ "**", "C1", "C2" } })).andExpect(jsonPath("$.success").value(true));
		jdbc.update("insert into owl_data_table values ('T9_SRC', '九号源表')");
		// ORG names T9_DICT as its dictionary type, which ties it to the item 0101 inserted next;
		// AMT has no dictionary.
		jdbc.update("insert into owl_table_column values ('T9_SRC', 'AMT', '金额', 'NUMBER', null), ('T9_SRC', 'ORG', '机构', 'VARCHAR', 'T9_DICT')");
		jdbc.update("insert into jes_dictionary (DICT_TYPE_ID, DICT_KEY, DICT_VALUE) values ('T9_DICT', '0101', '一分行')");
	}

	@After
	public void cleanUp() {
		// The escaped underscore makes LIKE match a literal underscore, so only ids beginning
		// "T9_" are removed. Filters go before the base values they belong to.
		jdbc.update("delete from beehive_bv_filter where REPORT_ID like 'T9\\_%'");
		jdbc.update("delete from beehive_bv_info where REPORT_ID like 'T9\\_%'");
		deleteReports("T9");
		jdbc.update("delete from owl_table_column where TABLE_NAME = 'T9_SRC'");
		jdbc.update("delete from owl_data_table where TABLE_NAME = 'T9_SRC'");
		jdbc.update("delete from jes_dictionary where DICT_TYPE_ID = 'T9_DICT'");
		// Removes the admin grant that the legal person page test inserts.
		jdbc.update("delete from jes_ss_admin where USER_ID = 'admin' and SS_ID = 'JRTJ'");
		// Removes the subsystem template that the export test stores.
		jdbc.update("delete from jes_file_expand where SS_ID = 'T9SS'");
		// Deletes every line of any thread that logged something about a T9_ object, not only the
		// matching lines. The select is wrapped in the derived table t because databases such as
		// MySQL refuse a delete whose subquery reads the table being deleted from.
		jdbc.update("delete from jes_online_log where THREAD_ID in (select * from (select THREAD_ID from jes_online_log where LOG_CONTENT like '%T9\\_%') t)");
	}

	@Test
	public void pageOffersLegalPersonsWithAllFirstForABusinessAdmin() throws Exception {
		// Without an admin grant, the legal person choices start at 100000, which is also the
		// preselected value.
		mvc.perform(get("/reportDesignBVList.do").param("f", Q).param("ssId", "JRTJ"))
				.andExpect(content().string(containsString("var ssId = 'JRTJ'")))
				.andExpect(content().string(containsString("function onlineLogWindow(threadId)")))
				.andExpect(content().string(containsString("new Option('[100000]总行', '100000')")))
				.andExpect(content().string(containsString("sel.legalPerson.value = '100000'")))
				.andExpect(content().string(containsString("freqList = [{")));
		// A jes_ss_admin row for user admin in JRTJ adds an ALL entry, which then becomes the
		// preselected one.
		jdbc.update("insert into jes_ss_admin values ('JRTJ', 'admin', 'Y')");
		mvc.perform(get("/reportDesignBVList.do").param("f", Q).param("ssId", "JRTJ"))
				.andExpect(content().string(containsString("new Option('[ALL]基础', 'ALL')")))
				.andExpect(content().string(containsString("sel.legalPerson.value = 'ALL'")));
	}

	@Test
	public void listsTodaysReportsAndTheIndexesWithBaseValues() throws Exception {
		// One base value on R1C1, valid over the whole range, so the index list holds exactly one
		// index with BV_COUNT 1.
		bv("T9_B1", "2000-01-01", "2099-12-31");
		mvc.perform(get("/getReportList.ajax").param("f", Q).param("ssId", "JRTJ")).andExpect(jsonPath("$[*].reportId", hasItem("T9_BV")));
		mvc.perform(get("/getInvolveIndexList.ajax").param("f", Q).param("ssId", "JRTJ").param("start", "0").param("limit", "10")
				.param("reportId", "T9_BV")).andExpect(jsonPath("$.count").value(1))
				.andExpect(jsonPath("$.datas[0].INDEX_ROW_ID").value("R1")).andExpect(jsonPath("$.datas[0].BV_COUNT").value(1));
	}

	@Test
	public void comboxOffersNumberTablesTheirColumnsAndDictionaryItems() throws Exception {
		// The table list is asked with an empty key. The column list is keyed by the table's
		// display name 九号源表, not by T9_SRC, and returns both columns. The dict list is keyed by
		// the dictionary type.
		combox("table", "").andExpect(jsonPath("$[?(@.name == 'T9_SRC')].cnname", hasItem("九号源表")));
		combox("column", "九号源表").andExpect(jsonPath("$.length()").value(2))
				.andExpect(jsonPath("$[?(@.name == 'ORG')].dict_type", hasItem("T9_DICT")));
		combox("dict", "T9_DICT").andExpect(jsonPath("$[0].name").value("0101")).andExpect(jsonPath("$[0].cnname").value("一分行"));
	}

	@Test
	public void editsShowInTheTreeAndTheFilterList() throws Exception {
		// newFlag Y creates a node under the given id and returns the new id; N edits the node
		// with that id. Here a base value is created under IDX and a filter under that base value,
		// and then both are edited.
		String infoId = save(IDX, "C", "Y", "存款余额", "九号源表", "金额", "+");
		String filterId = save(infoId, "F", "Y", "(条件)", "机构", "0101", "1");
		save(infoId, "C", "N", "存款余额2", "九号源表", "金额", "-");
		save(filterId, "F", "N", "(条件)", "机构", "0102", "2");
		// The report has two rows and two columns, so the tree holds four index nodes. IDX comes
		// first, and its single child is the edited base value (operator "-"), whose child is the
		// edited filter (value 0102).
		tree("100000", null).andExpect(jsonPath("$.length()").value(4)).andExpect(jsonPath("$[0].id").value(IDX))
				.andExpect(jsonPath("$[0].children[0].text").value("存款余额2")).andExpect(jsonPath("$[0].children[0].other1").value("九号源表"))
				.andExpect(jsonPath("$[0].children[0].other2").value("金额")).andExpect(jsonPath("$[0].children[0].other5").value("-"))
				.andExpect(jsonPath("$[0].children[0].children[0].other1").value("机构"))
				.andExpect(jsonPath("$[0].children[0].children[0].other2").value("0102"));
		// With singleIndexFlag Y, the top level is the one base value node itself.
		tree("100000", "Y").andExpect(jsonPath("$.length()").value(1)).andExpect(jsonPath("$[0].id").value(infoId));
		// An empty legal person yields no nodes at all.
		tree("", null).andExpect(jsonPath("$.length()").value(0));
		// fieldId shows the column's display name 机构, and filterOrder the edited order 2.
		mvc.perform(get("/getFilterList.ajax").param("f", Q).param("bvInfoId", infoId))
				.andExpect(jsonPath("$[0].fieldId").value("机构")).andExpect(jsonPath("$[0].filterOrder").value(2));
		// The base value was saved with the display names 九号源表 and 金额, yet the stored SOURCE_FIELD
		// is the column name AMT, resolved through owl_table_column.
		assertEquals("AMT", jdbc.queryForObject("select SOURCE_FIELD from beehive_bv_info where BV_INFO_ID = ?", String.class, infoId));
	}

	@Test
	public void caliberIsCopiedAndRemovedAgain() throws Exception {
		// Before any base value exists, the list still shows one caliber spanning 2000-01-01 to
		// 2099-12-31.
		calibers().andExpect(jsonPath("$[0].START_DATE").value("2000-01-01")).andExpect(jsonPath("$[0].END_DATE").value("2099-12-31"));
		// Adding a caliber fails while the index has no base value to copy.
		caliber("add", "2024-07-01", IDX).andExpect(jsonPath("$.success").value(false));
		bv("T9_B1", "2000-01-01", "2099-12-31");
		// Once T9_B1 exists, adding from 2024-07-01 copies it. The list, newest first, then shows
		// the new caliber and the old one closed on 2024-06-30, the day before. The filter is
		// copied too, giving 2 filter rows.
		caliber("add", "2024-07-01", IDX).andExpect(jsonPath("$.success").value(true));
		calibers().andExpect(jsonPath("$.length()").value(2)).andExpect(jsonPath("$[0].START_DATE").value("2024-07-01"))
				.andExpect(jsonPath("$[1].END_DATE").value("2024-06-30"));
		assertEquals(2, (int) jdbc.queryForObject("select count(*) from beehive_bv_filter where REPORT_ID = 'T9_BV'", Integer.class));
		// removing the later caliber, by its range or by its last base value, opens the earlier one again
		caliber("delete", "2024-07-01", IDX).andExpect(jsonPath("$.success").value(true));
		// Deleting the later caliber restores the earlier end date 2099-12-31.
		calibers().andExpect(jsonPath("$.length()").value(1)).andExpect(jsonPath("$[0].END_DATE").value("2099-12-31"));
		caliber("add", "2024-07-01", IDX);
		// The copy made by this add is the only base value starting on 2024-07-01.
		String later = jdbc.queryForObject("select BV_INFO_ID from beehive_bv_info where REPORT_ID = 'T9_BV' and START_DATE = '2024-07-01'", String.class);
		// Deleting that base value (type C) removes its caliber as well and reopens the earlier
		// one.
		del(later, "C").andExpect(jsonPath("$.success").value(true));
		calibers().andExpect(jsonPath("$.length()").value(1)).andExpect(jsonPath("$[0].END_DATE").value("2099-12-31"));
		// Deleting T9_F1 leaves no filter at all, so the copied filter went away with its base
		// value in the delete above.
		del("T9_F1", "F").andExpect(jsonPath("$.success").value(true));
		assertEquals(0, (int) jdbc.queryForObject("select count(*) from beehive_bv_filter where REPORT_ID = 'T9_BV'", Integer.class));
		// The earliest caliber cannot be deleted; the reply carries 该口径不能删除！.
		caliber("delete", "2000-01-01", IDX).andExpect(jsonPath("$.msg").value("该口径不能删除！"));
		// An id with only a report and a row, or with only a report, is refused with 请求参数有误！ by
		// both operations.
		caliber("delete", "2024-07-01", "T9_BV#R1").andExpect(jsonPath("$.msg").value("请求参数有误！"));
		caliber("add", "2024-07-01", "T9_BV").andExpect(jsonPath("$.msg").value("请求参数有误！"));
	}

	@Test
	public void exportedDesignImportsBackWithWarningsForUnknownTables() throws Exception {
		bv("T9_B1", "2000-01-01", "2099-12-31");
		Workbook wb = export("JRTJ");
		Sheet s = wb.getSheetAt(0);
		// Row 0 carries the header and row 1 the report as 【id】 followed by its name. Row 2 is the
		// base value, with its table's display name in column 1. Row 3 is its filter, marked in
		// column 4 and naming the column by its display name 机构.
		assertEquals("基础值", s.getRow(0).getCell(0).getStringCellValue());
		assertEquals("【T9_BV】T9_BV_新建报表", s.getRow(1).getCell(0).getStringCellValue());
		assertEquals("九号源表", s.getRow(2).getCell(1).getStringCellValue());
		assertEquals("条件行", s.getRow(3).getCell(4).getStringCellValue());
		assertEquals("机构", s.getRow(3).getCell(1).getStringCellValue());
		// 全部 (no caliber) exports the open caliber's
		assertEquals("机构", export("JRTJ", "").getSheetAt(0).getRow(3).getCell(1).getStringCellValue());
		// Adds a base value in row 4 for R2C2, with table T9_无此表 and field X, which owl_data_table
		// does not contain.
		row(s, 4, "T9_无表值", "T9_无此表", "X", "+", "基础值行", "【T9_BV】", "【R2】贷款—【C2】笔数");
		// The import runs on a thread; finished hands back its id, under which the thread's log
		// lines are read.
		String threadId = finished(mvc.perform(multipart("/importReportBVDesgin.do").file(new MockMultipartFile("filePath", "bv.xlsx", null, bytes(wb)))
				.param("f", "*.R0101.import").param("reportId", "T9_BV").param("legalPerson", "100000")).andExpect(jsonPath("$.success").value(true)));
		// The unknown table draws two WARN lines, yet the import stores that row as given. The
		// exported R1C1 line is turned back from display names into T9_SRC.AMT.
		assertEquals(2, (int) jdbc.queryForObject("select count(*) from jes_online_log where THREAD_ID = ? and LOG_LEVEL = 'WARN'"
				+ " and LOG_CONTENT like '%T9\\_无此表%'", Integer.class, threadId));
		assertEquals("[R1C1:T9_SRC.AMT, R2C2:T9_无此表.X]", jdbc.queryForList("select concat(INDEX_ROW_ID, INDEX_COL_ID, ':', SOURCE_TABLE, '.',"
				+ " SOURCE_FIELD) from beehive_bv_info where REPORT_ID = 'T9_BV' order by INDEX_ROW_ID", String.class).toString());
		// The filter's display name 机构 is stored again as the column name ORG.
		assertEquals("ORG", jdbc.queryForObject("select FIELD_ID from beehive_bv_filter where REPORT_ID = 'T9_BV'", String.class));
		// a subsystem's own template: ids in row 0, rows from the third on
		Workbook t = new XSSFWorkbook();
		Sheet ts = t.createSheet();
		// Row 0 holds the field ids BASE_VALUE_NAME and DATA_TYPE, which place values in columns;
		// row 1 holds the headers and row 2 is blank.
		row(ts, 0, "BASE_VALUE_NAME", "DATA_TYPE");
		row(ts, 1, "基础值", "行类型");
		row(ts, 2, "", "");
		// A jes_file_expand row for T9SS under REPORT_BASE_VALUE_DESIGN supplies this workbook as
		// that subsystem's template.
		jdbc.update("insert into jes_file_expand values ('T9SS', 'REPORT_BASE_VALUE_DESIGN', 't.xlsx', ?)", (Object) bytes(t));
		// With T9SS's template, the export writes 指标行 in the DATA_TYPE column of row 2.
		assertEquals("指标行", export("T9SS").getSheetAt(0).getRow(2).getCell(1).getStringCellValue());
	}

	/** An import that fails on writing (a name longer than its column) keeps the base values it would replace. */
	@Test
	public void failedImportKeepsTheBaseValues() throws Exception {
		bv("T9_B1", "2000-01-01", "2099-12-31");
		Workbook wb = export("JRTJ");
		// Row 2 is the base value line; its name cell is replaced.
		Row r = wb.getSheetAt(0).getRow(2);
		r.removeCell(r.getCell(0));
		// new char[201] holds 201 NUL characters, and each is replaced by 长, giving a
		// 201-character name. Removing the cell and creating a new one yields a fresh string cell.
		r.createCell(0).setCellValue(new String(new char[201]).replace('\0', '长'));
		String threadId = finished(mvc.perform(multipart("/importReportBVDesgin.do").file(new MockMultipartFile("filePath", "bv.xlsx", null, bytes(wb)))
				.param("f", "*.R0101.import").param("reportId", "T9_BV").param("legalPerson", "100000")));
		// The failed write leaves exactly one ERROR line in the thread's log.
		assertEquals(1, (int) jdbc.queryForObject("select count(*) from jes_online_log where THREAD_ID = ? and LOG_LEVEL = 'ERROR'", Integer.class, threadId));
		// group_concat joins the ids of every base value left on the report, so any added or lost
		// row would change this string.
		assertEquals("T9_B1", jdbc.queryForObject("select group_concat(BV_INFO_ID) from beehive_bv_info where REPORT_ID = 'T9_BV'", String.class));
	}

	private Workbook export(String ssId) throws Exception {
		// The default caliber is written as start~end of the single range that setup creates.
		return export(ssId, "2000-01-01~2099-12-31");
	}

	private Workbook export(String ssId, String caliber) throws Exception {
		byte[] b = mvc.perform(get("/exportBvDesignToExcel.do").param("f", "*.R0101.export").param("ssId", ssId).param("reportId", "T9_BV")
				.param("legalPerson", "100000").param("caliber", caliber)).andReturn().getResponse().getContentAsByteArray();
		return new XSSFWorkbook(new ByteArrayInputStream(b));
	}

	/**
	 * Inserts a base value with the given id and range on R1C1, plus one filter ORG = 0101 with
	 * order 0. The filter id is fixed at T9_F1, so this can be called only once per test.
	 */
	private void bv(String id, String start, String end) {
		jdbc.update("insert into beehive_bv_info values (?, 'T9_BV', 'R1', 'C1', '存款余额', 'T9_SRC', 'AMT', '+', '100000', ?, ?)", id, start, end);
		jdbc.update("insert into beehive_bv_filter values ('T9_F1', ?, 'T9_BV', 'R1', 'C1', '存款余额', 'ORG', '0101', 0)", id);
	}

	private String save(String id, String type, String isNew, String text, String o1, String o2, String o5) throws Exception {
		// other3 carries the node type, C for a base value and F for a filter, the same codes that
		// del passes as infoType. legalPerson is fixed at 100000.
		String res = mvc.perform(post("/updateBaseInfoFilter.ajax").param("f", "*.R0101.update").param("id", id).param("other3", type)
				.param("newFlag", isNew).param("text", text).param("other1", o1).param("other2", o2).param("other5", o5).param("legalPerson", "100000"))
				.andExpect(jsonPath("$.success").value(true)).andReturn().getResponse().getContentAsString();
		// The regex keeps the word characters of the msg field, so {"success":true,"msg":"abc"}
		// becomes abc. A msg with any other character leaves the whole body unchanged.
		return res.replaceAll(".*\"msg\":\"(\\w+)\".*", "$1");
	}

	private ResultActions tree(String legalPerson, String single) throws Exception {
		// A null single is sent as "N".
		return mvc.perform(get("/getBaseValueDesignTree.ajax").param("f", Q).param("ssId", "JRTJ").param("reportId", "T9_BV")
				.param("legalPerson", legalPerson).param("singleIndexFlag", single == null ? "N" : single));
	}

	private ResultActions combox(String type, String key) throws Exception {
		return mvc.perform(get("/getComboxOption.ajax").param("f", Q).param("type", type).param("key", key));
	}

	private ResultActions calibers() throws Exception {
		return mvc.perform(get("/getCaliberList.ajax").param("f", Q).param("indexId", IDX).param("legalPerson", "100000"));
	}

	private ResultActions caliber(String op, String start, String id) throws Exception {
		// op is "add" or "delete" and selects both the endpoint and the suffix of f.
		return mvc.perform(get("/" + op + "BVInfoCaliber.ajax").param("f", "*.R0101." + op).param("startDate", start)
				.param("legalPerson", "100000").param("id", id));
	}

	private ResultActions del(String id, String type) throws Exception {
		return mvc.perform(get("/deleteBaseInfoFilter.ajax").param("f", "*.R0101.delete").param("ssId", "JRTJ").param("id", id).param("infoType", type));
	}
}
