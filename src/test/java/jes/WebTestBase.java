package jes;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jes.pub.web.SignInFilter;

import com.jayway.jsonpath.JsonPath;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.util.StreamUtils;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.filter.CharacterEncodingFilter;

/**
 * MockMvc over the Spring XML the web app loads, behind the same filters, against the MariaDB
 * that db/mariadb.sh prepares; with the helpers the report design tests share.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextConfiguration("classpath:spring/*.xml")
public abstract class WebTestBase {

	@Autowired
	protected WebApplicationContext wac;

	@Autowired
	protected JdbcTemplate jdbc;

	protected MockMvc mvc;

	/** The background threads {@link #finished} waited for; their online log goes after the test. */
	private final List<String> threads = new ArrayList<String>();

	@Before
	public void setUpMvc() {
		mvc = MockMvcBuilders.webAppContextSetup(wac)
				.addFilters(new CharacterEncodingFilter("UTF-8", true), new SignInFilter()).build();
	}

	@After
	public void deleteThreadLogs() {
		for (String threadId : threads) {
			jdbc.update("delete from jes_online_log where THREAD_ID = ?", threadId);
		}
	}

	/** b with the name/value pairs as parameters. */
	protected static <B extends MockHttpServletRequestBuilder> B with(B b, String... params) {
		for (int i = 0; i < params.length; i += 2) {
			b.param(params[i], params[i + 1]);
		}
		return b;
	}

	/** Row r of s with the values from its first cell on. */
	protected static void row(Sheet s, int r, String... values) {
		Row row = s.createRow(r);
		for (int c = 0; c < values.length; c++) {
			row.createCell(c).setCellValue(values[c]);
		}
	}

	protected static byte[] bytes(Workbook wb) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		wb.write(out);
		return out.toByteArray();
	}

	/** A report template: a header row ending in **, a row id after each row's cells, a last row of ** and the column ids. */
	protected static byte[] template(String sheet, String[][] grid) throws Exception {
		Workbook wb = new XSSFWorkbook();
		Sheet s = wb.createSheet(sheet);
		for (int r = 0; r < grid.length; r++) {
			row(s, r, grid[r]);
		}
		return bytes(wb);
	}

	/** Uploads the template book as the new report reportId, caliber from 2024-01-01, of subsystem JRTJ. */
	protected ResultActions uploadTemplate(String reportId, byte[] book) throws Exception {
		return mvc.perform(multipart("/uploadReportTemplet.do").file(new MockMultipartFile("file", reportId + ".xlsx", null, book))
				.param("f", "*.R0101.upload").param("reportId", reportId).param("startDate", "2024-01-01").param("ssId", "JRTJ"));
	}

	/** The zip's entries (names read as GBK) by name. */
	protected static Map<String, byte[]> unzip(byte[] zip) throws Exception {
		Map<String, byte[]> map = new TreeMap<String, byte[]>();
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip), Charset.forName("GBK"));
		for (ZipEntry e; (e = in.getNextEntry()) != null;) {
			map.put(e.getName(), StreamUtils.copyToByteArray(in));
		}
		return map;
	}

	/** Waits up to 10 s until the count query finds something. */
	protected void waitFor(String countSql, Object... args) throws InterruptedException {
		for (int i = 0; i < 100 && jdbc.queryForObject(countSql, Integer.class, args) == 0; i++) {
			Thread.sleep(100);
		}
	}

	/** The background thread id answered as msg, once its finish flag is in jes_online_log. */
	protected String finished(ResultActions answer) throws Exception {
		String threadId = JsonPath.read(answer.andReturn().getResponse().getContentAsString(), "$.msg");
		threads.add(threadId);
		waitFor("select count(*) from jes_online_log where THREAD_ID = ? and LOG_LEVEL = 'FINISH'", threadId);
		return threadId;
	}

	/** Removes the reports whose ids start with prefix_: their design, calibers and audit log lines. */
	protected void deleteReports(String prefix) {
		for (String t : new String[] { "beehive_formula", "beehive_dept_cell", "beehive_cell_rel", "beehive_cell", "beehive_column", "beehive_row",
				"beehive_caliber" }) {
			jdbc.update("delete from " + t + " where CALIBER_ID like ?", prefix + "\\_%");
		}
		jdbc.update("delete from beehive_report where REPORT_ID like ?", prefix + "\\_%");
		jdbc.update("delete from jes_audit_log where OPER_OBJECT_KEY like ?", "%" + prefix + "\\_%");
	}
}
