/*
 * Serves the page and AJAX endpoints for configuring base values on report cells (indexes). Each
 * base value names a source table, a source field and a calc operator, and may carry filter
 * conditions. getBaseValue builds a tree of index, base value and filter nodes, showing display
 * names from reportBVDesignService.getTableColumn. updateBaseInfoFilter maps those names back to
 * codes before saving. Node ids use "reportId#rowId#colId" for indexes, and other3 holds "I", "C"
 * or "F"; the delete and update endpoints branch on that marker. Calibers are date ranges per
 * index and legal person, running from 2000-01-01 to the open end 2099-12-31.
 */
package jes.ioc.web.c.queen;

import httl.util.CollectionUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import jes.beehive.entity.BeehiveBvFilter;
import jes.beehive.entity.BeehiveBvInfo;
import jes.beehive.entity.design.Col;
import jes.beehive.entity.design.Report;
import jes.beehive.entity.design.Row;
import jes.beehive.model.report.ReportDefine;
import jes.beehive.model.report.cell.Cell;
import jes.beehive.tools.ComboxResult;
import jes.beehive.tools.FrequenceModel;
import jes.ioc.dao.beehive.BeehiveBvFilterMapper;
import jes.ioc.dao.beehive.BeehiveBvInfoMapper;
import jes.ioc.s.beehive.ReportService;
import jes.ioc.s.queen.ReportBVDesignService;
import jes.pub.entity.SsAdmin;
import jes.pub.model.EasyResult4FormSubmit;
import jes.pub.model.ResultMsg;
import jes.pub.model.TreeModel;
import jes.pub.model.TreeNodeModel;
import jes.pub.runtime.Login;
import jes.pub.runtime.LoginManager;
import jes.subsystem.dao.SsAdminMapper;
import jes.subsystem.s.AsynRunner;
import jes.subsystem.s.DictionaryService;
import jes.subsystem.s.InstTreeService;
import jes.subsystem.s.JdbcSupportDAO;
import jes.subsystem.s.JesScriptService;
import jes.tools.EasyMap;
import jes.utils.DateUtil;
import jes.utils.Poi4ExcelUtil;
import jes.utils.StringUtil;
import jes.utils.TextTemplateUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.ibatis.session.RowBounds;
import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

/**
 * <p>Description: 基础信息配置</p>
 */
@Controller
public class ReportBVDesignController {
    /**
     * Handlers that catch exceptions log them here and return a failure result, or null in
     * getBaseValue, instead of rethrowing.
     */
    private static final Logger logger = Logger
            .getLogger(ReportBVDesignController.class);

    /**
     * 基础值目录 mapper
     */
    @Autowired
    private BeehiveBvInfoMapper beehiveBvInfoMapper;

    /**
     * 基础值数据源设置 mapper
     */
    @Autowired
    private BeehiveBvFilterMapper beehiveBvFilterMapper;
    /**
     * 报表service
     */
    @Autowired
    private ReportService reportService;
    /**
     * jesScriptService
     */
    @Autowired
    private JesScriptService jesScriptService;
    /**
     * 数据字典服务类
     */
    @Autowired
    private DictionaryService dictionaryService;

    /**
     * 报表service
     */
    @Autowired
    private ReportBVDesignService reportBVDesignService;

    /**
     * Supplies the legal-person institutions the current user may access; reportDesignBVList turns
     * them into combo entries.
     */
    @Autowired
    private InstTreeService instTreeService;

    /**
     * 子业务表 mapper
     */
    @Autowired
    private SsAdminMapper ssAdminMapper;

    /**
     * Runs the Excel import on another thread, so importReportBVDesign can return before the
     * import ends.
     */
    @Autowired
    private AsynRunner asynRunner;

    /**
     * 跳转到基础信息配置页面
     * 
     * @param model
     *            页面model
     * @param ssId
     *            业务线编码
     * @return 配置页面
     */
    @RequestMapping(value = "reportDesignBVList.do", params = "f=*.R0101.query")
    public String reportDesignBVList(ModelMap model,
            @RequestParam(value = "ssId") String ssId) {
        // One map feeds both templates: it is merged into the log window script, and then that
        // script is itself stored in it as onlineLogWindow.
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("ssId", ssId);
        // The frequency list is passed as a JSON string so the script template can embed it as is.
        m.put("freqList", StringUtil.jsonFromObject(FrequenceModel.getFreqs(ssId)));

        List<Map<String, String>> legalPersons = ComboxResult
                .legalPerson(instTreeService.getAuthorityLpInstByUserId());
        // Only the current user's admin records are read; the one whose ssId matches decides
        // whether the user is a business admin here.
        List<SsAdmin> subSys = ssAdminMapper.getSsAdminByUserId(LoginManager.getUserId());
        for(SsAdmin ssAdmin:subSys){
            // Records for other lines are skipped, and the loop stops at the first matching record
            // whatever its busAdmin value.
            if(!ssId.equals(ssAdmin.getSsId())){
                continue;
            }
            // A business admin of this line gets an "ALL" entry at the front, so it becomes the
            // default value chosen below.
            if("Y".equals(ssAdmin.getBusAdmin())){
                legalPersons.add(0,new EasyMap().putValue("legalPersonCode", "ALL").putValue("InstIdAndName", "[ALL]基础"));
            }
            break;
        }
        m.put("legalPersons", legalPersons);
        // The first entry becomes the default legal person; with an empty list no default is put
        // and the template gets no legalPersonValue.
        if(legalPersons.size()>0){
            m.put("legalPersonValue",legalPersons.get(0).get("legalPersonCode"));
        }
        m.put("onlineLogWindow", TextTemplateUtil.mergingByClassPath("/vm/pub/onlineLogWindow.js", m));
        // The rendered script goes under "content", and the "nojspDownload" view returns it.
        model.put("content", TextTemplateUtil.mergingByClassPath(
                "/vm/queen/baseValueInfo.js", m));
        return "nojspDownload";
    }
    /**
     * 查询所有的报表，在基础信息配置页面报表combox中使用
     * 
     * @param ssId
     *            业务线主键
     * @return
     */
    @RequestMapping(value = "getReportList.ajax", params = "f=*.R0101.query")
    @ResponseBody
    public List<Report> getReportList(@RequestParam(value = "ssId") String ssId) {
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("ssId", ssId);
        // Today's date is sent with ssId as dataDate when asking the service for all reports.
        paramMap.put("dataDate", DateUtil.getToday());
        return reportService.getAllReports(paramMap);
    }

    /**
     * 查询基础值信息
     * 
     * @param ssId
     *            业务线
     * @param reportId
     *            报表id
     * @param singleIndexFlag
     *            单个指标标志
     * @param conditionMap
     *            其他查询条件
     * @return TreeModel
     */
    @RequestMapping(value = "getBaseValueDesignTree.ajax", params = "f=*.R0101.query")
    @ResponseBody
    public TreeModel getBaseValue(
            @RequestParam(value = "ssId") String ssId,
            @RequestParam("reportId") String reportId,
            @RequestParam(value = "singleIndexFlag", required = false) String singleIndexFlag,
            @RequestParam Map<String, String> conditionMap) {
        // An empty tree is returned when the legal person is missing; null is returned only when
        // an exception occurs.
        TreeModel treeModel = new TreeModel();
        try {
            // reportId is added to the request map because the same map is the filter for both
            // getLegalPersonBvInfo and getBeehiveBvFilters.
            conditionMap.put("reportId", reportId);

            String legalPerson = conditionMap.get("legalPerson");
            if(StringUtil.isEmpty(legalPerson)){
                logger.error("法人代码为空！");
                return treeModel;
            }

            String caliber = conditionMap.get("caliber");
            String startDate;
            String endDate;
            // A caliber such as "2015-01-01~2099-12-31" gives start 2015-01-01 and end 2099-12-31.
            // An empty value, or one without "~", falls back to the whole range 2000-01-01 to
            // 2099-12-31.
            if(StringUtil.isNotEmpty(caliber) && caliber.split("~").length > 1){
                String[] caliberDates = caliber.split("~");
                startDate = caliberDates[0];
                endDate = caliberDates[1];
            }else{
                startDate = "2000-01-01";
                endDate = "2099-12-31";
            }
            conditionMap.put("startDate", startDate);
            conditionMap.put("endDate", endDate);
            // 获取表名Mapper
            Map<String, String> tableNameMapper = reportBVDesignService
                    .getTableColumn("table", "", true);
            // Column name maps per table, filled only when a table is first needed and reused for
            // the filter nodes further down.
            Map<String, Map<String, String>> columnsNameMapper = new HashMap<String, Map<String, String>>();
            List<BeehiveBvInfo> infoList = reportBVDesignService.getLegalPersonBvInfo(conditionMap);
            // Unless in single-index mode, every visible cell of the report version at endDate is
            // added first as a root node. Base value nodes can then attach to it by id.
            if (!"Y".equals(singleIndexFlag)) {// 获取报表信息
                jes.beehive.model.report.Report report = reportService.getReport(reportId, endDate);
                Set<String> usingIndex = new HashSet<String>();
                ReportDefine reportDefine = report.getReportDefine();
                Collection<Row> rows = reportDefine.getRowValues();
                Collection<Col> cols = reportDefine.getColValues();
                for (Row row : rows) {
                    for (Col col : cols) {
                        Cell cell = reportDefine.getCell(row.getRowId(),
                                col.getColId());
                        // Cells absent from the definition (null) or not in the report produce no
                        // index node.
                        if (cell != null && cell.isInReport()) {// 没有合并且可见
                            TreeNodeModel indexNode = new TreeNodeModel();
                            // For report R01, row 3 and column 2 the id is "R01#3#2". Base values
                            // build the same key below, and updateBaseInfoFilter, getCaliberList
                            // and the caliber endpoints split it on "#".
                            String indexId = report.getReportId() + "#"
                                    + row.getRowId() + "#" + col.getColId();
                            indexNode.setId(indexId);
                            indexNode.setIconCls("indexes-icon");
                            indexNode.setOther3("I");
                            indexNode.setText("【" + row.getRowId() + "】"+row.getRowName()
                                    + "——【" + col.getColId() + "】"+col.getColName());
                            treeModel.addNode(indexNode, null);
                        }
                    }// for col
                }// for row
            }
            Map<String, String> tableNameByBvInfoId = new HashMap<String, String>();
            for (BeehiveBvInfo info : infoList) {
                TreeNodeModel node = new TreeNodeModel();
                node.setText(info.getBaseValueName());
                String indexId;
                // In single-index mode the parent id is null, so each base value becomes a root
                // node.
                if (!"Y".equals(singleIndexFlag)) {
                    indexId = info.getReportId() + "#" + info.getIndexRowId()
                            + "#" + info.getIndexColId();
                } else {
                    indexId = null;
                }
                node.setId(info.getBvInfoId());
                node.setIconCls("caculator-icon");
                // Falls back to the raw table code when the table has no display name.
                String tableName = tableNameMapper.get(info.getSourceTable());
                node.setOther1(StringUtil.isEmpty(tableName) ? info.getSourceTable() : tableName);
                // When no map is found, the column map is requested using the displayed table from
                // other1 and stored under that same displayed name. The filter loop reads it by
                // that key.
                Map<String, String> columnMapper = columnsNameMapper.get(info.getSourceTable());
                if (columnMapper == null) {
                    columnMapper = reportBVDesignService.getTableColumn("column", node.getOther1(), true);
                    columnsNameMapper.put(node.getOther1(), columnMapper);
                }
                // The field code is shown as is when the column has no display name.
                String columnName = columnMapper.get(info.getSourceField());
                node.setOther2(StringUtil.isEmpty(columnName) ? info.getSourceField() : columnName);
                node.setOther3("C");
                node.setOther5(info.getCalcOperater());
                // Records the displayed table for each base value in the tree. Filters use it to
                // find the column map and to tell whether their base value was loaded.
                tableNameByBvInfoId.put(info.getBvInfoId(), node.getOther1());
                treeModel.addNode(node, indexId);
            }
            List<BeehiveBvFilter> filters = beehiveBvFilterMapper.getBeehiveBvFilters(conditionMap);
            for (BeehiveBvFilter filter : filters) {
                // Filters whose base value is not in this tree get no node; they would have no
                // parent to attach to.
                if (!tableNameByBvInfoId.containsKey(filter.getBvInfoId())) {
                    continue;
                }
                TreeNodeModel childNode = new TreeNodeModel();
                childNode.setText("(条件)");
                childNode.setId(filter.getBvFilterId());
                childNode.setIconCls("filter-icon");
                String tableName = tableNameByBvInfoId.get(filter.getBvInfoId());
                Map<String, String> columnMapper = columnsNameMapper.get(tableName);
                // The raw field code is shown when there is no column map for the table or no name
                // for the field.
                if(columnMapper == null || StringUtil.isEmpty(columnMapper.get(filter.getFieldId()))){
                    childNode.setOther1(filter.getFieldId());
                }else{
                    childNode.setOther1(columnMapper.get(filter.getFieldId()));
                }
                childNode.setOther2(filter.getFieldValue());
                childNode.setOther3("F");
                // Each filter becomes a child of its base value node, keyed by bvInfoId.
                treeModel.addNode(childNode, filter.getBvInfoId());
            }
            return treeModel;
        } catch (Exception e) {
            logger.error("", e);
        }
        return null;
    }

    /**
     * 查询关联的指标并重新组合
     * 
     * @param ssId
     *            业务线
     * @param start
     *            开始记录信息
     * @param limit
     *            分页记录数
     * @param conditionMap
     *            其他查询条件
     * @return 查询结果
     */
    @RequestMapping(value = "getInvolveIndexList.ajax", params = "f=*.R0101.query")
    @ResponseBody
    public Map<String, Object> getInvolveIndexList(
            @RequestParam(value = "ssId") String ssId,
            @RequestParam(value = "start") int start,
            @RequestParam(value = "limit") int limit,
            @RequestParam Map<String, String> conditionMap) {
        HashMap<String, Object> result = new HashMap<String, Object>();
        conditionMap.put("ssId", ssId);
        // RowBounds pages the list from offset start for limit rows. The count query takes the
        // same conditions, giving the pager its total.
        List<Map<String, Object>> baseValueInfoList = beehiveBvInfoMapper
                .getInvolveIndexList(new RowBounds(start, limit), conditionMap);
        int count = beehiveBvInfoMapper.getInvolveIndexListCount(conditionMap);
        result.put("count", count);
        result.put("datas", baseValueInfoList);
        return result;
    }

    /**
     * 导出报表关联基础值数据设计报表
     * @param response httpresponse
     * @param ssId 业务线编码
     * @param reportId 报表编码
     * @param legalPerson 法人代码
     * @param caliber 口径
     */
    @RequestMapping(value = "exportBvDesignToExcel.do", params = "f=*.R0101.export")
    public void exportBvDesignToExcel(HttpServletResponse response,
            @RequestParam(value = "ssId") String ssId,
            @RequestParam("reportId") String reportId,
            @RequestParam("legalPerson") String legalPerson,
            @RequestParam("caliber") String caliber) {
        // Only the end date of "start~end" is used. It picks the caliber whose rows and columns
        // are exported; without one (全部) it is the open caliber's, 2099-12-31.
        String[] dates = caliber.split("~");
        String endDate = dates.length > 1 ? dates[1] : "2099-12-31";
     // 获取导出sql
        String sql = jesScriptService
                .getScriptContent("EXPORT_BASE_VALUE_DESING_SQL",
                        ssId,
                        "BASE_VALUE_DESING");
        // The built-in query is used only when no EXPORT_BASE_VALUE_DESING_SQL script content is
        // set up for this line. It holds the placeholders ${reportId}, ${legalPerson} and
        // ${endDate}.
        if (StringUtil.isBlank(sql)) {
            // The union has three parts: one row per visible cell of the caliber ending at endDate
            // (INDEX_ORDER 0), base values (VALUE_ORDER 1) and their filters (VALUE_ORDER 2). Base
            // values and filters are limited to records ending 2099-12-31. The sort is by real row
            // and column number, then index before base values, then base value name, then base
            // value before filters, then filter order. Each index row is therefore followed by its
            // base values and their conditions.
            sql = "select \n"
                    + "         case when t.INDEX_ORDER=0 then CONCAT('【',CONCAT(t.REPORT_ID,CONCAT('】',r.REPORT_NAME))) when t.VALUE_ORDER >=1 then t.BASE_VALUE_NAME else null end as BASE_VALUE_NAME,\n"
                    + "        case when t.INDEX_ORDER=0 then CONCAT('【',CONCAT(t.INDEX_ROW_ID,CONCAT('】',CONCAT(rw.ROW_NAME,CONCAT('—【',CONCAT(t.INDEX_COL_ID,CONCAT('】',cn.COL_NAME))))))) when t.VALUE_ORDER >=1 then t.FIELD_ID   else null end as FIELD_ID,\n"
                    + "        \n"
                    + "        \n"
                    + "        \n"
                    + "        case when t.VALUE_ORDER >=1 then t.FIELD_VALUE else null end as FIELD_VALUE,\n"
                    + "        \n"
                    + " t.CALC_OPERATER ,\n"
                    + " case when t.INDEX_ORDER = 0 then '指标行' when t.VALUE_ORDER=2 then '条件行' else '基础值行' end as DATA_TYPE    ,\n"
                    + "  CONCAT('【',CONCAT(t.REPORT_ID,CONCAT('】',r.REPORT_NAME))) as REPORT_NAME,\n"
                    + "  CONCAT('【',CONCAT(t.INDEX_ROW_ID,CONCAT('】',CONCAT(rw.ROW_NAME,CONCAT('—【',CONCAT(t.INDEX_COL_ID,CONCAT('】',cn.COL_NAME)))))))  as INDEX_NAME    \n"
                    + "  from (\n"
                    + "select  r.REPORT_ID,rw.ROW_ID as INDEX_ROW_ID,cn.COL_ID as INDEX_COL_ID,null as BASE_VALUE_NAME,null as FIELD_ID,null as FIELD_VALUE,null as FILTER_ORDER,null as CALC_OPERATER ,0 as INDEX_ORDER,0 as VALUE_ORDER from  beehive_report  r JOIN beehive_caliber c ON c.REPORT_ID=r.REPORT_ID AND c.END_DATE='${endDate}'  JOIN beehive_row rw ON c.CALIBER_ID=rw.CALIBER_ID JOIN beehive_column cn ON cn.CALIBER_ID=c.CALIBER_ID left join beehive_cell ce on ce.CALIBER_ID=c.CALIBER_ID and ce.ROW_ID=rw.ROW_ID and ce.COL_ID=cn.COL_ID   where r.REPORT_ID='${reportId}' and (ce.IN_REPORT='Y' or ce.IN_REPORT is null) \n"
                    + "\n"
                    + " union all\n"
                    + "select i.REPORT_ID,i.INDEX_ROW_ID,i.INDEX_COL_ID,i.BASE_VALUE_NAME,(case when odt.TABLE_CHINESIZE_NAME is null or odt.TABLE_CHINESIZE_NAME='' then i.SOURCE_TABLE else odt.TABLE_CHINESIZE_NAME end) as FIELD_ID,(case when otc.TABLE_COLUMN_NAME is null or otc.TABLE_COLUMN_NAME='' then i.SOURCE_FIELD else otc.TABLE_COLUMN_NAME end) as FIELD_VALUE,null as FILTER_ORDER,CALC_OPERATER ,1 as INDEX_ORDER,1 as VALUE_ORDER from beehive_bv_info i left join owl_data_table odt on odt.TABLE_NAME=i.SOURCE_TABLE  left join owl_table_column otc on otc.TABLE_NAME=i.SOURCE_TABLE and otc.TABLE_COLUMN_ID=i.SOURCE_FIELD where i.REPORT_ID = '${reportId}' and i.LEGAL_PERSON_CODE = '${legalPerson}' and i.END_DATE='2099-12-31'\n"
                    + "union all\n"
                    + "select f.REPORT_ID,f.INDEX_ROW_ID,f.INDEX_COL_ID,f.BASE_VALUE_NAME,(case when otc.TABLE_COLUMN_NAME is null or otc.TABLE_COLUMN_NAME='' then f.FIELD_ID else otc.TABLE_COLUMN_NAME end) as FIELD_ID,f.FIELD_VALUE,f.FILTER_ORDER,null as CALC_OPERATER,1 as INDEX_ORDER ,2 as VALUE_ORDER from beehive_bv_filter f join beehive_bv_info i on f.BV_INFO_ID=i.BV_INFO_ID left join owl_table_column otc on otc.TABLE_NAME=i.SOURCE_TABLE and otc.TABLE_COLUMN_ID=f.FIELD_ID where  i.REPORT_ID = '${reportId}' and i.LEGAL_PERSON_CODE = '${legalPerson}' and i.END_DATE='2099-12-31'\n"
                    + ") t left join beehive_report r on r.REPORT_ID=t.REPORT_ID left join beehive_caliber c on c.REPORT_ID=r.REPORT_ID and c.END_DATE='${endDate}' left join beehive_row rw on c.CALIBER_ID=rw.CALIBER_ID and rw.ROW_ID=t.INDEX_ROW_ID left join beehive_column cn on cn.CALIBER_ID=c.CALIBER_ID and cn.COL_ID=t.INDEX_COL_ID order by r.REPORT_ID,rw.REAL_ROW_NUM,cn.REAL_COL_NUM,t.INDEX_ORDER,t.BASE_VALUE_NAME,t.VALUE_ORDER,t.FILTER_ORDER\n";
        }
        // Placeholders are replaced as plain text, so each value first goes through
        // escapeSqlLiteral; for example O'Neil becomes O''Neil inside the quotes.
        sql = StringUtil.makeTruthString(sql, new EasyMap()
                .putValue("reportId", escapeSqlLiteral(reportId))
                .putValue("legalPerson", escapeSqlLiteral(legalPerson))
                .putValue("endDate", escapeSqlLiteral(endDate)));
        try {
            // The second argument joins report and legal person with a dash, for example
            // "R01-0001".
            reportBVDesignService.export(ssId, reportId + "-" + legalPerson,
                    sql, response);
        } catch (Exception e) {
            logger.error("", e);
        }

    }

    /**
     * 转义单引号，使值可以安全放入SQL字符串常量中
     */
    private static String escapeSqlLiteral(String value) {
        // Doubles every single quote, so "a'b" becomes "a''b"; a null value stays null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * 删除基础信息配置树的节点（根节点不允许删除）(child节点和其parent节点的使用日期关系)
     * 
     * @param id
     *            节点的key
     * @return 返回status状态的json对象
     */
    @RequestMapping(value = "deleteBaseInfoFilter.ajax", params = "f=*.R0101.delete")
    @ResponseBody
    public ResultMsg deleteBaseInfoConfig(
            @RequestParam(value = "ssId") String ssId,
            @RequestParam(value = "id") String id,
            @RequestParam(value = "infoType") String infoType) {
        // An infoType other than F or C leaves result at 0, so the caller gets the failure
        // message.
        int result = 0;
        try {
            if ("F".equalsIgnoreCase(infoType)) {// 过滤条件
                result = beehiveBvFilterMapper.deleteByPrimaryKey(id);
            } else if ("C".equalsIgnoreCase(infoType)) {// 具体的一条指标配置
                // The record is read before it is deleted because its index keys and start date
                // are needed afterwards.
                BeehiveBvInfo info = beehiveBvInfoMapper.selectByPrimaryKey(id);
                result = beehiveBvInfoMapper.deleteByPrimaryKey(id);
                //update enddate
                if(!"2000-01-01".equals(info.getStartDate())){
                    int infoCount = beehiveBvInfoMapper.getBVInfoCountByIndex(info);
                    if(infoCount == 0){
                        info.setEndDate(DateUtil.getOffsetDay(1, info.getStartDate()));
                        beehiveBvInfoMapper.updateEndDateByIndex(info);
                    }
                }
                // The base value's filters are removed only when the base value row itself was
                // deleted.
                if(result > 0){
                    beehiveBvInfoMapper.deleteFilterByBaseInfo(id);
                }
            }
        } catch (Exception e) {
            logger.error("", e);
        }
        // Success depends only on the main delete count, not on the end-date or filter steps.
        if (result > 0) {
            return new ResultMsg(true, "删除成功！");
        } else {
            return new ResultMsg(false, "删除失败！");
        }
    }

    /**
     * 编辑基础类信息配置
     * 
     * @param treeNodeModel
     *            树节点
     * @param newFlag
     *            是否新建标识
     * @param legalPerson
     *            法人代码
     * @return 返回操作结果
     */
    @RequestMapping(value = "updateBaseInfoFilter.ajax", params = "f=*.R0101.update")
    @ResponseBody
    public EasyResult4FormSubmit updateBaseInfoFilter(TreeNodeModel treeNodeModel,
            @RequestParam(value = "newFlag") String newFlag,
            @RequestParam(value = "legalPerson") String legalPerson) {
        // For a new base value the id is the index node id ("R01#3#2"), and for a new filter it is
        // the parent base value id. For edits it is the record's own id.
        String[] idParts = treeNodeModel.getId().split("#");
        int result = 0;// 操作返回结果
        // A fresh UUID is used for inserts; edits replace it with the node id. The id is returned
        // on success so the client can key the saved node.
        String recordId = StringUtil.getUUID();// 主键id
        try{
            String type = treeNodeModel.getOther3();
            boolean isNew = "Y".equalsIgnoreCase(newFlag);
            if("C".equalsIgnoreCase(type)){//插入baseValueInfo信息
                // The false flag gives a map read by display name, turning the names shown in the
                // tree back into table codes.
                Map<String, String> convertMapper = reportBVDesignService.getTableColumn("table", "", false);
                BeehiveBvInfo beehiveBvInfo = new BeehiveBvInfo();
                beehiveBvInfo.setCalcOperater(treeNodeModel.getOther5());
                String tableName = convertMapper.get(treeNodeModel.getOther1());
                beehiveBvInfo.setSourceTable(StringUtil.isEmpty(tableName) ? treeNodeModel.getOther1() : tableName);
                // The column map is looked up with the table code just resolved, not with the
                // displayed name.
                convertMapper = reportBVDesignService.getTableColumn("column", beehiveBvInfo.getSourceTable(), false);
                String columnName = convertMapper.get(treeNodeModel.getOther2());
                beehiveBvInfo.setSourceField(StringUtil.isEmpty(columnName) ? treeNodeModel.getOther2() : columnName);
                beehiveBvInfo.setBaseValueName(treeNodeModel.getText());
                // Insert happens only when the id has three parts. Otherwise, even with newFlag Y,
                // the whole id is used as the key for an update.
                if (isNew && idParts.length >= 3) {//新增
                    List<BeehiveBvInfo> beehiveBvInfos = beehiveBvInfoMapper
                            .getBVInfoByIndex(idParts[0], idParts[1], idParts[2], legalPerson);
                    String startDate, endDate;
                    // A new base value takes the dates of the first existing record for this index
                    // and legal person, so it joins that caliber. With none it gets the full range
                    // 2000-01-01 to 2099-12-31.
                    if (beehiveBvInfos.size() > 0) {
                        startDate = beehiveBvInfos.get(0).getStartDate();
                        endDate = beehiveBvInfos.get(0).getEndDate();
                    } else {
                        startDate = "2000-01-01";
                        endDate = "2099-12-31";
                    }
                    beehiveBvInfo.setReportId(idParts[0]);
                    beehiveBvInfo.setIndexRowId(idParts[1]);
                    beehiveBvInfo.setIndexColId(idParts[2]);
                    beehiveBvInfo.setBvInfoId(recordId);
                    beehiveBvInfo.setLegalPersonCode(legalPerson);
                    beehiveBvInfo.setStartDate(startDate);
                    beehiveBvInfo.setEndDate(endDate);
                    result = beehiveBvInfoMapper.insert(beehiveBvInfo);
                }else{//编辑
                    recordId = treeNodeModel.getId();
                    beehiveBvInfo.setBvInfoId(treeNodeModel.getId());
                    result = beehiveBvInfoMapper.updateByPrimaryKeySelective(beehiveBvInfo);
                }
            }else if("F".equalsIgnoreCase(type) && idParts.length >= 1){
                BeehiveBvFilter beehiveBvFilter = new BeehiveBvFilter();
                beehiveBvFilter.setFieldValue(treeNodeModel.getOther2());
                String order = treeNodeModel.getOther5();
                // The order is set only for numeric text; "12" becomes (short) 12, and anything
                // else leaves the order unset.
                if(StringUtil.isNumeric(order)){
                    beehiveBvFilter.setFilterOrder((short)Integer.parseInt(order));
                }
                if(isNew) {
                    // idParts[0] is the parent base value id. If no such record exists nothing is
                    // inserted and result stays 0.
                    BeehiveBvInfo beehiveBvInfo = beehiveBvInfoMapper.selectByPrimaryKey(idParts[0]);
                    if (beehiveBvInfo != null) {
                        Map<String, String> columnMapper = reportBVDesignService.getTableColumn("column", beehiveBvInfo.getSourceTable(), false);
                        String columnName = columnMapper.get(treeNodeModel.getOther1());
                        beehiveBvFilter.setFieldId(StringUtil.isEmpty(columnName) ? treeNodeModel.getOther1() : columnName);
                        beehiveBvFilter.setReportId(beehiveBvInfo.getReportId());
                        beehiveBvFilter.setIndexRowId(beehiveBvInfo.getIndexRowId());
                        beehiveBvFilter.setIndexColId(beehiveBvInfo.getIndexColId());
                        beehiveBvFilter.setBaseValueName(beehiveBvInfo.getBaseValueName());
                        beehiveBvFilter.setBvFilterId(recordId);
                        beehiveBvFilter.setBvInfoId(beehiveBvInfo.getBvInfoId());
                        result = beehiveBvFilterMapper.insert(beehiveBvFilter);
                    }
                }else{
                    // Edits set only value, order and id; fieldId is not set, so the field a
                    // filter tests is not changed here.
                    recordId = treeNodeModel.getId();
                    beehiveBvFilter.setBvFilterId(treeNodeModel.getId());
                    result = beehiveBvFilterMapper.updateByPrimaryKeySelective(beehiveBvFilter);
                }
            }
        }catch(Exception e){
            logger.error("", e);
        }
        // On success the client receives the record id, not a message.
        if (result > 0) {
            return new EasyResult4FormSubmit(true, recordId);
        } else {
            return new EasyResult4FormSubmit(false, "保存失败！");
        }

    }

    /**
     * 获取combox值信息
     * 
     * @param type
     *            类型
     * @param key
     *            查询条件
     * @return 结果列表
     */
    @RequestMapping(value = "getComboxOption.ajax", params = "f=*.R0101.query")
    @ResponseBody
    public List<Map<String, String>> getComboxOption(
            @RequestParam(value = "type") String type,
            @RequestParam(value = "key") String key) {
        String sql = null;
        Object[] args = new Object[0];
        // Only tables with at least one NUMBER column are offered as sources.
        if ("table".equalsIgnoreCase(type)) {
            sql = "select TABLE_NAME as NAME ,(CASE WHEN TABLE_CHINESIZE_NAME is null or TABLE_CHINESIZE_NAME='' THEN TABLE_NAME  ELSE TABLE_CHINESIZE_NAME END) as CNNAME  from owl_data_table t where exists(select 1 from owl_table_column c where t.TABLE_NAME = c.TABLE_NAME and c.VALUE_TYPE = 'NUMBER'  )";
        } else if ("column".equalsIgnoreCase(type)) {
            // The key may be a table's display name or its code; both placeholders are bound to it
            // as JDBC parameters.
            sql = "select TABLE_COLUMN_ID as NAME ,(CASE WHEN TABLE_COLUMN_NAME is null or TABLE_COLUMN_NAME='' THEN TABLE_COLUMN_ID  ELSE TABLE_COLUMN_NAME END) as CNNAME,VALUE_TYPE as COLUMN_TYPE ,ITEM_TYPE_ARGUMENTS as DICT_TYPE  from owl_table_column c join  owl_data_table t on t.TABLE_NAME=c.TABLE_NAME  where  (t.TABLE_CHINESIZE_NAME = ? or t.TABLE_NAME = ?)";
            args = new Object[] { key, key };
        } else {
            // Any other type is treated as a dictionary key. Entries are renamed to name and
            // cnname to match the lowercased SQL branches.
            List<Map<String, String>> dictList = dictionaryService
                    .getDictListFromCache(key);
            List<Map<String, String>> comboxOption = new ArrayList<Map<String, String>>();
            for (Map<String, String> dic : dictList) {
                Map<String, String> data = new HashMap<String, String>();
                data.put("name", dic.get("key"));
                data.put("cnname", dic.get("value"));
                comboxOption.add(data);
            }
            return comboxOption;
        }
        List<Map<String, Object>> result = JdbcSupportDAO.getJdbcTemplate().queryForList(sql, args);
        List<Map<String, String>> options = new ArrayList<Map<String, String>>();
        for (Map<String, Object> row : result) {
            Map<String, String> option = new HashMap<String, String>();
            for (Map.Entry<String, Object> entry : row.entrySet()) {
                // Column labels are lowercased, so NAME and CNNAME arrive as name and cnname,
                // matching the dictionary branch.
                option.put(entry.getKey().toLowerCase(), (String) entry.getValue());
            }
            options.add(option);
        }
        return options;
    }

    /**
     * 导入报表基础信息配置表
     * 
     * @param file
     *            Excel文件
     * @param reportId
     *            报表id
     * @param legalPerson
     *            法人代码
     * @return 导入结果的json（成功时带线程id）
     */
    @RequestMapping(value = "importReportBVDesgin.do", params = "f=*.R0101.import")
    @ResponseBody
    public Object importReportBVDesign(
            @RequestParam(value = "filePath") final MultipartFile file,
            @RequestParam(value = "reportId") final String reportId,
            @RequestParam(value = "legalPerson") final String legalPerson) {
        // The same id is returned to the client and passed to the import, tying the response to
        // that background run.
        final String threadId = StringUtil.getUUID();
        // The login is captured on the request thread and set inside the task before the import
        // runs, so the import works as the requesting user.
        final Login login = LoginManager.getLogin();
        InputStream in = null;
        try {
            in = file.getInputStream();
            // The workbook is fully built from the stream here, before the finally block closes
            // it; the task uses only wb.
            final Workbook wb = Poi4ExcelUtil.getWorkbook(in);
            asynRunner.run(new Runnable() {
                @Override
                public void run() {
                    LoginManager.setLogin(login);
                    reportBVDesignService.importReportBVDesign(reportId,
                            legalPerson, wb, threadId);
                }
            });
            // Success means the import was handed to asynRunner, not that it finished.
            return new EasyResult4FormSubmit(true, threadId).toJson();

        } catch (Exception e) {
            logger.error("importReportBVDesign(MultipartFile)", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // void
                }
            }
        }
        // Reached only when reading the upload, parsing the workbook or scheduling the task threw.
        return new EasyResult4FormSubmit(false, "导入失败,请检查Excel中数据！")
                .toJson();
    }

    /**
     * 查询口径信息
     * 
     * @param indexId
     *            指标id
     * @param legalPerson
     *            法人代码
     * @return 查询结果
     */
    @RequestMapping(value = "getCaliberList.ajax", params = "f=*.R0101.query")
    @ResponseBody
    public List<Map<String, Object>> getCaliberList(
            @RequestParam(value = "indexId") String indexId,
            @RequestParam(value = "legalPerson") String legalPerson) {
        // An indexId of "R01#3#2" gives report R01, row 3 and column 2.
        String reportId = indexId.split("#")[0];
        String rowId = indexId.split("#")[1];
        String colId = indexId.split("#")[2];
        List<Map<String, Object>> caliberList = reportBVDesignService.getCaliberList(
                reportId, legalPerson, rowId, colId);
        // With no stored calibers a single default entry from 2000-01-01 to 2099-12-31 is
        // returned, so the client always has at least one.
        if (caliberList.size() <= 0) {
            caliberList.add(new EasyMap().putValue("START_DATE", "2000-01-01").putValue("END_DATE", "2099-12-31"));
        }
        return caliberList;
    }

    /**
     * 添加口径
     * 
     * @param startDate
     *            开始时间
     * @param legalPerson
     *            法人代码
     * @param id
     *            指标id
     * @return 结果
     */
    @RequestMapping(value = "addBVInfoCaliber.ajax", params = "f=*.R0101.add")
    @ResponseBody
    public ResultMsg addBVInfoCaliber(
            @RequestParam(value = "startDate") String startDate,
            @RequestParam(value = "legalPerson") String legalPerson,
            @RequestParam(value = "id") String id) {
        String[] idParts = id.split("#");
        // Exactly three id parts are required; any other shape returns the parameter error without
        // calling the service.
        if (idParts.length == 3) {
            try {
                boolean result = reportBVDesignService.copyCaliber(idParts[0],
                        idParts[1], idParts[2], legalPerson, startDate);
                // false from copyCaliber means nothing was copied, and it is reported as "no
                // caliber info".
                if (!result) {
                    return new ResultMsg(false, "没有口径信息！");
                }
            } catch (Exception e) {
                logger.error("", e);
                return new ResultMsg(false, "添加口径失败！");
            }
        }else{
            return new ResultMsg(false, "请求参数有误！");
        }
        return ResultMsg.getSuccessOnly();
    }

    /**
     * 删除口径
     * 
     * @param startDate
     *            开始日期
     * @param legalPerson
     *            法人代码
     * @param id
     *            节点id
     * @return 返回操作结果信息
     */
    @RequestMapping(value = "deleteBVInfoCaliber.ajax", params = "f=*.R0101.delete")
    @ResponseBody
    public ResultMsg deleteBVInfoCaliber(
            @RequestParam(value = "startDate") String startDate,
            @RequestParam(value = "legalPerson") String legalPerson,
            @RequestParam(value = "id") String id) {
        String[] idParts = id.split("#");
        // The base caliber starting 2000-01-01 is always refused, checked before the id format.
        if ("2000-01-01".equals(startDate)) {
            return new ResultMsg(false, "该口径不能删除！");
        }
        if (idParts.length == 3) {

            try {
                reportBVDesignService.deleteCaliber(idParts[0], idParts[1],
                        idParts[2], legalPerson, startDate);
            } catch (Exception e) {
                logger.error("", e);
                return new ResultMsg(false, "删除口径失败！");
            }
        }else{
            return new ResultMsg(false, "请求参数有误！");
        }
        return ResultMsg.getSuccessOnly();
    }

    /**
     * 获取过滤集合
     * 
     * @param bvInfoId
     *            基础信息id
     * @return 过滤集合信息
     */
    @RequestMapping(value = "getFilterList.ajax", params = "f=*.R0101.query")
    @ResponseBody
    public List<BeehiveBvFilter> getFilterList(
            @RequestParam(value = "bvInfoId") String bvInfoId) {
        List<BeehiveBvFilter> beehiveBvFilters = beehiveBvFilterMapper.getBVFilterByInfoId(bvInfoId);
        // The base value and its column map are read only when there are filters to relabel.
        if(CollectionUtils.isNotEmpty(beehiveBvFilters)){
            BeehiveBvInfo beehiveBvInfo = beehiveBvInfoMapper.selectByPrimaryKey(bvInfoId);
            String tableName = beehiveBvInfo.getSourceTable();
            Map<String, String> columnMapper = reportBVDesignService.getTableColumn("column", tableName, true);
            for(BeehiveBvFilter beehiveBvFilter:beehiveBvFilters){
                // A field id is replaced only when the map holds a non-blank name for it. The
                // change is made to the returned objects; this method writes nothing back through
                // the mapper.
                if(columnMapper.containsKey(beehiveBvFilter.getFieldId()) && StringUtils.isNotBlank(columnMapper.get(beehiveBvFilter.getFieldId()))){
                    beehiveBvFilter.setFieldId(columnMapper.get(beehiveBvFilter.getFieldId()));
                }
            }
        }
        return beehiveBvFilters;
    }

}
