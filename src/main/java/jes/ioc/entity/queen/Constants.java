/*
 * Holds fixed column lists and SQL text for moving beehive_sql_id rows between Excel sheets and
 * the database. The lists are wrapped as unmodifiable, so callers share them read-only. Lists
 * meant to be used together rely on position: a header label, its column name and a statement
 * placeholder line up by index.
 */
package jes.ioc.entity.queen;

import java.sql.Types;
import java.util.Collections;
import java.util.List;

import jes.utils.ListUtil;

public class Constants {
	/**
	 * Ten labels that pair by index with the ten names in sqlValueExcelColumn, so the sixth label
	 * goes with SQL_BODY.
	 */
	public static final List<String> sqlValueExcelHeader = Collections.unmodifiableList(
			ListUtil.makeList("SQL编号", "SQL简称", "SQL描述", "SELECT初始化", "SELECT明细", "SQL主体", "GROUP初始化", "明细SQL编号", "SQL公式类型", "SQL用途")
			);
	public static final List<String> sqlValueExcelColumn = Collections.unmodifiableList(
			ListUtil.makeList("SQL_ID", "SQL_SHORT_NAME", "SQL_DESC", "SQL_SELECT_INIT", "SQL_SELECT_DETAIL", "SQL_BODY", "SQL_GROUP_INIT", "SQL_DETAIL_ID", "SQL_SUBJECT", "SQL_USEAGE")
			);
	/**
	 * Nine names in the same order as the nine placeholders of insertSqlNoBlob; SQL_BODY is left
	 * out here, just as that statement leaves it out.
	 */
	public static final List<String> insertSqlValueColumn = Collections.unmodifiableList(
			ListUtil.makeList("SQL_ID", "SQL_SHORT_NAME", "SQL_DESC", "SQL_SELECT_INIT", "SQL_SELECT_DETAIL", "SQL_GROUP_INIT", "SQL_DETAIL_ID", "SQL_SUBJECT", "SQL_USEAGE")
			);
	/**
	 * SQL_ID comes last because it binds the ninth placeholder of updateSqlNoBlob, the one in
	 * WHERE SQL_ID=?, after the eight SET values.
	 */
	public static final List<String> updateSqlValueColumn = Collections.unmodifiableList(
			ListUtil.makeList("SQL_SHORT_NAME", "SQL_DESC", "SQL_SELECT_INIT", "SQL_SELECT_DETAIL", "SQL_GROUP_INIT", "SQL_DETAIL_ID", "SQL_SUBJECT", "SQL_USEAGE", "SQL_ID")
			);
	public static final String insertSqlNoBlob = "INSERT INTO beehive_sql_id (SQL_ID, SQL_SHORT_NAME, SQL_DESC, SQL_SELECT_INIT, SQL_SELECT_DETAIL, SQL_GROUP_INIT, SQL_DETAIL_ID,SQL_SUBJECT,SQL_USEAGE) VALUES (?,?,?,?,?,?,?,?,?)";
	public static final String updateSqlNoBlob = "UPDATE beehive_sql_id SET SQL_SHORT_NAME=?,SQL_DESC=?,SQL_SELECT_INIT=?,SQL_SELECT_DETAIL=?,SQL_GROUP_INIT=?,SQL_DETAIL_ID=?,SQL_SUBJECT=?,SQL_USEAGE=? WHERE SQL_ID=?";
	/**
	 * Eight java.sql.Types.VARCHAR codes.
	 */
	public static final int[] types = {Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR};
	public static final List<String> orgList = Collections.unmodifiableList(
			ListUtil.makeList("BANK_ID", "ORG_ID", "BANK", "BANKS", "ORG_CODE", "INST_ID", "DIS_BANK_ID", "PARENT_INST_ID", "NBJGH")
			);
	/**
	 * Read once when the class loads, so it holds the line separator of the running platform.
	 */
	public static final String NEW_LINE = System.getProperty("line.separator");
	/**
	 * Covers the four SQL text columns plus the groupSql and detailSql keys.
	 */
	public static final List<String> cdataColumns = ListUtil.listAnything("SQL_SELECT_INIT", "SQL_SELECT_DETAIL", "SQL_GROUP_INIT", "SQL_BODY", "groupSql", "detailSql");
}
