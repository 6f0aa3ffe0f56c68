/*
 * Reads the formulas of one operation type from an uploaded sheet and saves them through
 * ReportDesignService. Text comes from data cells, from the top-star column (one formula cell per
 * row) and from the bottom-star row (one per column), and becomes Formula objects. setInfoTo or
 * setSingleInfoTo first runs buildDatas, which feeds each cell through setCellInfo, setRowInfo and
 * setColInfo into analysisFormula. That method appends to importFormulas and errors and bumps
 * correctCount. Only after the whole sheet is read does saveInfo or singleSaveInfo hand the list
 * over and build the summary. These lists and the count are filled only by the constructors and
 * never cleared, so an instance holds the state of one import.
 */
package jes.queen.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jes.beehive.entity.Operate;
import jes.beehive.entity.design.Cell;
import jes.beehive.entity.design.Col;
import jes.beehive.entity.design.Formula;
import jes.beehive.entity.design.Row;
import jes.ioc.s.queen.ReportDesignService;
import jes.pub.model.EasyResult4FormSubmit;
import jes.utils.Poi4ExcelUtil;
import jes.utils.StringUtil;
import jes.utils.StringUtils;

import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Sheet;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * 导入公式
 */
public class ImportFormula extends ImportHandler {
    private static final Logger logger = Logger.getLogger(ImportFormula.class);
    /**
     * Keyed by StringUtil.safeJoin(rowId, colId); setCellInfo consults it to skip cells marked out
     * of the report.
     */
    private Map<String, jes.beehive.entity.design.Cell> cellMap;
    private Operate operate;
    private ReportDesignService reportDesignService;
    /**
     * Counts formulas added to importFormulas and is reported in the summary beside the error
     * count.
     */
    private int correctCount = 0;
    private List<Row> rows;
    private List<Col> cols;
    private String caliberId = null;
    /**
     * Null under the first constructor; it picks the default group for single-group formulas and
     * feeds the Y/N result of systemFlagSingle and systemFlagMore.
     */
    private String systemFlag = null; //标准化(Y/N)
    /**
     * Used only as an argument to delAndAddFormulas.
     */
    private String uploadType = null;

    private List<Formula> importFormulas;
    private List<String> errors;

    /**
     * Leaves caliberId, systemFlag and uploadType null, so parsing follows the empty-systemFlag
     * branches.
     */
    public ImportFormula(List<Row> rows, List<Col> cols, Map<String, jes.beehive.entity.design.Cell> cellMap, ReportDesignService reportDesignService, Operate operate) {
        super(rows, cols);
        this.operate = operate;
        this.rows = rows;
        this.cols = cols;
        this.cellMap = cellMap;
        this.reportDesignService = reportDesignService;
        this.importFormulas = new ArrayList<Formula>();
        this.errors = new ArrayList<String>();
    }

    public ImportFormula(List<Row> rows, List<Col> cols, Map<String, jes.beehive.entity.design.Cell> cellMap, ReportDesignService reportDesignService, Operate operate, String caliberId, String systemFlag,String uploadType) {
        super(rows, cols);
        this.operate = operate;
        this.caliberId = caliberId;
        this.systemFlag = systemFlag;
        this.uploadType = uploadType;
        this.rows = rows;
        this.cols = cols;
        this.cellMap = cellMap;
        this.reportDesignService = reportDesignService;
        this.importFormulas = new ArrayList<Formula>();
        this.errors = new ArrayList<String>();
    }

    /**
     * Turns one cell's text into formulas; a null row means a column formula and a null col a row
     * formula. Any exception, such as a non-numeric maxGroup, becomes one error line instead of
     * stopping the import.
     */
    private void analysisFormula(Row row, Col col, String info) {
        try {
            if (info == null || !StringUtils.isNotEmpty(info.trim()))
                return;
            String[] formulas;
            // With maxGroup above 1 each line is its own formula; with maxGroup 1 line breaks
            // become spaces, so the split yields the whole text as one element.
            if (Integer.parseInt(operate.getMaxGroup()) > 1) {
                // 去掉多余的\r
                info = StringUtils.replace(info, "\r", "");
                formulas = StringUtils.split(info, "\n");
            } else {
                info = info.replace("\r", " ").replace("\n", " ");
                formulas = StringUtils.split(info, "\n");
            }
            // Too many lines reject the whole cell: with maxGroup 2 and three lines, no formula is
            // added and a single error is recorded.
            if (formulas.length > Integer.parseInt(operate.getMaxGroup())) {
                errors.add(errorInfo(row, col, "解析行公式数量【" + formulas.length + "】，超过该类型允许的最大数量【" + operate.getMaxGroup() + "】。"));
            } else if (formulas.length > 0) {
                if (Integer.parseInt(operate.getMaxGroup()) == 1) {
                    String content = null;
                    String group = null;
                    String desc = null;
                    content = formulas[0].trim();
                    // Without '#' the whole text is the content, and the group is "1" when
                    // systemFlag is empty, otherwise "0".
                    if (content.indexOf("#") < 0) {
                        if (StringUtil.isEmpty(systemFlag)){
                         group = "1";
                        }else{
                            group = "0";
                        }
                    } else {
                        // Text splits as group#content#desc, so "2#A1+B1#sum" gives group 2,
                        // content A1+B1 and desc sum. A non-numeric first part keeps the full text
                        // as content and takes the default group; "1#" leaves empty content and
                        // adds nothing.
                        String[] parts = content.split("#");
                        group = parts[0];
                        if(isInt(group)){
                            content = parts.length>1?parts[1]:"";
                        }else{
                            if (StringUtil.isEmpty(systemFlag)){
                                group = "1";
                            }else{
                                group = "0";
                            }
                        }
                        if (3 == parts.length) {
                            desc = parts[2];
                        }
                    }
                    content = StringUtils.replace(StringUtils.replace(content, "\r", ""), "\n", "");
                    if (StringUtils.isNotEmpty(content)) {
	                    Formula formula = new Formula(row != null ? row.getCaliberId() : col.getCaliberId(), row != null ? row.getRowId() : null, col != null ? col.getColId() : null);
	                    formula.setCalcType(operate.getOperId());
	                    formula.setSystemFlag(systemFlagSingle(group));
	                    // Single-group formulas always go in group "1"; the parsed group number is
	                    // kept as the type and also decides the Y/N flag.
	                    formula.setGroupId("1");
	                    formula.setType(group);
	                    formula.setContent(content);
	                    if (StringUtil.isNotBlank(desc)) {
	                        desc = desc.replaceAll("\r|\n|#", "");
	                        formula.setContentDesc(desc);
	                    }
	                    this.importFormulas.add(formula);
	                    correctCount++;
                    }
                } else {
                    // Counts only non-blank lines, so blank lines between formulas do not shift
                    // the groups assigned by position.
                    int fIndex = 0;
                    for (String f : formulas) {
                        if (StringUtils.isBlank(f)) continue;
                        f = f.trim();
                        fIndex++;
                        String content = null;
                        String group = null;
                        String desc = null;
                        if (f.indexOf("#") == -1) {
                            // A line without '#' is all content; its group is its 0-based place.
                            group = String.valueOf(fIndex - 1);
                            content = f;
                        } else {
                            String[] parts = f.split("#");
                            group = parts[0];
                            content = parts[1];
                            if (3 == parts.length) {
                                desc = parts[2];
                            }
                        }
                        // The group must be an integer below maxGroup: with maxGroup 3, groups 0
                        // to 2 pass and "3" or "x" adds an error. Empty content, as in "1##note",
                        // is dropped without an error.
                        if (isInt(group) && Integer.parseInt(group) < Integer.parseInt(operate.getMaxGroup())) {
                            if(StringUtils.isNotEmpty(content)){
                            	content = StringUtils.replace(StringUtils.replace(content, "\r", ""), "\n", "");
                            	Formula formula = new Formula(row != null ? row.getCaliberId() : col.getCaliberId(), row != null ? row.getRowId() : null, col != null ? col.getColId() : null);
                            	formula.setCalcType(operate.getOperId());
                            	formula.setGroupId(group);
                            	formula.setContent(content);
	                            formula.setSystemFlag(systemFlagMore(Integer.parseInt(group)));
	                            if (StringUtil.isNotBlank(desc)) {
	                                desc = desc.replaceAll("\r|\n|#", "");
	                                formula.setContentDesc(desc);
	                            }
	                            this.importFormulas.add(formula);
	                            correctCount++;
                            }
                        } else {
                            errors.add(errorInfo(row, col, "解析行公式错误，未识别的组别数字或大于最大组数【" + Integer.parseInt(operate.getMaxGroup()) + "】！"));
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error("", e);
            errors.add(errorInfo(row, col, e.getMessage()));
        }
    }

    /**
     * Gives, for example, the operation name + "公式第5行第3列," + info, leaving out the row or column
     * part when that side is null.
     */
    private String errorInfo(Row row, Col col, String info) {
        return new StringBuffer(operate.getOperName()).append("公式").append(row != null ? "第" + row.getRealRowNum() + "行" : "").append(col != null ? "第" + col.getRealColNum() + "列" : "").append(",").append(info).toString();
    }
    /**
     * 返回标准化标识
     * @param group 组别
     * @return Y/N
     */
    private String systemFlagMore(int group) {
        // An explicit "N" wins. "Y" or an empty flag gives "Y" only when the operation's own
        // systemFlag is "Y" and either its startGroup is 1 or the group is at or past startGroup:
        // with startGroup 2, group 1 gives "N" and group 2 gives "Y". Any other value gives "N".
        if ("N".equals(systemFlag)){
            return "N";
        }
        if ("Y".equals(systemFlag)){
            if (Integer.parseInt(operate.getStartGroup()) == 1 && "Y".equals(operate.getSystemFlag())) {
                return "Y";
            } else if (group >= Integer.parseInt(operate.getStartGroup()) && "Y".equals(operate.getSystemFlag())) {
                return "Y";
            }
        }
        if (StringUtil.isEmpty(systemFlag)){
            if (Integer.parseInt(operate.getStartGroup()) == 1 && "Y".equals(operate.getSystemFlag())) {
                return "Y";
            } else if (group >= Integer.parseInt(operate.getStartGroup()) && "Y".equals(operate.getSystemFlag())) {
                return "Y";
            }
        }
        return "N";
    }
    /**
     * 返回标准化标识
     * @param group 组别
     * @return Y/N
     */
    private String systemFlagSingle(String group){
        // Only group 0 gives "Y". With analysisFormula's default groups, a "Y" flag yields "Y" and
        // an empty flag yields "N" unless the text names group 0.
        if ("N".equals(systemFlag)){
            return "N";
        }
        if ("Y".equals(systemFlag)){
            if (Integer.parseInt(group) == 0){
                return "Y";
            }
            return "N";
        }
        if (StringUtil.isEmpty(systemFlag)){
            if (Integer.parseInt(group) == 0){
                return "Y";
            }
            return "N";
        }
        return "N";
    }

    /**
     * Accepts whatever Integer.parseInt accepts, negatives such as "-1" included; null and
     * non-numeric text give false.
     */
    private boolean isInt(String group) {
        try {
            Integer.parseInt(group);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void setRowInfo(Row row, String info) {
        analysisFormula(row, null, info);
    }

    @Override
    protected void setColInfo(Col col, String info) {
        analysisFormula(null, col, info);
    }

    @Override
    protected void setCellInfo(Row row, Col col, String info) {
        // A cell missing from the map counts as in the report; only cells whose inReport is "N"
        // are skipped.
        jes.beehive.entity.design.Cell cell = cellMap.get(StringUtil.safeJoin(row.getRowId(), col.getColId()));
        if (cell == null) {
            analysisFormula(row, col, info);
        } else if (!"N".equals(cell.getInReport())) {
            analysisFormula(row, col, info);
        }
    }

    @Override
    public EasyResult4FormSubmit setInfoTo(Sheet sheet) {
        buildDatas(sheet);
        return saveInfo();
    }

    public EasyResult4FormSubmit setSingleInfoTo(Sheet sheet) {
        buildDatas(sheet);
        return singleSaveInfo();
    }

    private void buildDatas(Sheet sheet) {
        // Either marker may be null, which skips its pass; data cells are read in every case.
        Position topStar = ReportDesignService.getTopStar(sheet);
        Position bottomStar = ReportDesignService.getBottomStar(sheet);
        for (Row theRow : rows) {
            for (Col theCol : cols) {
                String info = null;
                // Real row and column numbers are 1-based and POI indices 0-based, hence the minus
                // one.
                org.apache.poi.ss.usermodel.Row row = sheet.getRow(theRow.getRealRowNum() - 1);
                if (row != null) {
                    info = Poi4ExcelUtil.getCellValue(row.getCell(theCol.getRealColNum() - 1));
                }
                setCellInfo(theRow, theCol, info);
            }
        }
        //导入行公式 (星号列)
        if (topStar != null) {
            for (Row theRow : rows) {
                String info = null;
                org.apache.poi.ss.usermodel.Row row = sheet.getRow(theRow.getRealRowNum() - 1);
                if (row != null) {
                    // Row formulas are read raw from the star's column, while column formulas go
                    // through getValue.
                    info = Poi4ExcelUtil.getCellValue(row.getCell(topStar.getCol()));
                }
                setRowInfo(theRow, info);  //公式的解析逻辑。
            }
        }
        //导入列公式 (星号行)
        if (bottomStar != null) {
            // Column formulas all come from the single star row, one cell per design column.
            org.apache.poi.ss.usermodel.Row row = sheet.getRow(bottomStar.getRow());
            for (Col theCol : cols) {
                String info = null;
                if (row != null)
                    info = getValue(row.getCell(theCol.getRealColNum() - 1));
                setColInfo(theCol, info);
            }

        }
    }

    /**
     * Drops a leading "**", so a cell reading "**A1+B2" yields "A1+B2"; the blank check keeps
     * startsWith off a null value.
     */
    private String getValue(org.apache.poi.ss.usermodel.Cell cell) {
        String val = Poi4ExcelUtil.getCellValue(cell);
        if (StringUtil.isNotBlank(val) && val.startsWith("**")) {
            val = val.substring(2);
        }
        return val;
    }

    @Transactional
    @Override
    protected EasyResult4FormSubmit saveInfo() {
        // Formulas are saved before errors are checked, so a partly failed import still stores
        // what parsed. The summary reads 【name】公式，成功导入8条，失败2条, followed by one error per line.
        reportDesignService.delAndAddFormulas(caliberId, operate.getOperId(), this.importFormulas,systemFlag,uploadType);
        if (CollectionUtils.isEmpty(errors)) {
            return new EasyResult4FormSubmit();
        }
        StringBuffer errorView = new StringBuffer();
        errorView.append("【").append(operate.getOperName()).append("】公式，成功导入").append(correctCount).append("条，失败").append(errors.size()).append("条");
        for (String err : errors) {
            errorView.append("\n").append(err);
        }
        return new EasyResult4FormSubmit(false, errorView.toString());
    }

    protected EasyResult4FormSubmit singleSaveInfo() {
        // Same summary as saveInfo, but saves through singleSaveFormulas, which takes no
        // uploadType.
        reportDesignService.singleSaveFormulas(caliberId, operate.getOperId(), this.importFormulas,systemFlag);
        if (CollectionUtils.isEmpty(errors)) {
            return new EasyResult4FormSubmit();
        }
        StringBuffer errorView = new StringBuffer();
        errorView.append("【").append(operate.getOperName()).append("】公式，成功导入").append(correctCount).append("条，失败").append(errors.size()).append("条");
        for (String err : errors) {
            errorView.append("\n").append(err);
        }
        return new EasyResult4FormSubmit(false, errorView.toString());
    }
}
