package jes.utils;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jes.subsystem.s.JdbcSupportDAO;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLStatement;

public class JdbcUtil {

	private static final Pattern CONDITION_KEY = Pattern.compile("f\\.([A-Za-z_][A-Za-z0-9_]*)(?::(eq|ne|like|gt|ge|lt|le))?");

	private static final Map<String, String> OPERATORS = MapUtil.mapAnyString("eq", "=", "ne", "<>", "like", "like", "gt", ">",
			"ge", ">=", "lt", "<", "le", "<=");

	/**
	 * For each key f.column[:op] with a non-blank value adds " and column op 'value'" (other keys
	 * are ignored). Quotes in the value are doubled, and so are backslashes (MariaDB reads them as
	 * escapes); like wraps a value without % in %…%. The text replaces ${condition} where the SQL
	 * has it, else is appended.
	 */
	public static String makeSqlCondition(Map<String, String> map, String sql) {
		StringBuilder condition = new StringBuilder();
		if (map != null) {
			for (Map.Entry<String, String> e : map.entrySet()) {
				Matcher m = CONDITION_KEY.matcher(e.getKey());
				if (!m.matches() || StringUtils.isBlank(e.getValue())) {
					continue;
				}
				String op = m.group(2) == null ? "eq" : m.group(2);
				String value = e.getValue().trim().replace("\\", "\\\\").replace("'", "''");
				if ("like".equals(op) && value.indexOf('%') < 0) {
					value = "%" + value + "%";
				}
				condition.append(" and ").append(m.group(1)).append(' ').append(OPERATORS.get(op)).append(" '").append(value).append('\'');
			}
		}
		return sql.contains("${condition}") ? sql.replace("${condition}", condition) : sql + condition;
	}

	/** The statements of the SQL text, parsed by druid for the data source's db type. */
	public static List<SQLStatement> getSQLStatementList(String sql) {
		return SQLUtils.parseStatements(sql, JdbcSupportDAO.getDbType().name());
	}
}
