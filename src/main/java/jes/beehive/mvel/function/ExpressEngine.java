/*
 * Turns formula text into a value. rewrite replaces $ references with underscore variables and
 * _cell calls. calc then compiles the result with MVEL, imports _cell, sqlId and sum, and fills
 * the variables from the thread's CalcContext. _cell and sqlId read that same context through
 * Engine.getContext. Other reports' data is loaded once and kept among the context's named values.
 * A failure is thrown as IllegalArgumentException, or with record on it is added to the context's
 * errorMsg list.
 */
package jes.beehive.mvel.function;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jes.beehive.entity.design.Formula;
import jes.beehive.model.Constant;
import jes.beehive.model.report.Report;
import jes.beehive.model.report.cell.CellValue;
import jes.beehive.model.report.reportdata.ReportData;
import jes.beehive.mvel.context.CalcContext;
import jes.beehive.mvel.engine.Engine;
import jes.subsystem.s.JdbcSupportDAO;
import jes.utils.StringUtil;

import org.mvel2.CompileException;
import org.mvel2.MVEL;
import org.mvel2.ParserContext;

/** Evaluates formula text in the CalcContext bound to the thread (Engine.getContextInstance). */
public class ExpressEngine {

	/**
	 * A lone $name is rewritten to _name only for these names. Any other $name stays as written.
	 */
	private static final List<String> FIXED_VARS = Arrays.asList("date", "bank", "banks", "bankId", "freq", "p1", "p2", "report", "rowId", "colId");
	// a quoted text (left alone), else $name, $rowId$colId or $reportId$rowId$colId
	private static final Pattern REFERENCE = Pattern.compile("\"[^\"]*\"|'[^']*'|\\$(\\w+)(?:\\$(\\w+))?(?:\\$(\\w+))?");
	/**
	 * Used only on the built SQL in runSqlId, to find the $name placeholders still left there.
	 */
	private static final Pattern VARIABLE = Pattern.compile("\\$(\\w+)");

	/**
	 * The value of the text: `$name` becomes the variable _name, a cell reference a call of _cell
	 * (checked here: an unknown report, row or column is an error), then MVEL evaluates it.
	 */
	@SuppressWarnings("unchecked")
	public static Object calc(String express) {
		CalcContext context = Engine.getContext();
		try {
			ParserContext parser = new ParserContext();
			// The three functions are imported by name, so formulas call them without a class
			// prefix.
			for (Method m : ExpressEngine.class.getMethods()) {
				if (m.getName().equals("_cell") || m.getName().equals("sqlId") || m.getName().equals("sum")) {
					parser.addImport(m.getName(), m);
				}
			}
			Map<String, Object> vars = new HashMap<String, Object>();
			// Rebuilt on every call, so _rowId and _colId follow the formula set on the context at
			// this moment. With no context the map is empty and no _ variables exist.
			for (Map.Entry<String, String> e : fixedValues(context).entrySet()) {
				vars.put("_" + e.getKey(), e.getValue());
			}
			// The text is rewritten and compiled again on every call; nothing is cached.
			return MVEL.executeExpression(MVEL.compileExpression(rewrite(express, context), parser), vars);
		} catch (Exception e) {
			Throwable t = e;
			// Walks down the causes to the first CompileException, or else to the deepest cause.
			while (!(t instanceof CompileException) && t.getCause() != null) {
				t = t.getCause();
			}
			// Keeps only the message's first line and strips an "[Error: …]" wrapper. For example
			// "[Error: x]\n[Near…]" gives "express : x". A null message gives "null".
			String msg = express + " : " + String.valueOf(t.getMessage()).split("\n")[0].replaceAll("^\\[Error: (.*)\\]$", "$1");
			// Without a context, or with record off, the failure propagates with the original
			// exception as its cause. Otherwise the message is collected, the list is made on the
			// first error, and null is returned.
			if (context == null || !context.isRecord()) {
				throw new IllegalArgumentException(msg, e);
			}
			String name = Constant.CALC_CONTEXT_ATTR.errorMsg.name();
			if (context.get(name) == null) {
				context.putValue(name, new ArrayList<String>());
			}
			((List<String>) context.get(name)).add(msg);
			return null;
		}
	}

	private static String rewrite(String express, CalcContext context) {
		// Quoted text is removed before counting, so a parenthesis inside a string literal is not
		// counted.
		String code = express.replaceAll("\"[^\"]*\"|'[^']*'", "");
		// Only the counts are compared. "sum($a,$b" has 1 "(" and 0 ")" and is rejected before any
		// lookup.
		if (StringUtil.countOccurrencesOf(code, "(") != StringUtil.countOccurrencesOf(code, ")")) {
			throw new IllegalArgumentException("括号不成对：( " + StringUtil.countOccurrencesOf(code, "(") + "个，) " + StringUtil.countOccurrencesOf(code, ")") + "个");
		}
		Matcher m = REFERENCE.matcher(express);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String text = m.group();
			// Group 2 is set only for a two- or three-part reference. A quoted literal has no
			// groups and falls through unchanged.
			if (m.group(2) != null) {
				// With three parts the first is the report id. With two parts the report id is "",
				// which means the context's own report.
				String reportId = m.group(3) == null ? "" : m.group(1);
				String rowId = part(context, m.group(m.group(3) == null ? 1 : 2));
				String colId = part(context, m.group(m.group(3) == null ? 2 : 3));
				// The cell must exist in the target report's definition. For another report this
				// already loads and caches its data.
				if (data(context, reportId).getReport().getReportDefine().getCell(rowId, colId) == null) {
					throw new IllegalArgumentException("未定义的单元格 " + text);
				}
				// For example, $r1$c1 gives _cell('','r1','c1') and $R01$r2$c2 gives
				// _cell('R01','r2','c2').
				text = "_cell('" + reportId + "','" + rowId + "','" + colId + "')";
			} else if (m.group(1) != null && FIXED_VARS.contains(m.group(1))) {
				text = "_" + m.group(1);
			}
			// quoteReplacement makes any $ or \ in the text literal instead of a group reference.
			m.appendReplacement(sb, Matcher.quoteReplacement(text));
		}
		return m.appendTail(sb).toString();
	}

	// rowId and colId as a part of a reference stand for the formula's own
	private static String part(CalcContext context, String part) {
		Formula f = context.getFormula();
		// The words rowId and colId as parts stand for the current formula's ids. For a formula at
		// row r5, $rowId$c1 reads (r5, c1). With no formula set the word is kept as is.
		return f == null ? part : "rowId".equals(part) ? f.getRowId() : "colId".equals(part) ? f.getColId() : part;
	}

	/** The data of this report (blank id) or of another one for the same date and bank, read once per context. */
	private static ReportData data(CalcContext context, String reportId) {
		if (StringUtil.isBlank(reportId)) {
			return context.getReportData();
		}
		ReportData own = context.getReportData();
		// The cache key is "reportData." plus the id, so each other report is loaded at most once
		// per context. It always uses the own data's date and bank.
		ReportData data = (ReportData) context.get("reportData." + reportId);
		if (data == null) {
			Report report = Engine.getReportService().getReport(reportId, own.getDataDate());
			// The service returned no report for that id and date, and the reference fails.
			if (report == null) {
				throw new IllegalArgumentException("报表" + reportId + "在" + own.getDataDate() + "没有口径");
			}
			data = Engine.getReportService().buildReportDataNoCache(report, own.getDataDate(), own.getBankId(), new HashMap<String, String>());
			context.putValue("reportData." + reportId, data);
		}
		return data;
	}

	/** $date, $bank, … of the context; $banks the quoted banks. */
	private static Map<String, String> fixedValues(CalcContext context) {
		Map<String, String> values = new HashMap<String, String>();
		// With no context the map is empty, so formulas then see no _date, _bank and so on.
		if (context != null) {
			ReportData data = context.getReportData();
			Report report = data.getReport();
			values.put("date", data.getDataDate());
			values.put("bank", data.getBankId());
			values.put("bankId", data.getBankId());
			Object banks = context.get(Constant.CALC_CONTEXT_ATTR.bankIds.name());
			// The bankIds value is used through toString as it stands. Otherwise it is the own
			// bank in single quotes, for example '001', ready for an SQL in-list.
			values.put("banks", banks != null ? banks.toString() : "'" + data.getBankId() + "'");
			values.put("freq", report.getReportFreqence());
			values.put("p1", report.getBrPara1());
			values.put("p2", report.getBrPara2());
			values.put("report", report.getReportId());
			// These are null when no formula is set on the context.
			values.put("rowId", context.getFormula() == null ? null : context.getFormula().getRowId());
			values.put("colId", context.getFormula() == null ? null : context.getFormula().getColId());
		}
		return values;
	}

	/** A cell's value: a number for a numeric cell (0 when empty), else the text ("" when empty). */
	public static Object _cell(String reportId, String rowId, String colId) {
		// Reads through data(), so another report's values come from the per-context cache.
		ReportData data = data(Engine.getContext(), reportId);
		CellValue cv = data.get(rowId, colId);
		String value = cv == null ? null : cv.getValue();
		// When the value is missing, a non-numeric cell gives "" and a numeric cell gives 0.
		// Otherwise the trimmed text is parsed, and text that is not a number throws
		// NumberFormatException.
		if (!data.getReport().getReportDefine().getCell(rowId, colId).isNumeric()) {
			return value == null ? "" : value;
		}
		return StringUtil.isBlank(value) ? BigDecimal.ZERO : new BigDecimal(value.trim());
	}

	/** The numbers added; blank and null count 0. */
	public static BigDecimal sum(Object... values) {
		BigDecimal total = BigDecimal.ZERO;
		for (Object v : values) {
			// For example, sum(1, "", null, " 2.5") gives 3.5.
			total = total.add(number(v));
		}
		return total;
	}

	private static BigDecimal number(Object v) {
		// Any object is parsed through its toString, so numbers and numeric strings both work.
		return v == null || StringUtil.isBlank(v.toString()) ? BigDecimal.ZERO : new BigDecimal(v.toString().trim());
	}

	/**
	 * Runs each "ID[:arg…]" SQL ID's group SQL and adds their results: bank -> value, a MultiColMaps
	 * when the select has more value columns. The first selected column is the bank, unless it is
	 * the only one (then the value is the context's bank's).
	 */
	public static Object sqlId(String... specs) {
		Object result = null;
		for (String spec : specs) {
			// The first spec's result is kept as it is. Each later one is added to it.
			Object one = runSqlId(spec);
			if (result instanceof MultiColMaps) {
				MultiColMaps sum = new MultiColMaps();
				Iterator<Map<String, Object>> it = ((MultiColMaps) one).iterator();
				// Columns are merged in order. For each column of result the next column of one is
				// taken, so every spec should give the same number of value columns.
				for (Map<String, Object> m : (MultiColMaps) result) {
					sum.add(add(m, it.next()));
				}
				result = sum;
			} else {
				result = result == null ? one : add((Map<String, Object>) result, (Map<String, Object>) one);
			}
		}
		return result;
	}

	private static Map<String, Object> add(Map<String, Object> a, Map<String, Object> b) {
		// Starts from a copy of a, so a's key order comes first and keys only in b are appended.
		// For example, {A:1,B:2} plus {B:3,C:4} gives {A:1,B:5,C:4}. Values only in a are kept
		// unconverted.
		Map<String, Object> sum = new LinkedHashMap<String, Object>(a);
		for (Map.Entry<String, Object> e : b.entrySet()) {
			sum.put(e.getKey(), number(sum.get(e.getKey())).add(number(e.getValue())));
		}
		return sum;
	}

	private static Object runSqlId(String spec) {
		CalcContext context = Engine.getContext();
		final Map<String, String> fixed = fixedValues(context);
		// For example, "S01:X:$bank" gives the SQL ID S01 with argument 1 = X and argument 2 = the
		// context's bank.
		String[] parts = spec.split(":");
		List<Map<String, Object>> defs = JdbcSupportDAO.getJdbcTemplate().queryForList(
				"select SQL_SELECT_INIT, SQL_GROUP_INIT, SQL_BODY from beehive_sql_id where SQL_ID = ?", parts[0]);
		if (defs.isEmpty()) {
			throw new IllegalArgumentException("SQL ID不存在: " + parts[0]);
		}
		Map<String, Object> def = defs.get(0);
		// Line breaks become spaces so that the trailing clause pattern below sees the whole body
		// as one line.
		String body = new String((byte[]) def.get("SQL_BODY"), StandardCharsets.UTF_8).replace('\n', ' ').replace('\r', ' ');
		String group = (String) def.get("SQL_GROUP_INIT");
		if (StringUtil.isNotBlank(group)) {
			// Case-insensitive. Everything from the first whitespace-led ORDER BY or GROUP BY to
			// the end is dropped, then GROUP BY sqlGroupInit is appended.
			body = body.replaceAll("(?i)\\s(order|group)\\s+by\\s.*$", "") + " GROUP BY " + group;
		}
		Map<String, String> args = new HashMap<String, String>();
		for (int i = 1; i < parts.length; i++) {
			// A $name argument takes the fixed value when one exists and is not null. Otherwise
			// the text is kept as given.
			String arg = parts[i].startsWith("$") ? fixed.get(parts[i].substring(1)) : null;
			args.put(String.valueOf(i), arg != null ? arg : parts[i]);
		}
		// The arguments are keyed "1", "2", … in spec order.
		String sql = StringUtil.makeTruthString("SELECT " + def.get("SQL_SELECT_INIT") + " FROM " + body, args);
		Matcher m = VARIABLE.matcher(sql);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String name = m.group(1);
			// Names that are not fixed values stay in the SQL. $banks goes in as is, since it is
			// already a quoted list. Other names are single-quoted with inner quotes doubled, and
			// null becomes ''.
			String value = !fixed.containsKey(name) ? m.group() : "banks".equals(name) ? fixed.get(name)
					: "'" + StringUtil.nvl(fixed.get(name), "").replace("'", "''") + "'";
			m.appendReplacement(sb, Matcher.quoteReplacement(value));
		}
		List<Map<String, Object>> rows = JdbcSupportDAO.getJdbcTemplate().queryForList(m.appendTail(sb).toString());
		List<Map<String, Object>> cols = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> row : rows) {
			List<Object> values = new ArrayList<Object>(row.values());
			// Columns come in the order of the row map. A single column is keyed by the context's
			// bank. Otherwise the first column is removed and used as the bank key, through
			// String.valueOf.
			String bank = values.size() == 1 ? fixed.get("bank") : String.valueOf(values.remove(0));
			for (int i = 0; i < values.size(); i++) {
				if (cols.size() <= i) {
					cols.add(new LinkedHashMap<String, Object>());
				}
				// One map per value column, made on first need. A bank repeated in a later row
				// overwrites the earlier value.
				cols.get(i).put(bank, values.get(i));
			}
		}
		if (cols.size() <= 1) {
			// No rows give an empty map, and one value column gives its map. Two or more give a
			// MultiColMaps in column order.
			return cols.isEmpty() ? new LinkedHashMap<String, Object>() : cols.get(0);
		}
		MultiColMaps maps = new MultiColMaps();
		for (Map<String, Object> col : cols) {
			maps.add(col);
		}
		return maps;
	}

	/** The functions of the formula language, usable in every operate's formulas. */
	public static List<ExpressModel> getFunctionList() {
		String[][] functions = {
				{ "map", "sqlId", "运行SQL ID的分组SQL（${n}取参数），得到机构→值的映射；多个值列时为多列映射", "sqlId(\"ID[:参数…]\", …)" },
				{ "number", "sum", "数值相加", "sum(a, b, …)" } };
		List<ExpressModel> list = new ArrayList<ExpressModel>();
		// Each row is type, name, description and usage, in that order. Every entry gets the same
		// seven operate ids.
		for (String[] f : functions) {
			ExpressModel model = new ExpressModel();
			model.setType(f[0]);
			model.setName(f[1]);
			model.setDescription(f[2]);
			model.setUsage(f[3]);
			model.setUsingTypes(new String[] { "calc", "verify", "warning", "abnormity", "init", "total", "trace" });
			list.add(model);
		}
		return list;
	}
}
