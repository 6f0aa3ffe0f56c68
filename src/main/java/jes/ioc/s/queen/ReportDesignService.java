package jes.ioc.s.queen;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import jes.beehive.entity.design.Caliber;
import jes.beehive.entity.design.Cell;
import jes.beehive.entity.design.Col;
import jes.beehive.entity.design.DeptCell;
import jes.beehive.entity.design.Formula;
import jes.beehive.entity.design.Report;
import jes.beehive.entity.design.Row;
import jes.pub.model.EasyResult4FormSubmit;
import jes.pub.model.TreeModel;
import jes.queen.model.Position;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/** Report design: reports, calibers, rows, columns, cells, formulas, workbooks and packages. */
@Service
public class ReportDesignService {

	private static final String EXCEL = "Report design in Excel: new reports from templates, quick import and export, batch workbooks";
	private static final String DESIGNER = "Report designer: lists, report and caliber edits, rows, columns, cells, views of the template";
	private static final String FORMULAS = "Formulas: the engine, saving with a test, previews, release";
	private static final String PACKAGES = "Report packages (制度包): make, upload, history upload";

	// ---- workbooks (stars, import, export)

	/** The rightmost "**" cell of the first row that has one, or null. */
	public static Position getTopStar(Sheet sheet) {
		throw new UnsupportedOperationException(EXCEL);
	}

	/** The leftmost "**" cell of the last row that has one, or null when that is the top star's row. */
	public static Position getBottomStar(Sheet sheet) {
		throw new UnsupportedOperationException(EXCEL);
	}

	public EasyResult4FormSubmit insertExcelTemplate(Report report, Caliber caliber) {
		throw new UnsupportedOperationException(EXCEL);
	}

	public EasyResult4FormSubmit uploadQuick(InputStream in, String caliberId, String type, Report report, String uploadType) throws Exception {
		throw new UnsupportedOperationException(EXCEL);
	}

	public void exportQuick(Workbook wb, OutputStream out, Caliber caliber, String type, String[] formulas, Report report) throws Exception {
		throw new UnsupportedOperationException(EXCEL);
	}

	public void exportFormula(Workbook wb, String caliberId, List<Row> rows, List<Col> cols, String flag) throws Exception {
		throw new UnsupportedOperationException(EXCEL);
	}

	public void deleteReport(String reportId) {
		throw new UnsupportedOperationException(EXCEL);
	}

	public void setRows(List<Row> rows, String caliberId) {
		throw new UnsupportedOperationException(EXCEL);
	}

	public void setCols(List<Col> cols, String caliberId) {
		throw new UnsupportedOperationException(EXCEL);
	}

	public void saveCells(List<Cell> cells, String caliberId) {
		throw new UnsupportedOperationException(EXCEL);
	}

	public void DelAndAddFormulas(String caliberId, String operId, List<Formula> formulas, String systemFlag, String uploadType) {
		throw new UnsupportedOperationException(EXCEL);
	}

	public void singleSaveFormulas(String caliberId, String operId, List<Formula> formulas, String systemFlag) {
		throw new UnsupportedOperationException(EXCEL);
	}

	public String findReportIdByCaliberId(String caliberId) {
		return Caliber.getReportIdByCaliberId(caliberId);
	}

	public void makeExcel(List<String> reportIds, HttpServletResponse response, String ssId) throws Exception {
		throw new UnsupportedOperationException(EXCEL);
	}

	public void excetUpload(String ssId, String threadId, String fileName, InputStream in, String uploadType) throws Exception {
		throw new UnsupportedOperationException(EXCEL);
	}

	public void uploadFormulas(String ssId, String threadId, String fileName, InputStream in, String flag, String uploadType) throws Exception {
		throw new UnsupportedOperationException(EXCEL);
	}

	// ---- designer

	/** The distinct end dates of the subsystem's calibers. */
	public List<String> getCaliberEndDate(String ssId) {
		throw new UnsupportedOperationException(DESIGNER);
	}

	public List<Report> getReportByPage(int start, int limit, HashMap<String, String> hm) {
		throw new UnsupportedOperationException(DESIGNER);
	}

	public int getReportCount(int start, int limit, HashMap<String, String> hm) {
		throw new UnsupportedOperationException(DESIGNER);
	}

	public EasyResult4FormSubmit setReportInfo(Report report) {
		throw new UnsupportedOperationException(DESIGNER);
	}

	public EasyResult4FormSubmit batchUpdateReportInfo(List<String> reportIds, String precisionNum, String baseUnit) {
		throw new UnsupportedOperationException(DESIGNER);
	}

	public EasyResult4FormSubmit setReportBrParasInfo(Report report) {
		throw new UnsupportedOperationException(DESIGNER);
	}

	public EasyResult4FormSubmit updateReportBrParasInfo(Report report) {
		throw new UnsupportedOperationException(DESIGNER);
	}

	/** The number of reports deleted. */
	public int deleteReport(String reportId, String deleteMess) {
		throw new UnsupportedOperationException(DESIGNER);
	}

	public List<Caliber> getCalibers(String reportId) {
		throw new UnsupportedOperationException(DESIGNER);
	}

	public List<Caliber> getCalibersNoTemplate(String reportId) {
		throw new UnsupportedOperationException(DESIGNER);
	}

	public Caliber getCaliber(String caliberId) {
		throw new UnsupportedOperationException(DESIGNER);
	}

	public Caliber getLastCaliber(String reportId) {
		throw new UnsupportedOperationException(DESIGNER);
	}

	public void insertCaliber(Caliber caliber) {
		throw new UnsupportedOperationException(DESIGNER);
	}

	public void copyCaliber(String fromCaliberId, String toCaliberId) {
		throw new UnsupportedOperationException(DESIGNER);
	}

	public int updateCaliber(Caliber caliber) {
		throw new UnsupportedOperationException(DESIGNER);
	}

	public void deleteCaliberAndLastReport(String ssId, String caliberId, String lastCaliberId, String lastEndDate) {
		throw new UnsupportedOperationException(DESIGNER);
	}

	public List<Row> getRows(String caliberId, int num) {
		throw new UnsupportedOperationException(DESIGNER);
	}

	public List<Col> getCols(String caliberId, int num) {
		throw new UnsupportedOperationException(DESIGNER);
	}

	public String isWithin(String caliberId, int row, int col) {
		throw new UnsupportedOperationException(DESIGNER);
	}

	public Cell getCell(String caliberId, String rowId, String colId) {
		throw new UnsupportedOperationException(DESIGNER);
	}

	public int setCell(Cell cell) {
		throw new UnsupportedOperationException(DESIGNER);
	}

	public void setCells(List<Cell> cells) {
		throw new UnsupportedOperationException(DESIGNER);
	}

	public List<DeptCell> getDeptCell(String caliberId, String rowId, String colId) {
		throw new UnsupportedOperationException(DESIGNER);
	}

	public void setDeptCells(List<DeptCell> deptCells) {
		throw new UnsupportedOperationException(DESIGNER);
	}

	public void delDeptCells(List<DeptCell> deptCells) {
		throw new UnsupportedOperationException(DESIGNER);
	}

	public TreeModel getCalibersTree(String ssId) {
		throw new UnsupportedOperationException(DESIGNER);
	}

	public TreeModel getIndexInfoTree(String ssId, String id, String type) {
		throw new UnsupportedOperationException(DESIGNER);
	}

	public List<Map<String, String>> getIndexInfoGrid(String ssId, String id, String type, String source) {
		throw new UnsupportedOperationException(DESIGNER);
	}

	// ---- formulas and release

	public List<Formula> getAllFormula(String caliberId, String rowId, String colId) {
		throw new UnsupportedOperationException(FORMULAS);
	}

	public void setFormula(List<Formula> formulas, String caliberId, String rowId, String colId) {
		throw new UnsupportedOperationException(FORMULAS);
	}

	public String createFormulaDesc(String startDate, String caliberId, String content) {
		throw new UnsupportedOperationException(FORMULAS);
	}

	/** A message when the caliber cannot be released, else empty. */
	public String checkCaliber(Caliber caliber) {
		throw new UnsupportedOperationException(FORMULAS);
	}

	/** A message when the release failed, else empty. */
	public String releaseCaliber(String reportId, Caliber caliber) {
		throw new UnsupportedOperationException(FORMULAS);
	}

	/** The error lines (references to undefined rows or columns). */
	public List<String> createCellRel(Caliber caliber) {
		throw new UnsupportedOperationException(FORMULAS);
	}

	public void batchReportRelease(String threadId, List<String> reportIds, String ssId) {
		throw new UnsupportedOperationException(FORMULAS);
	}

	public void batchCreateFmlDesc(String threadId, List<String> reportIds) {
		throw new UnsupportedOperationException(FORMULAS);
	}

	// ---- report packages

	public void makeBee(List<String> reportIds, HttpServletResponse response, String bankName, String ssId, MultipartFile file, String makeType) throws Exception {
		throw new UnsupportedOperationException(PACKAGES);
	}

	public void beeUpload(String ssId, String threadId, String fileName, InputStream in, Map<String, String> paras, String uploadType) throws Exception {
		throw new UnsupportedOperationException(PACKAGES);
	}

	public void historyUpload(String ssId, String threadId, String fileName, InputStream in, Map<String, String> paras, String uploadType) throws Exception {
		throw new UnsupportedOperationException(PACKAGES);
	}
}
