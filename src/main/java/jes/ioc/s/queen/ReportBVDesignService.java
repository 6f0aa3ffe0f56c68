/*
 * Imports a base-value design sheet from an Excel workbook into info rows and linked, ordered
 * filter rows, exports those rows back to Excel, and manages dated versions of them. Each version
 * is keyed by report, index row, index column and legal person. Import resolves display names to
 * physical table and column names through getTableColumn, keeps the start date of currently open
 * rows from getCaliberMap, then calls updateBaseValue through the self proxy so that the delete
 * and the reinsert share one transaction. Export fills a stored template workbook from a query
 * when one exists, and otherwise falls back to a plain column export. copyCaliber and
 * deleteCaliber split or remove a version of one index.
 */
package jes.ioc.s.queen;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import jes.beehive.entity.BeehiveBvFilter;
import jes.beehive.entity.BeehiveBvInfo;
import jes.ioc.dao.beehive.BeehiveBvFilterMapper;
import jes.ioc.dao.beehive.BeehiveBvInfoMapper;
import jes.pub.entity.FileExpand;
import jes.pub.runtime.LoginManager;
import jes.pub.runtime.dao.BatchHandler;
import jes.pub.runtime.dao.MybatisBatchDAO;
import jes.subsystem.dao.FileExpandMapper;
import jes.subsystem.s.ExcelExportService;
import jes.subsystem.s.JdbcSupportDAO;
import jes.subsystem.s.OnlineLogService;
import jes.utils.BeanUtil;
import jes.utils.DateUtil;
import jes.utils.Poi4ExcelUtil;
import jes.utils.SafeUtil;
import jes.utils.StringUtil;
import jes.utils.StringUtils;

import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ReportBVDesignService {

    private static final Logger logger = Logger.getLogger(ReportBVDesignService.class);

    @Autowired
    private BeehiveBvInfoMapper beehiveBvInfoMapper;

    @Autowired
    private BeehiveBvFilterMapper beehiveBvFilterMapper;

    /**
     * Every batch insert and update below goes through this DAO, which calls a BatchHandler's doIt
     * once for each element of its getDatas list.
     */
    @Autowired
    private MybatisBatchDAO mybatisBatchDAO;

    @Autowired
    private FileExpandMapper fileExpandMapper;

    @Autowired
    private ExcelExportService excelExportService;

    @Autowired
    private OnlineLogService onlineLogService;

    /** This service through its proxy, so that a call from inside it runs in its own transaction. */
    @Autowired
    private ReportBVDesignService self;

    /**
     * Reads sheet 0 from row index 2 on, using cells 0 to 6 of each row. A base-value row starts a
     * new info, and each condition row after it becomes a filter of that info; any other row type
     * only restarts filter ordering. Failures are reported to onlineLogService under threadId
     * instead of being thrown, and the finish flag is written on both paths.
     */
    public void importReportBVDesign(String reportId, final String legalPerson, Workbook wb, String threadId) {
        // Built once with toCn false, so it maps display name to physical name and also physical
        // name to itself, and either form in the sheet resolves.
        Map<String, String> tableNameMapper = getTableColumn("table", "", false);
        // Caches one column map per table, so each table's columns are queried at most once per
        // import.
        Map<String, Map<String, String>> columnsNameMapper = new HashMap<String, Map<String, String>>();
        try {
            Sheet sheet = wb.getSheetAt(0);
            int lastRowNum = sheet.getLastRowNum();
            onlineLogService.info(threadId, "开始解析文件……", LoginManager.getUserId());
            // Keys are reportId + indexRowId + indexColId joined with no separator, and values are
            // the start dates of the currently open rows, so a reimport keeps each index's
            // existing start date.
            Map<String, String> caliberMap = getCaliberMap(reportId, legalPerson);
            List<BeehiveBvInfo> infos = new ArrayList<BeehiveBvInfo>();
            List<BeehiveBvFilter> filters = new ArrayList<BeehiveBvFilter>();
            BeehiveBvInfo info = null;
            BeehiveBvFilter filter = null;

            // These four values belong to the latest base-value row and carry over to the
            // condition rows that follow it, so row order in the sheet decides which info a filter
            // joins.
            int filterOrder = 0;
            String infoId = null;
            Map<String, String> colMapper = null;
            String tableName = null;
            // Starting at 2 skips the first two sheet rows; rows that were never created come back
            // null from getRow and are skipped.
            for (int i = 2; i <= lastRowNum; i++) {
                Row row = sheet.getRow(i);
                if (row != null) {
                    String baseValueName = Poi4ExcelUtil.getCellValue(row.getCell(0));
                    String fieldText = Poi4ExcelUtil.getCellValue(row.getCell(1));
                    String fieldValue = Poi4ExcelUtil.getCellValue(row.getCell(2));
                    String calcOperator = Poi4ExcelUtil.getCellValue(row.getCell(3));
                    String rowType = Poi4ExcelUtil.getCellValue(row.getCell(4));
                    String reportText = Poi4ExcelUtil.getCellValue(row.getCell(5));
                    String indexText = Poi4ExcelUtil.getCellValue(row.getCell(6));
                    if ("基础值行".equalsIgnoreCase(rowType)) {
                        // A fresh id for each base-value row; the filters that follow copy it as
                        // their bvInfoId.
                        infoId = StringUtil.getUUID();
                        info = new BeehiveBvInfo();
                        // With start 0 getNodeText takes the first bracketed text and with -1 the
                        // last, so an index text of the form 【A】…【B】 gives row "A" and column "B".
                        // A single pair gives the same text for both.
                        info.setReportId(getNodeText(reportText, 0));
                        info.setIndexRowId(getNodeText(indexText, 0));
                        info.setIndexColId(getNodeText(indexText, -1));
                        info.setBaseValueName(baseValueName);

                        // An unknown table name is kept as typed and only logged as a warning, so
                        // the import carries on.
                        tableName = tableNameMapper.get(fieldText);
                        if (StringUtil.isEmpty(tableName)) {
                            tableName = fieldText;
                            onlineLogService.warn(threadId, "[" + tableName + "]数据表信息配置中不存在该表，请确认表名是否正确！", LoginManager.getUserId());
                        }
                        colMapper = columnsNameMapper.get(tableName);
                        if (colMapper == null) {
                            colMapper = getTableColumn("column", tableName, false);
                            columnsNameMapper.put(tableName, colMapper);
                        }
                        info.setSourceTable(tableName);
                        // Base-value rows look up the column from cell 2 (fieldValue), while
                        // condition rows look it up from cell 1 (fieldText).
                        String columnName = colMapper.get(fieldValue);
                        if (null == columnName) {
                            columnName = fieldValue;
                            onlineLogService.warn(threadId, "[" + tableName + "]中不存在字段：[" + columnName + "]，请确认字段名是否正确！", LoginManager.getUserId());
                        }
                        info.setSourceField(columnName);
                        info.setCalcOperater(calcOperator);
                        info.setLegalPersonCode(legalPerson);
                        String startDate = caliberMap.get(info.getReportId() + info.getIndexRowId() + info.getIndexColId());
                        // With no open row for this index, the version starts at the fixed
                        // earliest date.
                        if (StringUtil.isEmpty(startDate)) {
                            startDate = "2000-01-01";
                        }
                        info.setStartDate(startDate);
                        // This end date marks the current version; getCaliberMap selects only rows
                        // with exactly this value.
                        info.setEndDate("2099-12-31");

                        info.setBvInfoId(infoId);
                        infos.add(info);
                        // Filter order restarts for each new info.
                        filterOrder = 0;
                    } else if ("条件行".equalsIgnoreCase(rowType)) {
                        filter = new BeehiveBvFilter();
                        filter.setReportId(getNodeText(reportText, 0));
                        filter.setIndexRowId(getNodeText(indexText, 0));
                        filter.setIndexColId(getNodeText(indexText, -1));
                        filter.setBaseValueName(baseValueName);
                        String columnName = null;
                        // colMapper is still null when a condition row comes before any base-value
                        // row; the raw text is then used and the filter gets a null infoId.
                        if (colMapper != null) {
                            columnName = colMapper.get(fieldText);
                            if (null == columnName) {
                                columnName = fieldText;
                                onlineLogService.warn(threadId, tableName + "中不存在字段：" + columnName + "，请确认字段名是否正确！",
                                        LoginManager.getUserId());
                            }
                        } else {
                            columnName = fieldText;
                        }
                        filter.setFieldId(columnName);
                        filter.setFieldValue(fieldValue);
                        // Post-increment, so the filters of one info are numbered 0, 1, 2 and so
                        // on.
                        filter.setFilterOrder((short) (filterOrder++));
                        filter.setBvFilterId(StringUtil.getUUID());
                        filter.setBvInfoId(infoId);
                        filters.add(filter);
                    } else {
                        // Any other row type resets the order but leaves infoId, so later
                        // condition rows still join the previous info, numbered from 0 again.
                        filterOrder = 0;
                    }
                }
            }

            // Called through the proxy because a plain this-call would bypass the @Transactional
            // advice on updateBaseValue.
            self.updateBaseValue(reportId, legalPerson, infos, filters);
            onlineLogService.insertFinishFlag(threadId, LoginManager.getUserId());
        } catch (Exception e) {
            logger.error("", e);
            // The message is cut to 500 characters before it goes to the online log.
            onlineLogService.error(threadId, "导入出错：" + StringUtil.safeCut(e.getMessage(), 500), LoginManager.getUserId());
            onlineLogService.insertFinishFlag(threadId, LoginManager.getUserId());
        }
    }

    /**
     * Deletes filters before infos and then inserts infos before filters; being transactional, a
     * failed insert rolls back the deletes as well.
     */
    @Transactional
    public void updateBaseValue(String reportId, String legalPerson, List<BeehiveBvInfo> infos, List<BeehiveBvFilter> filters) {
        beehiveBvInfoMapper.deleteBaseFilterByReportId(reportId, legalPerson);
        beehiveBvInfoMapper.deleteBaseInfoByReportId(reportId, legalPerson);
        batchInsertBvInfo(infos);
        batchInsertBvFilter(filters);
    }

    /**
     * Builds the lookup used by importReportBVDesign to keep start dates, from rows whose END_DATE
     * is the open-ended sentinel.
     */
    private Map<String, String> getCaliberMap(String reportId, String legalPerson) {
        String sql = "select REPORT_ID,INDEX_ROW_ID,INDEX_COL_ID,START_DATE "
                + "   from beehive_bv_info where REPORT_ID = ? and LEGAL_PERSON_CODE = ?  and END_DATE = '2099-12-31'";
        List<Map<String, Object>> result = JdbcSupportDAO.getJdbcTemplate().queryForList(sql,
                new Object[] {reportId, legalPerson});
        Map<String, String> caliberMap = new HashMap<String, String>();
        for (Map<String, Object> map : result) {
            // A null id part is turned into the text "null" by string concatenation, and the key
            // still has to match the one built during import.
            caliberMap.put((String) map.get("REPORT_ID") + (String) map.get("INDEX_ROW_ID") + (String) map.get("INDEX_COL_ID"),
                    (String) map.get("START_DATE"));
        }
        return caliberMap;
    }

    /**
     * Inserts each filter through the mapper in one batch; the four batch helpers differ only in
     * mapper type and in the insert or update call made.
     */
    private boolean batchInsertBvFilter(final List<BeehiveBvFilter> filters) {
        return mybatisBatchDAO.execute(BeehiveBvFilterMapper.class, new BatchHandler<BeehiveBvFilterMapper, BeehiveBvFilter>() {
            @Override
            public void doIt(BeehiveBvFilterMapper mapper, BeehiveBvFilter data) {
                mapper.insert(data);
            }

            public List<BeehiveBvFilter> getDatas() {
                return filters;
            }
        });
    }

    private boolean batchInsertBvInfo(final List<BeehiveBvInfo> infos) {
        return mybatisBatchDAO.execute(BeehiveBvInfoMapper.class, new BatchHandler<BeehiveBvInfoMapper, BeehiveBvInfo>() {
            @Override
            public void doIt(BeehiveBvInfoMapper mapper, BeehiveBvInfo data) {
                mapper.insert(data);
            }

            public List<BeehiveBvInfo> getDatas() {
                return infos;
            }
        });
    }

    /**
     * updateByPrimaryKeySelective writes only the non-null properties of each object.
     */
    private boolean batchUpdateBvFilter(final List<BeehiveBvFilter> filters) {
        return mybatisBatchDAO.execute(BeehiveBvFilterMapper.class, new BatchHandler<BeehiveBvFilterMapper, BeehiveBvFilter>() {
            @Override
            public void doIt(BeehiveBvFilterMapper mapper, BeehiveBvFilter data) {
                mapper.updateByPrimaryKeySelective(data);
            }

            public List<BeehiveBvFilter> getDatas() {
                return filters;
            }
        });
    }

    /**
     * Used by copyCaliber to store the end dates it sets on the old rows.
     */
    private boolean batchUpdateBvInfo(final List<BeehiveBvInfo> infos) {
        return mybatisBatchDAO.execute(BeehiveBvInfoMapper.class, new BatchHandler<BeehiveBvInfoMapper, BeehiveBvInfo>() {
            @Override
            public void doIt(BeehiveBvInfoMapper mapper, BeehiveBvInfo data) {
                mapper.updateByPrimaryKeySelective(data);
            }

            public List<BeehiveBvInfo> getDatas() {
                return infos;
            }
        });
    }

    /**
     * Returns the text between the first 【 and the first 】, or between the last ones when start is negative.
     */
    public static String getNodeText(String str, int start) {
        // A null str throws NullPointerException at indexOf; an end bracket found before the begin
        // bracket makes substring throw StringIndexOutOfBoundsException.
        String beginName = "【";
        String endName = "】";
        int beginIndex = str.indexOf(beginName);
        if (start < 0) {
            beginIndex = str.lastIndexOf(beginName);
        }
        if (beginIndex == -1) {
            return "";
        }
        // The end bracket is searched independently of beginIndex, so both brackets come from the
        // same end of the string only because both follow the sign of start.
        int endIndex = str.indexOf(endName);
        if (start < 0) {
            endIndex = str.lastIndexOf(endName);
        }
        if (endIndex == -1) {
            return "";
        }
        return str.substring(beginIndex + beginName.length(), endIndex);
    }

    @SuppressWarnings("unchecked")
    public void export(String ssId, final String excelName, String sql, HttpServletResponse response) {
        FileExpand fileExpand = fileExpandMapper.getFileImg(ssId, "REPORT_BASE_VALUE_DESIGN");
        if (fileExpand != null && fileExpand.getFileBlob() != null) {
            InputStream is = new ByteArrayInputStream(fileExpand.getFileBlob());
            try {
                // The template workbook itself is filled and returned by the extractor, so no new
                // workbook is created.
                final XSSFWorkbook source = new XSSFWorkbook(is);
                final Row defineRow = source.getSheetAt(0).getRow(0);
                final Row templateRow = source.getSheetAt(0).getRow(2);
                XSSFWorkbook wb = JdbcSupportDAO.getJdbcTemplate().query(
                        (String) SafeUtil.executeQuietly("sql", new Object[] {"sql", sql}),
                        new ResultSetExtractor<XSSFWorkbook>() {

                            @Override
                            public XSSFWorkbook extractData(ResultSet rs)
                                    throws SQLException, DataAccessException {
                                // Writing starts at row 2, so the first record overwrites the
                                // style row while rows 0 and 1 stay as headers.
                                int rowNum = 2;

                                XSSFSheet sheet = source.getSheetAt(0);
                                while (rs.next()) {
                                    createRow(sheet, rs, defineRow, templateRow, rowNum);
                                    rowNum++;
                                }
                                return source;
                            }
                        });
                excelExportService.writeResponse(response, excelName, wb, new ArrayList<String>());
            } catch (Exception e) {
                // Errors are answered as an HTML script alert, so the message has to be escaped
                // for a single-quoted string inside the script.
                response.setContentType("text/html;charset=UTF-8");
                logger.error("export", e);
                try {
                    // escape the message for the script string literal
                    String message = String.valueOf(e.getMessage()).replace("\\", "\\\\").replace("'", "\\'")
                            .replace("<", "\\x3c").replace(">", "\\x3e").replace("\r", "\\r").replace("\n", "\\n");
                    response.getWriter().println("<script>alert('导出失败.失败原因：" + message + "');window.close();</script>");
                    response.flushBuffer();
                } catch (IOException e1) {
                    logger.error("export", e1);
                }
            } finally {
                try {
                    // Closes the byte stream in every case, whether the export succeeded or not.
                    is.close();
                } catch (IOException e) {
                    logger.warn("", e);
                }
            }
        } else {
            // Titles pair with titleField by position, so both lists must keep the same order and
            // length.
            List<String> titleList = new ArrayList<String>();
            titleList.add("基础值");
            titleList.add("字段名称");
            titleList.add("字段值");
            titleList.add("运算逻辑");
            titleList.add("行类型");
            titleList.add("报表名称");
            titleList.add("指标");

            List<String> titleField = new ArrayList<String>();

            titleField.add("BASE_VALUE_NAME");
            titleField.add("FIELD_ID");
            titleField.add("FIELD_VALUE");
            titleField.add("CALC_OPERATER");
            titleField.add("DATA_TYPE");
            titleField.add("REPORT_NAME");
            titleField.add("INDEX_NAME");
            excelExportService.export(sql, response, excelName, titleList, titleField);
        }
    }

    /**
     * For each column c of defineRow whose text is not blank, that text names the result-set
     * column written into cell c of row rowNum. A missing cell is created with the template cell's
     * style, while existing cells keep theirs.
     */
    private void createRow(Sheet sheet, ResultSet rs, Row defineRow, Row templateRow, int rowNum) throws SQLException {
        Row row = sheet.getRow(rowNum);
        if (row == null) {
            row = sheet.createRow(rowNum);
        }

        for (int c = 0; c <= defineRow.getLastCellNum(); c++) {
            Cell defineCell = defineRow.getCell(c);

            String columnId = Poi4ExcelUtil.getCellValue(defineCell);
            if (!StringUtil.isBlank(columnId)) {
                Cell cell = row.getCell(c);
                Cell templateCell = templateRow.getCell(c);
                if (cell == null) {
                    cell = row.createCell(c);
                    if (templateCell != null) {
                        cell.setCellStyle(templateCell.getCellStyle());
                    }
                }
                Object value = rs.getObject(columnId);
                // A null value leaves the cell as it was, so any template content there stays.
                if (null != value) {
                    // Every value is written as text, numbers included, through String.valueOf.
                    cell.setCellType(CellType.STRING);
                    cell.setCellValue(String.valueOf(value));
                }
            }
        }
    }

    /**
     * Lists the distinct start and end date pairs of one index, newest end date first; each pair
     * is one version.
     */
    public List<Map<String, Object>> getCaliberList(String reportId, String legalPerson, String rowId, String colId) {
        String sql = "select START_DATE,END_DATE from beehive_bv_info t where t.REPORT_ID=? " +
                "and t.INDEX_ROW_ID=? and t.INDEX_COL_ID=? and LEGAL_PERSON_CODE=? group by START_DATE,END_DATE order by END_DATE desc ";

        return JdbcSupportDAO.getJdbcTemplate().queryForList(sql, new Object[] {reportId, rowId, colId, legalPerson});
    }

    public List<BeehiveBvInfo> getLegalPersonBvInfo(Map<String, String> conditionMap) {
        return beehiveBvInfoMapper.getBaseInfoByReportId(conditionMap);
    }

    /**
     * Opens a new version of one index starting at startDate. The current info rows and their
     * filters are copied with fresh ids, and the old info rows get the end date from
     * DateUtil.getOffsetDay(1, startDate). With no info rows it returns false and writes nothing.
     */
    @Transactional
    public boolean copyCaliber(String reportId, String rowId, String colId, String legalPerson, String startDate) {
        List<BeehiveBvInfo> beehiveBvInfos = beehiveBvInfoMapper.getBVInfoByIndex(reportId, rowId, colId, legalPerson);
        String endDate = DateUtil.getOffsetDay(1, startDate);
        if (beehiveBvInfos.size() == 0) {
            return false;
        }

        // The filters are matched to the copied infos below through newInfoIdByOldId; a filter
        // whose info is not in beehiveBvInfos gets a null bvInfoId.
        List<BeehiveBvFilter> beehiveBvFilters = beehiveBvFilterMapper.getBVFilterByIndex(reportId, rowId, colId, legalPerson);
        List<BeehiveBvInfo> beehiveBvInfosNew = new ArrayList<BeehiveBvInfo>();
        List<BeehiveBvFilter> beehiveBvFiltersNew = new ArrayList<BeehiveBvFilter>();
        Map<String, String> newInfoIdByOldId = new HashMap<String, String>();
        for (BeehiveBvInfo beehiveBvInfo : beehiveBvInfos) {
            BeehiveBvInfo info = new BeehiveBvInfo();
            String infoId = StringUtil.getUUID();
            // Copying happens before setEndDate on the old object, so the new row keeps the old
            // row's original end date.
            BeanUtil.copyProperties(beehiveBvInfo, info);
            info.setBvInfoId(infoId);
            info.setStartDate(startDate);
            beehiveBvInfo.setEndDate(endDate);
            info.setLegalPersonCode(legalPerson);
            newInfoIdByOldId.put(beehiveBvInfo.getBvInfoId(), infoId);
            beehiveBvInfosNew.add(info);
        }
        for (BeehiveBvFilter beehiveBvFilter : beehiveBvFilters) {
            BeehiveBvFilter filter = new BeehiveBvFilter();
            String filterId = StringUtil.getUUID();
            BeanUtil.copyProperties(beehiveBvFilter, filter);
            filter.setBvInfoId(newInfoIdByOldId.get(beehiveBvFilter.getBvInfoId()));
            filter.setBvFilterId(filterId);
            beehiveBvFiltersNew.add(filter);
        }

        // All three batches run inside this method's transaction, so a failing batch undoes the
        // other two.
        batchInsertBvFilter(beehiveBvFiltersNew);
        batchInsertBvInfo(beehiveBvInfosNew);
        batchUpdateBvInfo(beehiveBvInfos);

        return true;
    }

    /**
     * Fills a probe with the index keys, the legal person and the end date from
     * DateUtil.getOffsetDay(1, startDate). The same probe is passed to three mapper calls, and
     * filters are deleted before infos.
     */
    public boolean deleteCaliber(String reportId, String rowId, String colId, String legalPerson, String startDate) {
        List<BeehiveBvInfo> beehiveBvInfos = beehiveBvInfoMapper.getBVInfoByIndex(reportId, rowId, colId, legalPerson);
        String endDate = DateUtil.getOffsetDay(1, startDate);

        BeehiveBvInfo info = new BeehiveBvInfo();
        info.setReportId(reportId);
        info.setIndexRowId(rowId);
        info.setIndexColId(colId);
        info.setLegalPersonCode(legalPerson);
        info.setEndDate(endDate);
        beehiveBvInfoMapper.deleteBVFilterByIndex(info);
        beehiveBvInfoMapper.deleteBVInfoByIndex(info);
        beehiveBvInfoMapper.updateEndDateByIndex(info);

        return true;
    }

    /**
     * @desc 得到数据表&数据表字段中英文对应关系
     * @param toCn	true 返回英文到中文的对应关系   false 返回中文到英文的对应关系
     * @return
     */
    public Map<String, String> getTableColumn(String type, String key, boolean toCn) {

        String sql = null;
        List<Map<String, Object>> result;
        if ("table".equalsIgnoreCase(type)) {
            sql = "select TABLE_NAME as NAME ,TABLE_CHINESIZE_NAME as CNNAME  from owl_data_table t where " +
                    "exists(select 1 from owl_table_column c where " +
                    "t.TABLE_NAME = c.TABLE_NAME and c.VALUE_TYPE in ('NUMBER','decimal'))  ";
            result = JdbcSupportDAO.getJdbcTemplate()
                    .queryForList(sql);
        } else {
            sql = "select TABLE_COLUMN_ID as NAME ,TABLE_COLUMN_NAME as CNNAME,VALUE_TYPE as COLUMN_TYPE ,ITEM_TYPE_ARGUMENTS as DICT_TYPE "
                    +
                    " from owl_table_column c join  owl_data_table t on t.TABLE_NAME=c.TABLE_NAME  where " +
                    " (t.TABLE_CHINESIZE_NAME = ? or t.TABLE_NAME = ?)";
            result = JdbcSupportDAO.getJdbcTemplate()
                    .queryForList(sql, new Object[] {key, key});
        }
        Map<String, String> mapping = new HashMap<String, String>();
        for (Map<String, Object> row : result) {
            if (toCn) {
                mapping.put((String) row.get("NAME"), (String) row.get("CNNAME"));
                // The identity entry is added only for a non-blank name, so a blank one is never
                // made a key of its own.
                if (null != row.get("CNNAME") && StringUtils.isNotBlank((String) row.get("CNNAME"))) {
                    mapping.put((String) row.get("CNNAME"), (String) row.get("CNNAME"));
                }
            } else {
                mapping.put((String) row.get("CNNAME"), (String) row.get("NAME"));
                if (null != row.get("NAME") && StringUtils.isNotBlank((String) row.get("NAME"))) {
                    mapping.put((String) row.get("NAME"), (String) row.get("NAME"));
                }
            }
        }
        return mapping;
    }
}
