package jes.subsystem.s;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.stereotype.Repository;

import com.alibaba.druid.util.JdbcUtils;

/**
 * Static access to the JdbcTemplate bean, the database type and the columns of a query.
 */
@Repository
public class JdbcSupportDAO {

	private static final Logger logger = Logger.getLogger(JdbcSupportDAO.class);

	/**
	 * druid 1.1.24 names database types by String (JdbcConstants) and has no enum; these constants
	 * carry the same names, so name()/toString() give what druid's SQLUtils expects.
	 */
	public enum DbType {
		mysql, mariadb, oracle, db2, sqlserver, postgresql, h2, other
	}

	private static JdbcTemplate jdbcTemplate;
	private static DbType dbType;

	@Autowired
	public JdbcSupportDAO(JdbcTemplate template) {
		jdbcTemplate = template;
	}

	public static JdbcTemplate getJdbcTemplate() {
		return jdbcTemplate;
	}

	/** Read once from the connection URL. MariaDB is reported as mysql: druid parses it with its MySQL dialect. */
	public static DbType getDbType() {
		if (dbType == null) {
			String url = jdbcTemplate.execute(new ConnectionCallback<String>() {
				@Override
				public String doInConnection(Connection con) throws SQLException {
					return con.getMetaData().getURL();
				}
			});
			String name = JdbcUtils.getDbType(url, null);
			DbType type = DbType.other;
			for (DbType t : DbType.values()) {
				if (t.name().equals(name)) {
					type = t;
				}
			}
			dbType = type == DbType.mariadb ? DbType.mysql : type;
		}
		return dbType;
	}

	/**
	 * The columns of a query, read without fetching rows: per column colId (the label) and type
	 * n (numeric), d (date/time) or s (anything else). null when the query fails.
	 */
	public static List<Map<String, String>> getFieldInfo(String sql) {
		String body = sql.trim();
		while (body.endsWith(";")) {
			body = body.substring(0, body.length() - 1).trim();
		}
		final String query = body;
		ResultSetExtractor<List<Map<String, String>>> fieldsOf = new ResultSetExtractor<List<Map<String, String>>>() {
			@Override
			public List<Map<String, String>> extractData(ResultSet rs) throws SQLException {
				ResultSetMetaData md = rs.getMetaData();
				List<Map<String, String>> fields = new ArrayList<Map<String, String>>();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					Map<String, String> field = new HashMap<String, String>();
					field.put("colId", md.getColumnLabel(i));
					field.put("type", typeOf(md.getColumnType(i)));
					fields.add(field);
				}
				return fields;
			}
		};
		try {
			return jdbcTemplate.query("select * from (" + query + ") jes_field_info where 1=0", fieldsOf);
		} catch (Exception e) {
			// a derived table refuses some plain selects (a column named twice): run such a select, one row at most
			try {
				if (query.regionMatches(true, 0, "select", 0, 6)) {
					return jdbcTemplate.query(con -> {
						PreparedStatement ps = con.prepareStatement(query);
						ps.setMaxRows(1);
						return ps;
					}, fieldsOf);
				}
			} catch (Exception direct) {
				e = direct;
			}
			logger.warn("getFieldInfo failed: " + sql + ": " + e.getMessage());
			return null;
		}
	}

	private static String typeOf(int sqlType) {
		switch (sqlType) {
		case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
		case Types.FLOAT: case Types.REAL: case Types.DOUBLE: case Types.NUMERIC: case Types.DECIMAL:
			return "n";
		case Types.DATE: case Types.TIME: case Types.TIMESTAMP:
			return "d";
		default:
			return "s";
		}
	}
}
