/*
 * Exercises the formula query page of a subsystem against the database through MockMvc. Each test
 * starts from report T4_QF with one caliber and three formulas written by plain JDBC. It then
 * calls the page script, the paged list, the operate type list, or the Excel export and import,
 * and checks the JSON, the workbook or, after an import, the stored CONTENT. cleanUp removes these
 * rows before and after every test, so tests share no state and may run in any order.
 */
package jes.ioc.web.c.queen;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.hasItem;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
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

public class QueryFormulationControllerTest extends WebTestBase {

	/**
	 * F is sent as the f parameter of every request. CAL is the only caliber created here and the
	 * key that both cleanUp and contentOf use.
	 */
	private static final String F = "*.R1104.queryFormulation", CAL = "T4_QF@2024-01-01";

	@Before
	public void reportWithThreeFormulas() {
		// Clearing first removes rows that an interrupted earlier run left behind, which would
		// otherwise collide with these inserts.
		cleanUp();
		jdbc.update("insert into beehive_report (REPORT_ID, REPORT_NAME, SS_ID) values ('T4_QF', '公式查询测试', 'JRTJ')");
		jdbc.update("insert into beehive_caliber (CALIBER_ID, REPORT_ID, START_DATE, END_DATE) values (?, 'T4_QF', '2024-01-01', '2099-12-31')", CAL);
		String sql = "insert into beehive_formula (CALIBER_ID, ROW_ID, COL_ID, CALC_TYPE, GROUP_ID, SYSTEM_FLAG, ENABLED, CONTENT)"
				+ " values (?, ?, 'C1', ?, '1', ?, 'Y', ?)";
		// R1 and R3 are ordinary formulas (SYSTEM_FLAG N) and R2 is a system formula, which the
		// import test expects to survive unchanged. R3 is the only verify formula.
		jdbc.update(sql, CAL, "R1", "calc", "N", "$R2C1+1");
		jdbc.update(sql, CAL, "R2", "calc", "Y", "$R3C1");
		jdbc.update(sql, CAL, "R3", "verify", "N", "$R3C1>0");
	}

	@After
	public void cleanUp() {
		// Deletes run in the reverse of the insert order: formulas, then the caliber, then the
		// report.
		jdbc.update("delete from beehive_formula where CALIBER_ID = ?", CAL);
		jdbc.update("delete from beehive_caliber where REPORT_ID = 'T4_QF'");
		jdbc.update("delete from beehive_report where REPORT_ID = 'T4_QF'");
	}

	@Test
	public void pageScriptIsBoundToTheSubsystem() throws Exception {
		mvc.perform(get("/queryFormulation.do").param("f", F).param("ssId", "JRTJ"))
				.andExpect(content().contentTypeCompatibleWith("application/javascript"))
				.andExpect(content().string(containsString("var ssId = 'JRTJ'")));
	}

	@Test
	public void listsFormulasWithTheirReportAndCountsAllPages() throws Exception {
		// With limit 2, the first page holds R1 and R2 while count still reports all 3 matches.
		// The page from start 2 holds only R3, so count is the total, not the page size.
		mvc.perform(get("/queryFormula.ajax").param("f", F).param("ssId", "JRTJ").param("start", "0").param("limit", "2")
				.param("reportId", "T4_QF"))
				.andExpect(jsonPath("$.count").value(3))
				.andExpect(jsonPath("$.listQueryFormula.length()").value(2))
				.andExpect(jsonPath("$.listQueryFormula[0].rowId").value("R1"))
				.andExpect(jsonPath("$.listQueryFormula[0].reportName").value("公式查询测试"))
				.andExpect(jsonPath("$.listQueryFormula[0].caliberId").value(CAL));
		mvc.perform(get("/queryFormula.ajax").param("f", F).param("ssId", "JRTJ").param("start", "2").param("limit", "2")
				.param("reportId", "T4_QF"))
				.andExpect(jsonPath("$.count").value(3))
				.andExpect(jsonPath("$.listQueryFormula.length()").value(1))
				.andExpect(jsonPath("$.listQueryFormula[0].rowId").value("R3"));
		// Conditions narrow both the list and the count; another subsystem sees none of them.
		mvc.perform(get("/queryFormula.ajax").param("f", F).param("ssId", "JRTJ").param("start", "0").param("limit", "20")
				.param("reportId", "公式查询测").param("calcType", "calc").param("content", "+1"))
				.andExpect(jsonPath("$.count").value(1))
				.andExpect(jsonPath("$.listQueryFormula[0].rowId").value("R1"));
		// The query above matched although reportId was only part of the report name, and calcType
		// and content then narrowed it to R1. Here the exact id with an unknown ssId yields count
		// 0.
		mvc.perform(get("/queryFormula.ajax").param("f", F).param("ssId", "T4_NONE").param("start", "0").param("limit", "20")
				.param("reportId", "T4_QF"))
				.andExpect(jsonPath("$.count").value(0));
	}

	@Test
	public void givesTheOperateTypes() throws Exception {
		// The response is a JSON array of INFO_KEY/INFO_VALUE objects. Each filter expression
		// yields a list, which is why hasItem is used rather than an equality match.
		mvc.perform(get("/getFormulaType.ajax").param("f", F))
				.andExpect(jsonPath("$[?(@.INFO_KEY == 'calc')].INFO_VALUE").value(hasItem("计算")))
				.andExpect(jsonPath("$[?(@.INFO_KEY == 'trace')].INFO_VALUE").value(hasItem("明细追溯")));
	}

	@Test
	public void exportEditImportChangesNonSystemFormulasOnly() throws Exception {
		// The export covers every formula of subsystem JRTJ, so it may also hold rows of other
		// reports.
		byte[] xlsx = mvc.perform(get("/exportExcel.do").param("f", F).param("ssId", "JRTJ"))
				.andExpect(content().contentTypeCompatibleWith("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"))
				.andReturn().getResponse().getContentAsByteArray();
		// Only this test's rows go back, each CONTENT edited; the system formula (R2) must stay.
		Workbook in = new XSSFWorkbook(new ByteArrayInputStream(xlsx)), out = new XSSFWorkbook();
		Sheet src = in.getSheetAt(0), dst = out.createSheet();
		Row header = src.getRow(0);
		// Columns are located by header name rather than by fixed position; a value stays -1 only
		// if its header is absent.
		int calCol = -1, contentCol = -1;
		for (int c = 0; c < header.getLastCellNum(); c++) {
			String name = header.getCell(c).getStringCellValue();
			calCol = "CALIBER_ID".equals(name) ? c : calCol;
			contentCol = "CONTENT".equals(name) ? c : contentCol;
		}
		// r walks the source sheet and n counts the rows written, so the kept rows are packed
		// together: the header at 0, then this caliber's formulas at 1 to 3.
		for (int r = 0, n = 0; r <= src.getLastRowNum(); r++) {
			Row s = src.getRow(r);
			// Row 0 is the header and is always copied; data rows of any other caliber are
			// skipped.
			if (r > 0 && !CAL.equals(s.getCell(calCol).getStringCellValue())) {
				continue;
			}
			Row d = dst.createRow(n++);
			for (int c = 0; c < header.getLastCellNum(); c++) {
				// A missing cell becomes an empty string, so the copy has a cell under every
				// header. getStringCellValue relies on the export writing text cells.
				String v = s.getCell(c) == null ? "" : s.getCell(c).getStringCellValue();
				// Only data cells under CONTENT get "*2" appended, so for example $R2C1+1 becomes
				// $R2C1+1*2.
				d.createCell(c).setCellValue(r > 0 && c == contentCol ? v + "*2" : v);
			}
		}
		// One header plus three formula rows, which shows that the export includes the system
		// formula R2 as well.
		assertEquals(4, dst.getLastRowNum() + 1);
		dst.shiftRows(1, dst.getLastRowNum(), 1); // a blank row before the data is passed over
		mvc.perform(multipart("/importExcel.do").file(new MockMultipartFile("formula", "f.xlsx", null, bytes(out)))
				.param("f", F))
				.andExpect(jsonPath("$.success").value(true));
		// R1 and R3 took the edited content. R2 kept $R3C1 although its row in the upload carried
		// $R3C1*2.
		assertEquals("$R2C1+1*2", contentOf("R1"));
		assertEquals("$R3C1", contentOf("R2"));
		assertEquals("$R3C1>0*2", contentOf("R3"));
		// another subsystem's export has the header alone
		assertEquals(0, new XSSFWorkbook(new ByteArrayInputStream(mvc.perform(get("/exportExcel.do").param("f", F).param("ssId", "T4_NONE"))
				.andReturn().getResponse().getContentAsByteArray())).getSheetAt(0).getLastRowNum());
	}

	@Test
	public void emptyUploadFails() throws Exception {
		// A zero-byte file is not a workbook; the import still answers with JSON, carrying success
		// false.
		mvc.perform(multipart("/importExcel.do").file(new MockMultipartFile("formula", "f.xlsx", null, new byte[0]))
				.param("f", F))
				.andExpect(jsonPath("$.success").value(false));
	}

	private String contentOf(String rowId) {
		// queryForObject expects exactly one row, so a missing or duplicated formula for the row
		// fails the test with an exception instead of returning null.
		return jdbc.queryForObject("select CONTENT from beehive_formula where CALIBER_ID = ? and ROW_ID = ?", String.class, CAL, rowId);
	}
}
