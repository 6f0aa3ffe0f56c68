package jes.ioc.entity.beehive;

import java.nio.charset.StandardCharsets;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * An SQL ID (beehive_sql_id): a named query, SELECT sqlSelectInit FROM body [GROUP BY sqlGroupInit]
 * for values and SELECT sqlSelectDetail FROM body for details; the body is the SQL_BODY BLOB.
 */
public class BeehiveSqlId {

	private String sqlId;
	private String sqlShortName;
	private String sqlDesc;
	private String sqlSelectInit;
	private String sqlSelectDetail;
	private String sqlGroupInit;
	private String sqlDetailId;
	private String sqlSubject;
	private String sqlUseage;

	private byte[] sqlBody;
	// not a column: the ":"-separated arguments a test or preview puts for ${1}, ${2}, ...
	private String args;

	/** The body (the SQL after FROM) as text: the UTF-8 bytes of the SQL_BODY BLOB. */
	public String getSqlBodyStr() {
		return sqlBody == null ? null : new String(sqlBody, StandardCharsets.UTF_8);
	}

	public void setSqlBodyStr(String sqlBodyStr) {
		this.sqlBody = sqlBodyStr == null ? null : sqlBodyStr.getBytes(StandardCharsets.UTF_8);
	}

	// JSON carries the body as sqlBodyStr only
	@JsonIgnore
	public byte[] getSqlBody() {
		return sqlBody;
	}

	public void setSqlBody(byte[] sqlBody) {
		this.sqlBody = sqlBody;
	}

	public String getArgs() {
		return args;
	}

	public void setArgs(String args) {
		this.args = args;
	}

	public String getSqlId() {
		return sqlId;
	}

	public void setSqlId(String sqlId) {
		this.sqlId = sqlId;
	}

	public String getSqlShortName() {
		return sqlShortName;
	}

	public void setSqlShortName(String sqlShortName) {
		this.sqlShortName = sqlShortName;
	}

	public String getSqlDesc() {
		return sqlDesc;
	}

	public void setSqlDesc(String sqlDesc) {
		this.sqlDesc = sqlDesc;
	}

	public String getSqlSelectInit() {
		return sqlSelectInit;
	}

	public void setSqlSelectInit(String sqlSelectInit) {
		this.sqlSelectInit = sqlSelectInit;
	}

	public String getSqlSelectDetail() {
		return sqlSelectDetail;
	}

	public void setSqlSelectDetail(String sqlSelectDetail) {
		this.sqlSelectDetail = sqlSelectDetail;
	}

	public String getSqlGroupInit() {
		return sqlGroupInit;
	}

	public void setSqlGroupInit(String sqlGroupInit) {
		this.sqlGroupInit = sqlGroupInit;
	}

	public String getSqlDetailId() {
		return sqlDetailId;
	}

	public void setSqlDetailId(String sqlDetailId) {
		this.sqlDetailId = sqlDetailId;
	}

	public String getSqlSubject() {
		return sqlSubject;
	}

	public void setSqlSubject(String sqlSubject) {
		this.sqlSubject = sqlSubject;
	}

	public String getSqlUseage() {
		return sqlUseage;
	}

	public void setSqlUseage(String sqlUseage) {
		this.sqlUseage = sqlUseage;
	}
}
