/*
 * Checks the list and save endpoints for the columns of one SQL id, on a single column row
 * TCOL0001_AMT that is deleted and inserted again before every test, so each test starts from the
 * same values.
 */
package jes.ioc.web.c.queen;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import jes.WebTestBase;

import org.junit.Before;
import org.junit.Test;

public class SqlIdColControllerTest extends WebTestBase {

	/**
	 * Every request carries this f value.
	 */
	private static final String F = "*.R0120.sqlValue";

	@Before
	public void oneColumn() {
		// Deleting first keeps the insert from colliding with a row left by an earlier run.
		jdbc.update("delete from beehive_sql_id_col where SQL_ID = 'TCOL0001'");
		jdbc.update("insert into beehive_sql_id_col (SQL_COL_ID, SQL_ID, SQL_COL_NAME, SQL_COL_TYPE, SQL_COL_CNAME, SQL_COL_SERIES)"
				+ " values ('TCOL0001_AMT', 'TCOL0001', 'AMT', 'N', '金额', 1)");
	}

	@Test
	public void listsTheColumnsOfOneSqlId() throws Exception {
		mvc.perform(get("/getSqlIdColList.ajax").param("f", F).param("sqlId", "TCOL0001"))
				.andExpect(jsonPath("$.data.length()").value(1))
				.andExpect(jsonPath("$.data[0].sqlColName").value("AMT"))
				.andExpect(jsonPath("$.data[0].sqlColCname").value("金额"));
	}

	@Test
	public void savesAColumnAndReportsAFailedSave() throws Exception {
		mvc.perform(post("/updateSqlIdCol.ajax").param("f", F).param("sqlColId", "TCOL0001_AMT")
				.param("sqlId", "TCOL0001").param("sqlColName", "AMT").param("sqlColCname", "余额"))
				.andExpect(jsonPath("$.success").value(true));
		// The save must reach the table, not only answer success.
		assertEquals("余额", jdbc.queryForObject(
				"select SQL_COL_CNAME from beehive_sql_id_col where SQL_COL_ID = 'TCOL0001_AMT'", String.class));

		// A name longer than its column is refused by the database: the answer carries the reason.
		StringBuilder tooLong = new StringBuilder();
		for (int i = 0; i < 300; i++) {
			tooLong.append('x');
		}
		// Only the id and the oversized name are sent; the answer must be success false with a
		// non-empty msg.
		mvc.perform(post("/updateSqlIdCol.ajax").param("f", F).param("sqlColId", "TCOL0001_AMT")
				.param("sqlColCname", tooLong.toString()))
				.andExpect(jsonPath("$.success").value(false))
				.andExpect(jsonPath("$.msg").isNotEmpty());
	}
}
