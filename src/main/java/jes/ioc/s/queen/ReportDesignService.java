package jes.ioc.s.queen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletResponse;

import jes.beehive.entity.Operate;
import jes.beehive.entity.design.Caliber;
import jes.beehive.entity.design.Cell;
import jes.beehive.entity.design.Col;
import jes.beehive.entity.design.DeptCell;
import jes.beehive.entity.design.Formula;
import jes.beehive.entity.design.Report;
import jes.beehive.entity.design.Row;
import jes.beehive.model.report.ReportDefine;
import jes.beehive.model.report.ReportGlobalConfig;
import jes.beehive.model.report.cell.CellKey;
import jes.ioc.dao.beehive.ReportMapper;
import jes.ioc.dao.queen.QueenIndexInfoMapper;
import jes.ioc.s.beehive.ReportService;
import jes.pub.entity.AuditLog;
import jes.pub.model.EasyResult4FormSubmit;
import jes.pub.model.TreeModel;
import jes.pub.model.TreeNodeModel;
import jes.pub.runtime.Login;
import jes.pub.runtime.LoginManager;
import jes.queen.model.ExportFormula;
import jes.queen.model.ExportRowIdColId;
import jes.queen.model.ExportStyle;
import jes.queen.model.ExportTemplate;
import jes.queen.model.ImportFormula;
import jes.queen.model.ImportStyle;
import jes.queen.model.ImportTemplateRange;
import jes.queen.model.Position;
import jes.queen.model.ReportConstant;
import jes.queen.model.ReportControl;
import jes.queen.tools.ReleaseTDHandler;
import jes.queen.tools.ReleaseTRHandler;
import jes.subsystem.s.AsynRunner;
import jes.subsystem.s.AuditLogService;
import jes.subsystem.s.OnlineLogService;
import jes.tools.zip.output.ZipEntry;
import jes.tools.zip.output.ZipOutputStream4POI;
import jes.utils.DateUtil;
import jes.utils.JdbcUtil;
import jes.utils.Poi4ExcelUtil;
import jes.utils.StringUtil;

import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSourceUtils;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StreamUtils;
import org.springframework.web.multipart.MultipartFile;

/** Report design: reports, calibers, rows, columns, cells, formulas, workbooks and packages. */
@Service
public class ReportDesignService {

	private static final Logger logger = Logger.getLogger(ReportDesignService.class);

	/** The parts of a caliber's workbook besides the operates' formula sheets. */
	private static final List<String> PARTS = Arrays.asList("all", "template", "style", "rowIdColId");

	private static final String[] FORMULA_FIELDS = { "caliberId", "rowId", "colId", "calcType", "groupId", "type", "needMemo",
			"systemFlag", "enabled", "content", "contentDesc" };

	/** Tables that hold a caliber's design, with their columns after CALIBER_ID (copyCaliber). */
	private static final String[][] CALIBER_TABLES = {
			{ "beehive_row", "ROW_ID, ROW_NAME, REAL_ROW_NUM, EXPEND_FLAG" },
			{ "beehive_column", "COL_ID, COL_NAME, REAL_COL_NUM, COL_WIDTH, DATA_TYPE, EXPEND_FLAG" },
			{ "beehive_cell", "ROW_ID, COL_ID, READ_ONLY, PRECISION_NUM, UNIT, VIEW_FORMAT, DATA_TYPE, IN_REPORT" },
			{ "beehive_dept_cell", "ROW_ID, COL_ID, DEPT_ID" },
			{ "beehive_formula", "ROW_ID, COL_ID, CALC_TYPE, GROUP_ID, TYPE, NEED_MEMO, SYSTEM_FLAG, ENABLED, CONTENT, CONTENT_DESC" } };

	// a quoted text, else $rowId$colId or $reportId$rowId$colId (as the formula engine reads them)
	private static final Pattern FORMULA_REF = Pattern.compile("\"[^\"]*\"|'[^']*'|\\$(\\w+)\\$(\\w+)(?:\\$(\\w+))?");

	/**
	 * The calibers' own fields go into report.properties too, one key per
	 * packaged caliber: caliber.<startDate> = endDate#fixRows#fixCols#maxRows#maxCols.
	 */
	private static final String CALIBER_KEY = "caliber.";
	private static final Pattern PACKAGE_BOOK = Pattern.compile("([^/]+)/([^/]+)\\.xlsx?");

	@Autowired
	private JdbcTemplate jdbc;
	@Autowired
	private ReportMapper reportMapper;
	@Autowired
	private QueenIndexInfoMapper queenIndexInfoMapper;
	@Autowired
	private ReportService reportService;
	@Autowired
	private AsynRunner asynRunner;
	@Autowired
	private OnlineLogService onlineLogService;
	@Autowired
	private AuditLogService auditLogService;

	/** The rightmost "**" cell of the first row that has one, or null. */
	public static Position getTopStar(Sheet sheet) {
		for (org.apache.poi.ss.usermodel.Row row : sheet) {
			int col = -1;
			for (org.apache.poi.ss.usermodel.Cell cell : row) {
				if (isStar(cell)) {
					col = cell.getColumnIndex();
				}
			}
			if (col >= 0) {
				return new Position(row.getRowNum(), col);
			}
		}
		return null;
	}

	/** The leftmost "**" cell of the last row that has one, or null when that is the top star's row. */
	public static Position getBottomStar(Sheet sheet) {
		Position top = getTopStar(sheet);
		for (int r = sheet.getLastRowNum(); top != null && r > top.getRow(); r--) {
			org.apache.poi.ss.usermodel.Row row = sheet.getRow(r);
			for (int c = 0; row != null && c < row.getLastCellNum(); c++) {
				if (isStar(row.getCell(c))) {
					return new Position(r, c);
				}
			}
		}
		return null;
	}

	private static boolean isStar(org.apache.poi.ss.usermodel.Cell cell) {
		String text = Poi4ExcelUtil.getCellValue(cell);
		return text != null && text.startsWith("**");
	}

	/** The report takes its first caliber's dates. */
	public EasyResult4FormSubmit insertExcelTemplate(Report report, Caliber caliber) {
		if (reportMapper.getReportById(report.getReportId()) != null) {
			return new EasyResult4FormSubmit(false, "报表[" + report.getReportId() + "]已存在！");
		}
		report.setStartDate(caliber.getStartDate());
		report.setEndDate(caliber.getEndDate());
		insertBeans("beehive_report", Collections.singletonList(report), reportFields().toArray(new String[0]));
		insertBeans("beehive_caliber", Collections.singletonList(caliber), "caliberId", "reportId", "startDate", "endDate",
				"fixRows", "fixCols", "maxRows", "maxCols", "excelTemplate");
		return new EasyResult4FormSubmit();
	}

	/**
	 * type: all, template, style or an operate id. A part's sheet is the one named after it, else
	 * sheet 0; all reads sheet 0 as the template and the sheets style and operId that are there.
	 * Without a style sheet the rows and columns come from the template's stars. A failure while
	 * reading answers as a failed result saying why.
	 */
	public EasyResult4FormSubmit uploadQuick(InputStream in, String caliberId, String type, Report report, String uploadType) throws Exception {
		try {
			Workbook wb = Poi4ExcelUtil.getWorkbook(in);
			Map<String, Operate> operates = operates();
			boolean all = "all".equals(type), template = all || "template".equals(type);
			if (!Arrays.asList("all", "template", "style").contains(type) && !operates.containsKey(type)) {
				return new EasyResult4FormSubmit(false, "未知的导入类型：" + type);
			}
			EasyResult4FormSubmit result = null;
			Sheet style = all ? wb.getSheet("style") : "style".equals(type) ? sheetOrFirst(wb, type) : null;
			if (style != null) {
				result = new ImportStyle(new ArrayList<Row>(), new ArrayList<Col>(), new ArrayList<Cell>(), this, caliberId).setInfoTo(style);
			} else if (template) {
				result = new ImportTemplateRange(caliberId, this).setInfoTo(wb.getSheetAt(0));
			}
			if (result != null && !result.isSuccess()) {
				return result;
			}
			List<Row> rows = reportMapper.getRows(caliberId);
			List<Col> cols = reportMapper.getCols(caliberId);
			Map<String, Cell> cellMap = storedCells(caliberId);
			StringBuilder msg = new StringBuilder();
			boolean success = true;
			for (Operate operate : operates.values()) {
				Sheet sheet = all ? wb.getSheet(operate.getOperId()) : operate.getOperId().equals(type) ? sheetOrFirst(wb, type) : null;
				if (sheet != null) {
					ImportFormula importFormula = new ImportFormula(rows, cols, cellMap, this, operate, caliberId, report.getSystemFlag(), uploadType);
					result = all ? importFormula.setInfoTo(sheet) : importFormula.setSingleInfoTo(sheet);
					success &= result.isSuccess();
					if (StringUtil.isNotBlank(result.getMsg())) {
						msg.append(result.getMsg()).append('\n');
					}
				}
			}
			if (template) {
				while (wb.getNumberOfSheets() > 1) {
					wb.removeSheetAt(1);
				}
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				wb.write(bytes);
				jdbc.update("update beehive_caliber set EXCEL_TEMPLATE = ? where CALIBER_ID = ?", bytes.toByteArray(), caliberId);
			}
			msg.append("行").append(rows.size()).append("条，列").append(cols.size()).append("条");
			return new EasyResult4FormSubmit(success, msg.toString());
		} catch (Exception e) {
			logger.error("导入失败：" + caliberId + " " + type, e);
			return new EasyResult4FormSubmit(false, "导入失败：" + e.getMessage());
		}
	}

	private static Sheet sheetOrFirst(Workbook wb, String name) {
		Sheet sheet = wb.getSheet(name);
		return sheet != null ? sheet : wb.getSheetAt(0);
	}

	/**
	 * type: template (the stars on sheet 0), style, rowIdColId, an operate id, or all: sheet 0 and
	 * a copy of it per part, named after the part (the operates limited to formulas when given).
	 * A single part other than template is written alone, in a sheet named after it.
	 */
	public void exportQuick(Workbook wb, OutputStream out, Caliber caliber, String type, String[] formulas, Report report) throws Exception {
		String caliberId = caliber.getCaliberId();
		List<Row> rows = reportMapper.getRows(caliberId);
		List<Col> cols = reportMapper.getCols(caliberId);
		boolean all = "all".equals(type);
		if (!PARTS.contains(type) && !operates().containsKey(type)) {
			throw new IllegalArgumentException("未知的导出类型：" + type);
		}
		if (all || "template".equals(type)) {
			new ExportTemplate(rows, cols).setInfoTo(wb.getSheetAt(0));
		}
		if (all || "style".equals(type)) {
			new ExportStyle(rows, cols, storedCells(caliberId)).setInfoTo(partSheet(wb, "style"));
		}
		if (all || "rowIdColId".equals(type)) {
			// The cells of the report as its definition has them: a default one where none is stored.
			Map<String, Cell> cells = new HashMap<String, Cell>();
			for (Cell cell : reportService.getReportFromDB(caliberId).getReportDefine().getNumKeyOfCells().values()) {
				cells.put(StringUtil.safeJoin(cell.getRowId(), cell.getColId()), cell);
			}
			new ExportRowIdColId(rows, cols, cells).setInfoTo(partSheet(wb, "rowIdColId"));
		}
		Collection<String> operIds = all ? (formulas == null ? null : Arrays.asList(formulas)) : Collections.singletonList(type);
		formulaSheets(wb, caliberId, rows, cols, operIds, null);
		if (!all && !"template".equals(type)) {
			wb.removeSheetAt(0);
		}
		wb.write(out);
	}

	/** One sheet per operate, named by its id; flag "Y" writes only the standard (systemFlag Y) formulas, else all. */
	public void exportFormula(Workbook wb, String caliberId, List<Row> rows, List<Col> cols, String flag) throws Exception {
		formulaSheets(wb, caliberId, rows, cols, null, "Y".equals(flag) ? "Y" : null);
	}

	private void formulaSheets(Workbook wb, String caliberId, List<Row> rows, List<Col> cols, Collection<String> operIds, String systemFlag) {
		for (String operId : operates().keySet()) {
			if (operIds == null || operIds.contains(operId)) {
				List<Formula> formulas = query(Formula.class, "select * from beehive_formula where CALIBER_ID = ? and CALC_TYPE = ?"
						+ " and (? is null or SYSTEM_FLAG = ?) order by ROW_ID, COL_ID, GROUP_ID", caliberId, operId, systemFlag, systemFlag);
				new ExportFormula(rows, cols, formulas).setInfoTo(partSheet(wb, operId));
			}
		}
	}

	/**
	 * A copy of sheet 0 named after the part, with the row keys (star column) and column keys
	 * (star row) between the stars cleared, so the part's handler writes them afresh.
	 */
	private static Sheet partSheet(Workbook wb, String name) {
		Sheet sheet = wb.cloneSheet(0);
		wb.setSheetName(wb.getSheetIndex(sheet), name);
		Position top = getTopStar(sheet), bottom = getBottomStar(sheet);
		if (top != null && bottom != null) {
			for (int r = top.getRow() + 1; r < bottom.getRow(); r++) {
				org.apache.poi.ss.usermodel.Row row = sheet.getRow(r);
				if (row != null && row.getCell(top.getCol()) != null) {
					row.removeCell(row.getCell(top.getCol()));
				}
			}
			org.apache.poi.ss.usermodel.Row row = sheet.getRow(bottom.getRow());
			for (int c = bottom.getCol() + 1; c < top.getCol(); c++) {
				if (row.getCell(c) != null) {
					row.removeCell(row.getCell(c));
				}
			}
		}
		return sheet;
	}

	/** Replaces the caliber's rows; rows without an id are left out, a repeated id throws before anything changes. */
	public void setRows(List<Row> rows, String caliberId) {
		List<Row> keep = new ArrayList<Row>();
		Set<String> ids = new HashSet<String>();
		for (Row row : rows) {
			if (StringUtil.isNotBlank(row.getRowId())) {
				unique(ids, row.getRowId());
				row.setCaliberId(caliberId);
				keep.add(row);
			}
		}
		jdbc.update("delete from beehive_row where CALIBER_ID = ?", caliberId);
		insertBeans("beehive_row", keep, "caliberId", "rowId", "rowName", "realRowNum", "expendFlag");
	}

	/** As setRows, for columns. */
	public void setCols(List<Col> cols, String caliberId) {
		List<Col> keep = new ArrayList<Col>();
		Set<String> ids = new HashSet<String>();
		for (Col col : cols) {
			if (StringUtil.isNotBlank(col.getColId())) {
				unique(ids, col.getColId());
				col.setCaliberId(caliberId);
				keep.add(col);
			}
		}
		jdbc.update("delete from beehive_column where CALIBER_ID = ?", caliberId);
		insertBeans("beehive_column", keep, "caliberId", "colId", "colName", "realColNum", "colWidth", "dataType", "expendFlag");
	}

	private static void unique(Set<String> ids, String id) {
		if (!ids.add(id)) {
			throw new IllegalArgumentException("ID重复：" + id);
		}
	}

	/** Replaces the caliber's cell styles. */
	public void saveCells(List<Cell> cells, String caliberId) {
		for (Cell cell : cells) {
			cell.setCaliberId(caliberId);
		}
		jdbc.update("delete from beehive_cell where CALIBER_ID = ?", caliberId);
		insertBeans("beehive_cell", cells, "caliberId", "rowId", "colId", "readOnly", "precisionNum", "unit", "viewFormat", "dataType", "inReport");
	}

	/** Replaces all of the operate's formulas of the caliber (each formula carries its own systemFlag). */
	public void delAndAddFormulas(String caliberId, String operId, List<Formula> formulas, String systemFlag, String uploadType) {
		jdbc.update("delete from beehive_formula where CALIBER_ID = ? and CALC_TYPE = ?", caliberId, operId);
		insertBeans("beehive_formula", distinctFormulas(caliberId, operId, formulas), FORMULA_FIELDS);
	}

	/** Replaces the operate's formulas only of the cells (row and column) the list has formulas for. */
	public void singleSaveFormulas(String caliberId, String operId, List<Formula> formulas, String systemFlag) {
		List<Formula> list = distinctFormulas(caliberId, operId, formulas);
		for (Formula f : list) {
			jdbc.update("delete from beehive_formula where CALIBER_ID = ? and CALC_TYPE = ? and ROW_ID = ? and COL_ID = ?",
					caliberId, operId, f.getRowId(), f.getColId());
		}
		insertBeans("beehive_formula", list, FORMULA_FIELDS);
	}

	/** Blank ids as "", one formula per key (the last one read wins). */
	private static List<Formula> distinctFormulas(String caliberId, String operId, List<Formula> formulas) {
		Map<String, Formula> byKey = new LinkedHashMap<String, Formula>();
		for (Formula f : formulas) {
			f.setCaliberId(caliberId);
			f.setCalcType(operId);
			f.setRowId(StringUtil.defaultString(f.getRowId()));
			f.setColId(StringUtil.defaultString(f.getColId()));
			f.setGroupId(StringUtil.defaultString(f.getGroupId()));
			byKey.put(f.getRowId() + "#" + f.getColId() + "#" + f.getGroupId(), f);
		}
		return new ArrayList<Formula>(byKey.values());
	}

	public String findReportIdByCaliberId(String caliberId) {
		return Caliber.getReportIdByCaliberId(caliberId);
	}

	/** A zip of <reportId>.<xls|xlsx>, each the report's newest caliber as an "all" workbook. */
	public void makeExcel(List<String> reportIds, HttpServletResponse response, String ssId) throws Exception {
		response.setContentType("application/zip");
		response.setHeader("Content-Disposition", "attachment;filename=" + ssId + "_excel_" + DateUtil.getTodayYYYYMMDD() + ".zip");
		ZipOutputStream4POI zip = new ZipOutputStream4POI(response.getOutputStream());
		zip.setEncoding("GBK");
		try {
			for (String reportId : reportIds) {
				try {
					Caliber caliber = reportMapper.getCalibers(reportId).get(0);
					Workbook wb = Poi4ExcelUtil.getWorkbook(new ByteArrayInputStream(caliber.getExcelTemplate()));
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					exportQuick(wb, bytes, caliber, "all", null, reportMapper.getReportById(reportId));
					zip.putNextEntry(new ZipEntry(reportId + "." + Poi4ExcelUtil.getWorkbookFileType(wb)));
					zip.write(bytes.toByteArray());
				} catch (Exception e) {
					logger.error(reportId + " 导出失败", e);
					zip.putNextEntry(new ZipEntry(reportId + "_error.txt"));
					zip.write(String.valueOf(e.getMessage()).getBytes("UTF-8"));
				}
			}
		} finally {
			zip.closeStream();
		}
	}

	/** Reads "all" workbooks (one, or a zip of them) back into the newest calibers of the subsystem's reports, in the background. */
	public void excelUpload(String ssId, String threadId, String fileName, InputStream in, final String uploadType) throws Exception {
		forEachBook(ssId, threadId, fileName, in, new BookJob() {
			public EasyResult4FormSubmit run(Report report, Caliber caliber, byte[] book) throws Exception {
				return uploadQuick(new ByteArrayInputStream(book), caliber.getCaliberId(), "all", report, uploadType);
			}
		});
	}

	/** Reads formula workbooks (sheets named by operate id; one, or a zip of them) back in, in the background. */
	public void uploadFormulas(String ssId, String threadId, String fileName, InputStream in, final String flag, final String uploadType) throws Exception {
		forEachBook(ssId, threadId, fileName, in, new BookJob() {
			public EasyResult4FormSubmit run(Report report, Caliber caliber, byte[] book) throws Exception {
				String caliberId = caliber.getCaliberId();
				Workbook wb = Poi4ExcelUtil.getWorkbook(new ByteArrayInputStream(book));
				List<Row> rows = reportMapper.getRows(caliberId);
				List<Col> cols = reportMapper.getCols(caliberId);
				Map<String, Cell> cellMap = storedCells(caliberId);
				StringBuilder msg = new StringBuilder();
				boolean success = true;
				for (Operate operate : operates().values()) {
					Sheet sheet = wb.getSheet(operate.getOperId());
					if (sheet != null) {
						EasyResult4FormSubmit r = new ImportFormula(rows, cols, cellMap, ReportDesignService.this, operate, caliberId, flag, uploadType).setInfoTo(sheet);
						success &= r.isSuccess();
						msg.append(operate.getOperId()).append("：").append(r.isSuccess() ? "成功" : r.getMsg()).append('\n');
					}
				}
				return msg.length() == 0 ? new EasyResult4FormSubmit(false, "没有公式页") : new EasyResult4FormSubmit(success, msg.toString().trim());
			}
		});
	}

	private interface BookJob {
		EasyResult4FormSubmit run(Report report, Caliber caliber, byte[] book) throws Exception;
	}

	/**
	 * Runs the job for each workbook of the file (a zip's entries, or the file) as an Upload. A
	 * workbook's report is the subsystem's report named by its file name without extension, else
	 * without the last "_…" (e.g. R1_formula.xlsx).
	 */
	private void forEachBook(final String ssId, String threadId, String fileName, InputStream in, final BookJob job) throws IOException {
		asynRunner.run(new Upload(threadId, fileName, in) {
			private final Map<String, byte[]> books = new LinkedHashMap<String, byte[]>();

			@Override
			Collection<String> items() throws IOException {
				if (fileName.toLowerCase().endsWith(".zip")) {
					ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes), Charset.forName("GBK"));
					for (java.util.zip.ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
						if (!entry.isDirectory()) {
							books.put(entry.getName(), StreamUtils.copyToByteArray(zip));
						}
					}
				} else {
					books.put(fileName, bytes);
				}
				return books.keySet();
			}

			@Override
			void item(String book) throws Exception {
				String name = book.replaceAll("^.*[/\\\\]", "").replaceAll("\\.[^.]*$", "");
				Report report = reportMapper.getReportById(name);
				if ((report == null || !ssId.equals(report.getSsId())) && name.contains("_")) {
					report = reportMapper.getReportById(name.substring(0, name.lastIndexOf('_')));
				}
				List<Caliber> calibers = report == null || !ssId.equals(report.getSsId()) ? null : reportMapper.getCalibers(report.getReportId());
				if (calibers == null || calibers.isEmpty()) {
					error(book + "：" + ssId + "中没有对应的报表口径");
				} else {
					log("[" + calibers.get(0).getCaliberId() + "] ", job.run(report, calibers.get(0), books.get(book)));
				}
			}
		});
	}

	private Map<String, Operate> operates() {
		Map<String, Operate> map = new LinkedHashMap<String, Operate>();
		for (Operate operate : query(Operate.class, "select * from beehive_operate order by OPER_ID")) {
			map.put(operate.getOperId(), operate);
		}
		return map;
	}

	/** The caliber's stored cells by StringUtil.safeJoin(rowId, colId). */
	private Map<String, Cell> storedCells(String caliberId) {
		Map<String, Cell> map = new HashMap<String, Cell>();
		for (Cell cell : query(Cell.class, "select * from beehive_cell where CALIBER_ID = ?", caliberId)) {
			map.put(StringUtil.safeJoin(cell.getRowId(), cell.getColId()), cell);
		}
		return map;
	}

	/** The rows as beans; a null column leaves a primitive field 0 / false. */
	private <T> List<T> query(Class<T> type, String sql, Object... args) {
		BeanPropertyRowMapper<T> mapper = new BeanPropertyRowMapper<T>(type);
		mapper.setPrimitivesDefaultedForNullValue(true);
		return jdbc.query(sql, mapper, args);
	}

	/** Inserts the beans into the table, each field into its UPPER_SNAKE column. */
	private void insertBeans(String table, List<?> beans, String... fields) {
		if (beans.isEmpty()) {
			return;
		}
		StringBuilder columns = new StringBuilder(), values = new StringBuilder();
		for (String field : fields) {
			columns.append(columns.length() > 0 ? ", " : "").append(field.replaceAll("([A-Z])", "_$1").toUpperCase());
			values.append(values.length() > 0 ? ", :" : ":").append(field);
		}
		new NamedParameterJdbcTemplate(jdbc).batchUpdate("insert into " + table + " (" + columns + ") values (" + values + ")",
				SqlParameterSourceUtils.createBatch(beans.toArray()));
	}

	private void audit(String ssId, String type, String object, String key, String content) {
		AuditLog log = new AuditLog();
		log.setOperType(type);
		log.setOperDateTime(DateUtil.getNowTime());
		log.setOperUser(LoginManager.getUserId());
		log.setOperObject(object);
		log.setOperObjectKey(key);
		log.setOperContent(content);
		log.setSsId(ssId);
		auditLogService.addAuditLog(log);
	}

	/** The distinct end dates of the subsystem's calibers. */
	public List<String> getCaliberEndDate(String ssId) {
		return jdbc.queryForList("select distinct c.END_DATE from beehive_caliber c join beehive_report r on r.REPORT_ID = c.REPORT_ID"
				+ " where r.SS_ID = ? order by c.END_DATE desc", String.class, ssId);
	}

	/**
	 * The subsystem's reports (key ssId), filtered by the f.COLUMN[:op] keys and, when key endDate
	 * is given, to those with a caliber ending on that date (the list page's choice of end dates).
	 */
	private String reportListSql(String select, HashMap<String, String> hm) {
		return JdbcUtil.makeSqlCondition(hm, "select " + select + " from beehive_report where SS_ID = ? ${condition}"
				+ " and (? = '' or exists (select 1 from beehive_caliber c where c.REPORT_ID = beehive_report.REPORT_ID and c.END_DATE = ?))");
	}

	public List<Report> getReportByPage(int start, int limit, HashMap<String, String> hm) {
		String endDate = StringUtil.defaultString(hm.get("endDate"));
		return query(Report.class, reportListSql("*", hm) + " order by REPORT_ID limit ? offset ?", hm.get("ssId"), endDate, endDate, limit, start);
	}

	public int getReportCount(int start, int limit, HashMap<String, String> hm) {
		String endDate = StringUtil.defaultString(hm.get("endDate"));
		return jdbc.queryForObject(reportListSql("count(*)", hm), Integer.class, hm.get("ssId"), endDate, endDate);
	}

	private Report reportById(String reportId) {
		List<Report> reports = query(Report.class, "select * from beehive_report where REPORT_ID = ?", reportId);
		return reports.isEmpty() ? null : reports.get(0);
	}

	/** The report info editor's fields (brPara1/brPara2: a base report's dictionary types); id, subsystem and base report stay. */
	public EasyResult4FormSubmit setReportInfo(Report r) {
		int n = jdbc.update("update beehive_report set REPORT_NAME = ?, REPORT_FREQENCE = ?, REPORT_BATCH = ?, SYSTEM_FLAG = ?,"
				+ " BASE_UNIT = ?, LENGTH_FLAG = ?, TOLERANCE = ?, ANALYZE_ONLINE = ?, AUOT_PAGES = ?, SAVE_TYPE = ?, CAN_FORCE_SUBMIT = ?,"
				+ " NEED_TOTAL_VERIFY = ?, USING_FLAG = ?, PRECISION_NUM = ?, STATUS1 = ?, STATUS2 = ?, STATUS8 = ?, BR_PARA1 = ?, BR_PARA2 = ?,"
				+ " MODIFY_USER = ?, MODIFY_TIME = ? where REPORT_ID = ?", r.getReportName(), r.getReportFreqence(), r.getReportBatch(),
				r.getSystemFlag(), r.getBaseUnit(), r.getLengthFlag(), r.getTolerance(), r.getAnalyzeOnline(), r.getAuotPages(), r.getSaveType(),
				r.getCanForceSubmit(), r.getNeedTotalVerify(), r.getUsingFlag(), r.getPrecisionNum(), r.getStatus1(), r.getStatus2(),
				r.getStatus8(), r.getBrPara1(), r.getBrPara2(), LoginManager.getUserId(), DateUtil.getNowTime(), r.getReportId());
		return n > 0 ? new EasyResult4FormSubmit() : new EasyResult4FormSubmit(false, "报表不存在：" + r.getReportId());
	}

	public EasyResult4FormSubmit batchUpdateReportInfo(List<String> reportIds, String precisionNum, String baseUnit) {
		List<Object[]> args = new ArrayList<Object[]>();
		for (String reportId : reportIds) {
			args.add(new Object[] { StringUtil.trimToNull(precisionNum), StringUtil.trimToNull(baseUnit), reportId });
		}
		jdbc.batchUpdate("update beehive_report set PRECISION_NUM = coalesce(?, PRECISION_NUM), BASE_UNIT = coalesce(?, BASE_UNIT)"
				+ " where REPORT_ID = ?", args);
		return new EasyResult4FormSubmit();
	}

	/**
	 * A derived report: a new report with the base report's settings, its own id and name, and the
	 * values of $p1/$p2 (brPara1/brPara2; the base report's hold the dictionary types). It has no
	 * calibers of its own: it uses the base report's (runtime Report.getVirtualReportId).
	 */
	public EasyResult4FormSubmit setReportBrParasInfo(Report report) {
		Report base = reportById(report.getBaseReport());
		if (base == null) {
			return new EasyResult4FormSubmit(false, "基础报表不存在：" + report.getBaseReport());
		}
		if (StringUtil.isBlank(report.getReportId()) || reportById(report.getReportId()) != null) {
			return new EasyResult4FormSubmit(false, "报表编号为空或已存在：" + report.getReportId());
		}
		base.setReportId(report.getReportId());
		base.setReportName(StringUtil.nvl(report.getReportName(), base.getReportName()));
		base.setBaseReport(report.getBaseReport());
		base.setBrPara1(report.getBrPara1());
		base.setBrPara2(report.getBrPara2());
		base.setCreateUser(LoginManager.getUserId());
		new SimpleJdbcInsert(jdbc).withTableName("beehive_report").execute(new BeanPropertySqlParameterSource(base));
		return new EasyResult4FormSubmit();
	}

	public EasyResult4FormSubmit updateReportBrParasInfo(Report report) {
		int n = jdbc.update("update beehive_report set REPORT_NAME = coalesce(?, REPORT_NAME), BASE_REPORT = ?, BR_PARA1 = ?,"
				+ " BR_PARA2 = ? where REPORT_ID = ?", StringUtil.trimToNull(report.getReportName()), report.getBaseReport(),
				report.getBrPara1(), report.getBrPara2(), report.getReportId());
		return n > 0 ? new EasyResult4FormSubmit() : new EasyResult4FormSubmit(false, "报表不存在：" + report.getReportId());
	}

	public void deleteReport(String reportId) {
		removeReport(reportId);
	}

	/** The number of reports deleted. deleteMess (the reason the user gives) goes to the audit log. */
	public int deleteReport(String reportId, String deleteMess) {
		Report report = reportById(reportId);
		int n = removeReport(reportId);
		if (n > 0) {
			audit(report.getSsId(), "删除报表", "BEEHIVE_REPORT", "报表ID:" + reportId, deleteMess);
		}
		return n;
	}

	/** The report with its calibers and their design; the number of reports deleted. */
	private int removeReport(String reportId) {
		for (String[] t : CALIBER_TABLES) {
			jdbc.update("delete from " + t[0] + " where CALIBER_ID in (select CALIBER_ID from beehive_caliber where REPORT_ID = ?)", reportId);
		}
		jdbc.update("delete from beehive_caliber where REPORT_ID = ?", reportId);
		return jdbc.update("delete from beehive_report where REPORT_ID = ?", reportId);
	}

	public List<Caliber> getCalibers(String reportId) {
		return query(Caliber.class, "select * from beehive_caliber where REPORT_ID = ? order by START_DATE desc", reportId);
	}

	public List<Caliber> getCalibersNoTemplate(String reportId) {
		return query(Caliber.class, "select CALIBER_ID, REPORT_ID, START_DATE, END_DATE, FIX_ROWS, FIX_COLS, MAX_ROWS, MAX_COLS"
				+ " from beehive_caliber where REPORT_ID = ? order by START_DATE desc", reportId);
	}

	public Caliber getCaliber(String caliberId) {
		List<Caliber> calibers = query(Caliber.class, "select * from beehive_caliber where CALIBER_ID = ?", caliberId);
		return calibers.isEmpty() ? null : calibers.get(0);
	}

	/** The newest caliber, without its template. */
	public Caliber getLastCaliber(String reportId) {
		List<Caliber> calibers = getCalibersNoTemplate(reportId);
		return calibers.isEmpty() ? null : calibers.get(0);
	}

	public void insertCaliber(Caliber c) {
		jdbc.update("insert into beehive_caliber (CALIBER_ID, REPORT_ID, START_DATE, END_DATE, FIX_ROWS, FIX_COLS, MAX_ROWS, MAX_COLS,"
				+ " EXCEL_TEMPLATE) values (?, ?, ?, ?, ?, ?, ?, ?, ?)", c.getCaliberId(), c.getReportId(), c.getStartDate(), c.getEndDate(),
				c.getFixRows(), c.getFixCols(), c.getMaxRows(), c.getMaxCols(), c.getExcelTemplate());
	}

	/** Copies rows, columns, cells, department cells and formulas. */
	public void copyCaliber(String fromCaliberId, String toCaliberId) {
		for (String[] t : CALIBER_TABLES) {
			jdbc.update("insert into " + t[0] + " (CALIBER_ID, " + t[1] + ") select ?, " + t[1] + " from " + t[0]
					+ " where CALIBER_ID = ?", toCaliberId, fromCaliberId);
		}
	}

	/**
	 * Its callers set either the end date alone (the previous caliber's) or the fixed and maximum
	 * rows and columns: with an end date only that is written, else those four.
	 */
	public int updateCaliber(Caliber c) {
		if (c.getEndDate() != null) {
			return jdbc.update("update beehive_caliber set END_DATE = ? where CALIBER_ID = ?", c.getEndDate(), c.getCaliberId());
		}
		return jdbc.update("update beehive_caliber set FIX_ROWS = ?, FIX_COLS = ?, MAX_ROWS = ?, MAX_COLS = ? where CALIBER_ID = ?",
				c.getFixRows(), c.getFixCols(), c.getMaxRows(), c.getMaxCols(), c.getCaliberId());
	}

	public void deleteCaliberAndLastReport(String ssId, String caliberId, String lastCaliberId, String lastEndDate) {
		for (String[] t : CALIBER_TABLES) {
			jdbc.update("delete from " + t[0] + " where CALIBER_ID = ?", caliberId);
		}
		jdbc.update("delete from beehive_caliber where CALIBER_ID = ?", caliberId);
		if (StringUtil.isNotBlank(lastCaliberId)) {
			jdbc.update("update beehive_caliber set END_DATE = ? where CALIBER_ID = ?", lastEndDate, lastCaliberId);
		}
		audit(ssId, "删除口径", "BEEHIVE_CALIBER", "口径ID:" + caliberId, "口径ID:" + caliberId + ";上一口径" + lastCaliberId + "截止" + lastEndDate);
	}

	/** The caliber's rows by real number; with none, num unsaved rows whose ids and numbers are 1…num. */
	public List<Row> getRows(String caliberId, int num) {
		List<Row> rows = query(Row.class, "select * from beehive_row where CALIBER_ID = ? order by REAL_ROW_NUM", caliberId);
		for (int i = 1, n = rows.isEmpty() ? num : 0; i <= n; i++) {
			rows.add(new Row(caliberId, String.valueOf(i), i));
		}
		return rows;
	}

	/** As getRows, for columns. */
	public List<Col> getCols(String caliberId, int num) {
		List<Col> cols = query(Col.class, "select * from beehive_column where CALIBER_ID = ? order by REAL_COL_NUM", caliberId);
		for (int i = 1, n = cols.isEmpty() ? num : 0; i <= n; i++) {
			cols.add(new Col(caliberId, String.valueOf(i), i));
		}
		return cols;
	}

	/** "true" when the 1-based sheet position is on a defined row and a defined column, else "false". */
	public String isWithin(String caliberId, int row, int col) {
		int rows = jdbc.queryForObject("select count(*) from beehive_row where CALIBER_ID = ? and REAL_ROW_NUM = ?", Integer.class, caliberId, row);
		int cols = jdbc.queryForObject("select count(*) from beehive_column where CALIBER_ID = ? and REAL_COL_NUM = ?", Integer.class, caliberId, col);
		return String.valueOf(rows > 0 && cols > 0);
	}

	/** The stored cell, else a default one. */
	public Cell getCell(String caliberId, String rowId, String colId) {
		List<Cell> cells = query(Cell.class, "select * from beehive_cell where CALIBER_ID = ? and ROW_ID = ? and COL_ID = ?", caliberId, rowId, colId);
		return cells.isEmpty() ? new Cell(caliberId, rowId, colId) : cells.get(0);
	}

	public int setCell(Cell c) {
		return jdbc.update("replace into beehive_cell (CALIBER_ID, ROW_ID, COL_ID, READ_ONLY, PRECISION_NUM, UNIT, VIEW_FORMAT, DATA_TYPE,"
				+ " IN_REPORT) values (?, ?, ?, ?, ?, ?, ?, ?, ?)", c.getCaliberId(), c.getRowId(), c.getColId(), c.getReadOnly(),
				c.getPrecisionNum(), c.getUnit(), c.getViewFormat(), c.getDataType(), c.getInReport());
	}

	public void setCells(List<Cell> cells) {
		for (Cell c : cells) {
			setCell(c);
		}
	}

	public List<DeptCell> getDeptCell(String caliberId, String rowId, String colId) {
		return query(DeptCell.class, "select * from beehive_dept_cell where CALIBER_ID = ? and ROW_ID = ? and COL_ID = ? order by DEPT_ID",
				caliberId, rowId, colId);
	}

	/** The departments given replace those the same cells had. */
	public void setDeptCells(List<DeptCell> deptCells) {
		delDeptCells(deptCells);
		List<Object[]> args = new ArrayList<Object[]>();
		for (DeptCell d : deptCells) {
			args.add(new Object[] { d.getCaliberId(), d.getRowId(), d.getColId(), d.getDeptId() });
		}
		jdbc.batchUpdate("insert ignore into beehive_dept_cell (CALIBER_ID, ROW_ID, COL_ID, DEPT_ID) values (?, ?, ?, ?)", args);
	}

	public void delDeptCells(List<DeptCell> deptCells) {
		List<Object[]> args = new ArrayList<Object[]>();
		for (DeptCell d : deptCells) {
			args.add(new Object[] { d.getCaliberId(), d.getRowId(), d.getColId() });
		}
		jdbc.batchUpdate("delete from beehive_dept_cell where CALIBER_ID = ? and ROW_ID = ? and COL_ID = ?", args);
	}

	/** Reports ([id]name) with their calibers (id caliberId, text startDate~endDate, other reportId). */
	public TreeModel getCalibersTree(String ssId) {
		TreeModel tree = new TreeModel();
		Set<String> reports = new HashSet<String>();
		for (Map<String, Object> m : jdbc.queryForList("select r.REPORT_ID, r.REPORT_NAME, c.CALIBER_ID, c.START_DATE, c.END_DATE"
				+ " from beehive_report r join beehive_caliber c on c.REPORT_ID = r.REPORT_ID where r.SS_ID = ? order by r.REPORT_ID, c.START_DATE desc", ssId)) {
			String reportId = (String) m.get("REPORT_ID");
			if (reports.add(reportId)) {
				TreeNodeModel node = new TreeNodeModel();
				node.setId(reportId);
				node.setText(StringUtil.idNameText(reportId, (String) m.get("REPORT_NAME")));
				tree.addNode(node, null);
			}
			TreeNodeModel node = new TreeNodeModel();
			node.setId((String) m.get("CALIBER_ID"));
			node.setText(m.get("START_DATE") + "~" + m.get("END_DATE"));
			node.setOther(reportId);
			tree.addNode(node, reportId);
		}
		return tree;
	}

	/**
	 * Entries of jes_index_info, which all subsystems share (ssId does not filter): type "km" the
	 * subjects (KM_FLAG Y), any other type the entries of that SUBJECT_TYPE; a parent code (not
	 * blank, not "root") limits them to its children, and freq to that frequency.
	 */
	private Map<String, String> indexInfoCondition(String type, String parentCode, String freq) {
		Map<String, String> condition = new HashMap<String, String>();
		condition.put("km".equals(type) ? "f.KM_FLAG" : "f.SUBJECT_TYPE", "km".equals(type) ? "Y" : type);
		condition.put("f.PARENT_CODE", "root".equals(parentCode) ? null : parentCode);
		condition.put("f.FREQ", freq);
		return condition;
	}

	/** Nodes: id INDEX_CODE, text [code]name, other KM_FLAG, other1 FREQ, other2 SUBJECT_TYPE, under PARENT_CODE. */
	public TreeModel getIndexInfoTree(String ssId, String id, String type) {
		Map<String, String> condition = indexInfoCondition(type, id, null);
		TreeModel tree = new TreeModel();
		for (Map<String, String> m : "km".equals(type) ? queenIndexInfoMapper.getIndexInfoTreeByKmFlag(condition) : queenIndexInfoMapper.getIndexInfoTreeByInd(condition)) {
			TreeNodeModel node = new TreeNodeModel();
			node.setId(m.get("INDEX_CODE"));
			node.setText(StringUtil.idNameText(m.get("INDEX_CODE"), m.get("INDEX_NAME")));
			node.setOther(m.get("KM_FLAG"));
			node.setOther1(m.get("FREQ"));
			node.setOther2(m.get("SUBJECT_TYPE"));
			tree.addNode(node, m.get("PARENT_CODE"));
		}
		return tree;
	}

	/** The entries under node id with their values V0…V2; freq is the frequency asked for (blank: any). */
	public List<Map<String, String>> getIndexInfoGrid(String ssId, String id, String type, String freq) {
		return queenIndexInfoMapper.getIndexInfoFormGrid(indexInfoCondition(type, id, freq));
	}

	public List<Formula> getAllFormula(String caliberId, String rowId, String colId) {
		return query(Formula.class, "select * from beehive_formula where CALIBER_ID = ? and ROW_ID = ? and COL_ID = ? order by CALC_TYPE, GROUP_ID",
				caliberId, StringUtil.nvl(rowId, ""), StringUtil.nvl(colId, ""));
	}

	/** Replaces the formulas of the cell (or row/column head); one with blank content is none. */
	@Transactional
	public void setFormula(List<Formula> formulas, String caliberId, String rowId, String colId) {
		rowId = StringUtil.nvl(rowId, "");
		colId = StringUtil.nvl(colId, "");
		jdbc.update("delete from beehive_formula where CALIBER_ID = ? and ROW_ID = ? and COL_ID = ?", caliberId, rowId, colId);
		for (Formula f : formulas) {
			if (StringUtil.isNotBlank(f.getContent())) {
				jdbc.update("insert into beehive_formula (CALIBER_ID, ROW_ID, COL_ID, CALC_TYPE, GROUP_ID, TYPE, NEED_MEMO, SYSTEM_FLAG, ENABLED, CONTENT, CONTENT_DESC)"
						+ " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", caliberId, rowId, colId, f.getCalcType(), StringUtil.nvl(f.getGroupId(), ""),
						f.getType(), f.getNeedMemo(), f.getSystemFlag(), f.getEnabled(), f.getContent(), f.getContentDesc());
			}
		}
	}

	/**
	 * A cell reference becomes [row name/column name] ([report name/row name/column name] for
	 * another report's, in its caliber valid on startDate); a quoted SQL ID (sqlId's "ID:args")
	 * its short name. What is not found stays as written.
	 */
	public String createFormulaDesc(String startDate, String caliberId, String content) {
		jes.beehive.model.report.Report own = reportService.getReportFromDB(caliberId);
		Matcher m = FORMULA_REF.matcher(StringUtil.nvl(content, ""));
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String text = m.group();
			if (m.group(1) == null) {
				String id = text.substring(1, text.length() - 1).split(":")[0];
				List<String> names = jdbc.queryForList("select SQL_SHORT_NAME from beehive_sql_id where SQL_ID = ?", String.class, id);
				if (!names.isEmpty() && StringUtil.isNotBlank(names.get(0))) {
					text = text.charAt(0) + names.get(0) + text.substring(1 + id.length());
				}
			} else {
				boolean other = m.group(3) != null;
				jes.beehive.model.report.Report r = other ? reportService.getReport(m.group(1), startDate) : own;
				Row row = r == null ? null : r.getReportDefine().getRows().get(m.group(other ? 2 : 1));
				Col col = r == null ? null : r.getReportDefine().getCols().get(m.group(other ? 3 : 2));
				if (row != null && col != null) {
					text = "[" + (other ? r.getReportName() + "/" : "") + row.getRowName() + "/" + col.getColName() + "]";
				}
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(text));
		}
		return m.appendTail(sb).toString();
	}

	/** A message when the caliber cannot be released, else empty. */
	public String checkCaliber(Caliber caliber) {
		if (caliber == null || caliber.getExcelTemplate() == null) {
			return "请先上传模板！";
		}
		if (jdbc.queryForObject("select count(*) from beehive_row where CALIBER_ID = ?", Integer.class, caliber.getCaliberId()) == 0) {
			return "请先定义行属性！";
		}
		if (jdbc.queryForObject("select count(*) from beehive_column where CALIBER_ID = ?", Integer.class, caliber.getCaliberId()) == 0) {
			return "请先定义列属性！";
		}
		return "";
	}

	/**
	 * Makes or widens the data and init tables (a column is VARCHAR(colWidth), at least 50, and
	 * never narrowed), marks the report in use and keeps the entry form (the template as HTML with
	 * ${rowId#colId} in the report's cells) in beehive_caliber.RELEASE_HTML. A message when the
	 * release failed, else empty.
	 */
	public String releaseCaliber(String reportId, Caliber caliber) {
		ReportDefine define = reportService.getReportFromDB(caliber.getCaliberId()).getReportDefine();
		String table = (ReportGlobalConfig.REPORT_PHYSICAL_TABLE_PRE + reportId).toLowerCase();
		if (!table.matches("\\w+")) {
			return "报表ID不能用作表名：" + reportId;
		}
		Map<String, Row> rowMap = new HashMap<String, Row>();
		Map<String, Col> colMap = new HashMap<String, Col>();
		Map<CellKey, Cell> cellMap = new HashMap<CellKey, Cell>();
		for (Row row : define.getRowValues()) {
			rowMap.put("key_" + row.getRealRowNum(), row);
			for (Col col : define.getColValues()) {
				cellMap.put(new CellKey(row.getRowId(), col.getColId()), define.getCell(row.getRowId(), col.getColId()));
			}
		}
		for (Col col : define.getColValues()) {
			if (!col.getColId().matches("\\w+")) {
				return "列ID不能用作列名：" + col.getColId();
			}
			colMap.put("key_" + col.getRealColNum(), col);
		}
		try {
			for (String t : new String[] { table, table + ReportGlobalConfig.REPORT_PHYSICAL_TABLE_SUF }) {
				jdbc.execute("create table if not exists " + t + " (DATA_DATE VARCHAR(10) NOT NULL, BANK_ID VARCHAR(32) NOT NULL,"
						+ " ROW_ID VARCHAR(64) NOT NULL, PRIMARY KEY (DATA_DATE, BANK_ID, ROW_ID)) DEFAULT CHARSET=utf8mb4");
				Map<String, Integer> widths = new HashMap<String, Integer>();
				for (Map<String, Object> c : jdbc.queryForList("select COLUMN_NAME, CHARACTER_MAXIMUM_LENGTH from information_schema.COLUMNS"
						+ " where TABLE_SCHEMA = database() and TABLE_NAME = ?", t)) {
					Number length = (Number) c.get("CHARACTER_MAXIMUM_LENGTH");
					widths.put(((String) c.get("COLUMN_NAME")).toUpperCase(), length == null ? Integer.MAX_VALUE : length.intValue());
				}
				for (Col col : define.getColValues()) {
					String id = col.getColId().toUpperCase();
					int width = Math.max(col.getColWidth(), 50);
					if (!widths.containsKey(id) || widths.get(id) < width) {
						jdbc.execute("alter table " + t + (widths.containsKey(id) ? " modify column " : " add column ") + id + " VARCHAR(" + width + ")");
					}
				}
			}
			jdbc.update("update beehive_report set USING_FLAG = 'Y' where REPORT_ID = ?", reportId);
			String html = Poi4ExcelUtil.getHtml(new ByteArrayInputStream(caliber.getExcelTemplate()), new ReleaseTRHandler(rowMap),
					new ReleaseTDHandler(rowMap, colMap, cellMap), reportId);
			jdbc.update("update beehive_caliber set RELEASE_HTML = ? where CALIBER_ID = ?", html, caliber.getCaliberId());
			return "";
		} catch (RuntimeException e) {
			return "发布失败：" + e.getMessage();
		}
	}

	/**
	 * Remakes the caliber's beehive_cell_rel rows: each cell a formula reads. The error lines are the
	 * references to a row or column that is not defined (for another report: in its caliber valid on
	 * the caliber's start date).
	 */
	public List<String> createCellRel(Caliber caliber) {
		jes.beehive.model.report.Report own = reportService.getReportFromDB(caliber.getCaliberId());
		Map<String, jes.beehive.model.report.Report> reports = new HashMap<String, jes.beehive.model.report.Report>();
		List<String> errors = new ArrayList<String>();
		jdbc.update("delete from beehive_cell_rel where CALIBER_ID = ?", caliber.getCaliberId());
		for (Formula f : own.getReportDefine().getFormulas()) {
			Matcher m = FORMULA_REF.matcher(StringUtil.nvl(f.getContent(), ""));
			while (m.find()) {
				if (m.group(1) == null) {
					continue;
				}
				boolean other = m.group(3) != null;
				String reportId = other ? m.group(1) : own.getReportId();
				// $rowId / $colId as a part: the formula's own, none on a head formula (it varies by cell)
				String rowId = m.group(other ? 2 : 1), colId = m.group(other ? 3 : 2);
				rowId = "rowId".equals(rowId) ? f.getRowId() : rowId;
				colId = "colId".equals(colId) ? f.getColId() : colId;
				if (StringUtil.isBlank(rowId) || StringUtil.isBlank(colId)) {
					continue;
				}
				if (other && !reports.containsKey(reportId)) {
					reports.put(reportId, reportService.getReport(reportId, caliber.getStartDate()));
				}
				jes.beehive.model.report.Report r = other ? reports.get(reportId) : own;
				if (r == null || r.getReportDefine().getCell(rowId, colId) == null) {
					errors.add(caliber.getCaliberId() + " [" + f.getRowId() + "," + f.getColId() + "] " + f.getCalcType() + "[" + f.getGroupId()
							+ "]: 未定义的行或列 " + m.group());
					continue;
				}
				jdbc.update("insert ignore into beehive_cell_rel (CALIBER_ID, ROW_ID, COL_ID, CALC_TYPE, GROUP_ID, REL_REPORT_ID, REL_ROW_ID, REL_COL_ID)"
						+ " values (?, ?, ?, ?, ?, ?, ?, ?)", caliber.getCaliberId(), f.getRowId(), f.getColId(), f.getCalcType(), f.getGroupId(), reportId, rowId, colId);
			}
		}
		return errors;
	}

	/** Releases each report's newest caliber as reportRelease does, logging under threadId. */
	public void batchReportRelease(String threadId, List<String> reportIds, String ssId) {
		String userId = LoginManager.getUserId();
		for (String reportId : reportIds) {
			try {
				List<Caliber> calibers = jdbc.query("select * from beehive_caliber where REPORT_ID = ? order by START_DATE desc limit 1",
						new BeanPropertyRowMapper<Caliber>(Caliber.class), reportId);
				String info = calibers.isEmpty() ? "没有口径" : checkCaliber(calibers.get(0));
				if (StringUtil.isEmpty(info)) {
					info = releaseCaliber(reportId, calibers.get(0));
				}
				if (StringUtil.isNotEmpty(info)) {
					onlineLogService.error(threadId, reportId + "：" + info, userId);
					continue;
				}
				for (String error : createCellRel(calibers.get(0))) {
					onlineLogService.warn(threadId, error, userId);
				}
				onlineLogService.info(threadId, reportId + "：发布成功", userId);
			} catch (RuntimeException e) {
				onlineLogService.error(threadId, reportId + "：" + e.getMessage(), userId);
			}
		}
		onlineLogService.insertFinishFlag(threadId, userId);
	}

	/** Writes createFormulaDesc into CONTENT_DESC of every formula of the reports' calibers, logging under threadId. */
	public void batchCreateFmlDesc(String threadId, List<String> reportIds) {
		String userId = LoginManager.getUserId();
		for (String reportId : reportIds) {
			try {
				int count = 0;
				for (Map<String, Object> c : jdbc.queryForList("select CALIBER_ID, START_DATE from beehive_caliber where REPORT_ID = ?", reportId)) {
					String caliberId = (String) c.get("CALIBER_ID");
					for (Formula f : query(Formula.class, "select * from beehive_formula where CALIBER_ID = ?", caliberId)) {
						count += jdbc.update("update beehive_formula set CONTENT_DESC = ? where CALIBER_ID = ? and ROW_ID = ? and COL_ID = ? and CALC_TYPE = ? and GROUP_ID = ?",
								createFormulaDesc((String) c.get("START_DATE"), caliberId, f.getContent()), caliberId, f.getRowId(), f.getColId(), f.getCalcType(), f.getGroupId());
					}
				}
				onlineLogService.info(threadId, reportId + "：" + count + "条公式说明已生成", userId);
			} catch (RuntimeException e) {
				onlineLogService.error(threadId, reportId + "：" + e.getMessage(), userId);
			}
		}
		onlineLogService.insertFinishFlag(threadId, userId);
	}

	private static List<String> reportFields() {
		List<String> fields = new ArrayList<String>(ReportConstant.reportHashMap.keySet());
		fields.add("ssId");
		return fields;
	}

	private static byte[] store(Properties p) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		p.store(out, null);
		return out.toByteArray();
	}

	public void makeBee(List<String> reportIds, HttpServletResponse response, String bankName, String ssId, MultipartFile file, String makeType) throws Exception {
		response.setContentType("application/zip");
		response.setHeader("Content-Disposition", "attachment;filename=" + ssId + "_bee_" + DateUtil.getTodayYYYYMMDD() + ".zip");
		ZipOutputStream4POI zip = new ZipOutputStream4POI(response.getOutputStream());
		zip.setEncoding("GBK");
		try {
			Properties bee = new Properties();
			bee.setProperty("ssId", ssId);
			bee.setProperty("makeType", makeType);
			bee.setProperty("bank", ReportControl.getEncryptStr(bankName));
			bee.setProperty("reportIds", StringUtil.collectionToDelimitedString(reportIds, ","));
			Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
			entries.put("bee.properties", store(bee));
			if (file != null && !file.isEmpty()) {
				entries.put(file.getOriginalFilename(), file.getBytes());
			}
			for (String reportId : reportIds) {
				try {
					Report report = reportMapper.getReportById(reportId);
					List<Caliber> calibers = getCalibers(reportId);
					if (report == null || calibers.isEmpty()) {
						throw new IllegalArgumentException("报表或口径不存在：" + reportId);
					}
					Properties p = new Properties();
					BeanWrapper bean = new BeanWrapperImpl(report);
					for (String field : reportFields()) {
						if (bean.getPropertyValue(field) != null) {
							p.setProperty(field, String.valueOf(bean.getPropertyValue(field)));
						}
					}
					Map<String, byte[]> books = new LinkedHashMap<String, byte[]>();
					for (Caliber c : "history".equals(makeType) ? calibers : calibers.subList(0, 1)) {
						p.setProperty(CALIBER_KEY + c.getStartDate(), c.getEndDate() + "#" + c.getFixRows() + "#" + c.getFixCols() + "#" + c.getMaxRows() + "#" + c.getMaxCols());
						Workbook wb = Poi4ExcelUtil.getWorkbook(new ByteArrayInputStream(c.getExcelTemplate()));
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						exportQuick(wb, bytes, c, "all", null, report);
						books.put(reportId + "/" + c.getStartDate() + "." + Poi4ExcelUtil.getWorkbookFileType(wb), bytes.toByteArray());
					}
					entries.put(reportId + "/report.properties", store(p));
					entries.putAll(books);
				} catch (Exception e) {
					logger.error(reportId + " 制度包导出失败", e);
					entries.put(reportId + "_error.txt", String.valueOf(e.getMessage()).getBytes("UTF-8"));
				}
			}
			for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
				zip.putNextEntry(new ZipEntry(entry.getKey()));
				zip.write(entry.getValue());
			}
		} finally {
			zip.closeStream();
		}
	}

	/**
	 * cover replaces an existing report, update refreshes its newest caliber from the package's
	 * newest workbook, skip leaves it; a new report is made with every caliber the package holds.
	 * precisionNum / baseUnit (when given) and initValue=N apply to every report made or updated.
	 */
	public void beeUpload(final String ssId, String threadId, String fileName, InputStream in, final Map<String, String> paras, final String uploadType) throws Exception {
		forEachPackagedReport(ssId, threadId, fileName, in, new PackageJob() {
			public EasyResult4FormSubmit run(String reportId, Report report, Report old, TreeMap<String, byte[]> books, Properties p) throws Exception {
				if (old != null && ReportConstant.UPLOAD_TYPE.beeUploadSkip.name().equals(uploadType)) {
					return new EasyResult4FormSubmit(true, "已存在，跳过");
				}
				EasyResult4FormSubmit result;
				if (old != null && ReportConstant.UPLOAD_TYPE.beeUploadUpdate.name().equals(uploadType)) {
					result = refreshCaliber(getLastCaliber(reportId).getCaliberId(), old, withoutInit(books.lastEntry().getValue(), paras), paras, uploadType);
				} else {
					if (old != null) {
						deleteReport(reportId);
					}
					insertBeans("beehive_report", Collections.singletonList(report), reportFields().toArray(new String[0]));
					result = new EasyResult4FormSubmit(true, old == null ? "新增" : "覆盖");
					for (Map.Entry<String, byte[]> book : books.entrySet()) {
						Caliber caliber = packagedCaliber(reportId, book.getKey(), p);
						insertCaliber(caliber);
						EasyResult4FormSubmit r = uploadQuick(new ByteArrayInputStream(withoutInit(book.getValue(), paras)), caliber.getCaliberId(), "all", report, uploadType);
						result = new EasyResult4FormSubmit(result.isSuccess() && r.isSuccess(), result.getMsg() + "\n[" + caliber.getCaliberId() + "] " + r.getMsg());
					}
				}
				batchUpdateReportInfo(Collections.singletonList(reportId), paras.get("precisionNum"), paras.get("baseUnit"));
				return result;
			}
		});
	}

	/** The workbook without its init sheet when initValue is N. */
	private static byte[] withoutInit(byte[] book, Map<String, String> paras) throws IOException {
		Workbook wb = Poi4ExcelUtil.getWorkbook(new ByteArrayInputStream(book));
		if (!"N".equals(paras.get("initValue")) || wb.getSheet("init") == null) {
			return book;
		}
		wb.removeSheetAt(wb.getSheetIndex("init"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		wb.write(out);
		return out.toByteArray();
	}

	/** Imports the "all" workbook into the caliber, then puts back the non-system formulas and the cells' flags kept. */
	private EasyResult4FormSubmit refreshCaliber(String caliberId, Report report, byte[] book, Map<String, String> paras, String uploadType) throws Exception {
		List<Formula> own = "Y".equals(paras.get("copyFormula")) ? query(Formula.class, "select * from beehive_formula where CALIBER_ID = ?"
				+ " and coalesce(SYSTEM_FLAG, '') <> 'Y'", caliberId) : new ArrayList<Formula>();
		Map<String, Cell> oldCells = storedCells(caliberId);
		EasyResult4FormSubmit result = uploadQuick(new ByteArrayInputStream(book), caliberId, "all", report, uploadType);
		Set<String> rowIds = new HashSet<String>(Collections.singleton("")), colIds = new HashSet<String>(Collections.singleton(""));
		List<Row> rows = reportMapper.getRows(caliberId);
		List<Col> cols = reportMapper.getCols(caliberId);
		for (Row row : rows) {
			rowIds.add(row.getRowId());
		}
		for (Col col : cols) {
			colIds.add(col.getColId());
		}
		List<Formula> keep = new ArrayList<Formula>();
		for (Formula f : own) {
			if (rowIds.contains(f.getRowId()) && colIds.contains(f.getColId())) {
				jdbc.update("delete from beehive_formula where CALIBER_ID = ? and ROW_ID = ? and COL_ID = ? and CALC_TYPE = ? and GROUP_ID = ?",
						caliberId, f.getRowId(), f.getColId(), f.getCalcType(), f.getGroupId());
				keep.add(f);
			}
		}
		insertBeans("beehive_formula", keep, FORMULA_FIELDS);
		boolean readOnly = "Y".equals(paras.get("copyReadOnly")), precision = "Y".equals(paras.get("copyPrecisionNum"));
		Map<String, Cell> newCells = storedCells(caliberId);
		for (Row row : rows) {
			for (Col col : cols) {
				String key = StringUtil.safeJoin(row.getRowId(), col.getColId());
				Cell oldCell = oldCells.get(key), newCell = newCells.get(key);
				if ((readOnly || precision) && (oldCell != null || newCell != null)) {
					oldCell = oldCell == null ? new Cell() : oldCell;
					newCell = newCell == null ? new Cell(caliberId, row.getRowId(), col.getColId()) : newCell;
					newCell.setReadOnly(readOnly ? oldCell.getReadOnly() : newCell.getReadOnly());
					newCell.setPrecisionNum(precision ? oldCell.getPrecisionNum() : newCell.getPrecisionNum());
					setCell(newCell);
				}
			}
		}
		return new EasyResult4FormSubmit(result.isSuccess(), "更新[" + caliberId + "] " + result.getMsg());
	}

	private static Caliber packagedCaliber(String reportId, String startDate, Properties p) {
		Caliber c = new Caliber();
		c.setReportId(reportId);
		c.setStartDate(startDate);
		c.makeCaliberId();
		String[] fields = p.getProperty(CALIBER_KEY + startDate, "2099-12-31#0#0#0#0").split("#");
		c.setEndDate(fields[0]);
		c.setFixRows(Integer.parseInt(fields[1]));
		c.setFixCols(Integer.parseInt(fields[2]));
		c.setMaxRows(Integer.parseInt(fields[3]));
		c.setMaxCols(Integer.parseInt(fields[4]));
		return c;
	}

	/**
	 * Each packaged caliber of an existing report: one that exists is replaced (cover) or left
	 * (skip); a new one is added, the caliber before it then ends the day before it starts and it
	 * ends the day before the next one starts (else as packaged).
	 */
	public void historyUpload(final String ssId, String threadId, String fileName, InputStream in, Map<String, String> paras, final String uploadType) throws Exception {
		forEachPackagedReport(ssId, threadId, fileName, in, new PackageJob() {
			public EasyResult4FormSubmit run(String reportId, Report report, Report old, TreeMap<String, byte[]> books, Properties p) throws Exception {
				if (old == null) {
					return new EasyResult4FormSubmit(false, "报表不存在");
				}
				boolean success = true;
				StringBuilder msg = new StringBuilder();
				for (Map.Entry<String, byte[]> book : books.entrySet()) {
					Caliber caliber = packagedCaliber(reportId, book.getKey(), p);
					msg.append("\n[").append(caliber.getCaliberId()).append("] ");
					if (jdbc.queryForObject("select count(*) from beehive_caliber where CALIBER_ID = ?", Integer.class, caliber.getCaliberId()) > 0) {
						if (ReportConstant.UPLOAD_TYPE.beeUploadSkip.name().equals(uploadType)) {
							msg.append("已存在，跳过");
							continue;
						}
						deleteCaliberAndLastReport(ssId, caliber.getCaliberId(), null, null);
					}
					insertCaliber(caliber);
					EasyResult4FormSubmit r = uploadQuick(new ByteArrayInputStream(book.getValue()), caliber.getCaliberId(), "all", old,
							ReportConstant.UPLOAD_TYPE.historyUpload.name());
					success &= r.isSuccess();
					msg.append(r.getMsg());
					List<Caliber> calibers = getCalibersNoTemplate(reportId);
					for (int i = 0; i < calibers.size(); i++) {
						if (calibers.get(i).getCaliberId().equals(caliber.getCaliberId())) {
							endBefore(i + 1 < calibers.size() ? calibers.get(i + 1) : null, caliber.getStartDate());
							endBefore(i > 0 ? caliber : null, i > 0 ? calibers.get(i - 1).getStartDate() : null);
						}
					}
				}
				return new EasyResult4FormSubmit(success, msg.toString().trim());
			}
		});
	}

	/** The caliber (if any) ends the day before nextStart. */
	private void endBefore(Caliber caliber, String nextStart) {
		if (caliber != null) {
			Caliber c = new Caliber();
			c.setCaliberId(caliber.getCaliberId());
			c.setEndDate(DateUtil.getOffsetDay(1, nextStart));
			updateCaliber(c);
		}
	}

	private interface PackageJob {
		/** report: as packaged, of the subsystem; old: the one there is of the subsystem, or null. */
		EasyResult4FormSubmit run(String reportId, Report report, Report old, TreeMap<String, byte[]> books, Properties p) throws Exception;
	}

	/**
	 * Runs the job as an Upload for each report bee.properties names, with its workbooks by start
	 * date. A report id another subsystem holds is refused.
	 */
	private void forEachPackagedReport(final String ssId, String threadId, String fileName, InputStream in, final PackageJob job) throws IOException {
		asynRunner.run(new Upload(threadId, fileName, in) {
			private final Map<String, byte[]> entries = new HashMap<String, byte[]>();

			@Override
			Collection<String> items() throws IOException {
				ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes), Charset.forName("GBK"));
				for (java.util.zip.ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
					entries.put(entry.getName(), StreamUtils.copyToByteArray(zip));
				}
				if (!entries.containsKey("bee.properties")) {
					throw new IllegalArgumentException("不是制度包：没有bee.properties");
				}
				return Arrays.asList(load(entries.get("bee.properties")).getProperty("reportIds", "").split(","));
			}

			@Override
			void item(String reportId) throws Exception {
				TreeMap<String, byte[]> books = new TreeMap<String, byte[]>();
				for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
					Matcher m = PACKAGE_BOOK.matcher(entry.getKey());
					if (m.matches() && m.group(1).equals(reportId)) {
						books.put(m.group(2), entry.getValue());
					}
				}
				if (reportId.isEmpty() || books.isEmpty() || !entries.containsKey(reportId + "/report.properties")) {
					error(reportId + "：制度包中没有该报表");
					return;
				}
				Properties p = load(entries.get(reportId + "/report.properties"));
				Report report = new Report();
				BeanWrapper bean = new BeanWrapperImpl(report);
				for (String field : p.stringPropertyNames()) {
					if (bean.isWritableProperty(field)) {
						bean.setPropertyValue(field, p.getProperty(field));
					}
				}
				report.setReportId(reportId);
				report.setSsId(ssId);
				Report old = reportMapper.getReportById(reportId);
				if (old != null && !ssId.equals(old.getSsId())) {
					error(reportId + "：报表已属于子系统" + old.getSsId());
				} else {
					log(reportId + "：", job.run(reportId, report, old, books, p));
				}
			}
		});
	}

	/**
	 * An uploaded file worked through in the background under the uploader's login, item by item:
	 * each outcome is logged under threadId, a failure under the item's name (outside the items,
	 * the file's), then the finish flag.
	 */
	private abstract class Upload implements Runnable {
		private final Login login = LoginManager.getLogin();
		private final String userId = LoginManager.getUserId();
		final String threadId, fileName;
		final byte[] bytes;

		Upload(String threadId, String fileName, InputStream in) throws IOException {
			this.threadId = threadId;
			this.fileName = fileName;
			bytes = StreamUtils.copyToByteArray(in);
		}

		/** The names of the items, read from bytes. */
		abstract Collection<String> items() throws Exception;

		abstract void item(String name) throws Exception;

		@Override
		public void run() {
			LoginManager.setLogin(login);
			try {
				for (String name : items()) {
					try {
						item(name);
					} catch (Exception e) {
						failed(name, e);
					}
				}
			} catch (Exception e) {
				failed(fileName, e);
			} finally {
				onlineLogService.insertFinishFlag(threadId, userId);
			}
		}

		void error(String text) {
			onlineLogService.error(threadId, text, userId);
		}

		/** The result's message after the prefix: info when it succeeded, else a warning. */
		void log(String prefix, EasyResult4FormSubmit result) {
			if (result.isSuccess()) {
				onlineLogService.info(threadId, prefix + result.getMsg(), userId);
			} else {
				onlineLogService.warn(threadId, prefix + result.getMsg(), userId);
			}
		}

		private void failed(String name, Exception e) {
			logger.error(name, e);
			error(name + "：" + e.getMessage());
		}
	}

	private static Properties load(byte[] bytes) throws IOException {
		Properties p = new Properties();
		p.load(new ByteArrayInputStream(bytes));
		return p;
	}
}

