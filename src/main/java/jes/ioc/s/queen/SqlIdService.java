/*
 * Manages stored SQL definitions (rows of beehive_sql_id) and their per-column metadata (rows of
 * beehive_sql_id_col): it pages through them, creates them with generated sequential ids, updates,
 * deletes, test-runs and previews them, and moves them in and out of the system through
 * spreadsheets and XML. Column metadata comes from running the detail query (SELECT detail FROM
 * body) after its placeholders are replaced with test values. Those columns are merged with the
 * existing column rows, and then all rows for that id are deleted and inserted again. Two caches
 * keyed by the id are cleared on update and on delete. A trace-refresh job turns the SELECT
 * statements of each detail-trace formula into new SQL ids through the proxied self reference,
 * logs progress per thread id, and exports a summary sheet.
 */
package jes.ioc.s.queen;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.visitor.SchemaStatVisitor;
import com.alibaba.druid.stat.TableStat;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletResponse;

import jes.beehive.entity.design.Formula;
import jes.ioc.dao.beehive.BeehiveSqlIdColMapper;
import jes.ioc.dao.beehive.BeehiveSqlIdMapper;
import jes.ioc.dao.beehive.ReportMapper;
import jes.ioc.entity.beehive.BeehiveSqlId;
import jes.ioc.entity.beehive.BeehiveSqlIdCol;
import jes.ioc.entity.queen.Constants;
import jes.pub.model.ResultMsg;
import jes.pub.model.TreeModel;
import jes.pub.model.TreeNodeModel;
import jes.pub.runtime.JesConfig;
import jes.pub.runtime.LoginManager;
import jes.pub.runtime.dao.MybatisBatchDAO;
import jes.subsystem.s.ExcelExportService;
import jes.subsystem.s.JdbcSupportDAO;
import jes.subsystem.s.MessagesSupport;
import jes.subsystem.s.OnlineLogService;
import jes.tools.OneValue;
import jes.tools.TwoValues;
import jes.tools.poi.RowImporter;
import jes.utils.BigExcelImporter;
import jes.utils.CacheUtil;
import jes.utils.ChineseUtil;
import jes.utils.DateUtil;
import jes.utils.JdbcUtil;
import jes.utils.MapUtil;
import jes.utils.StringUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.ibatis.session.RowBounds;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.xml.sax.SAXException;

@Service
public class SqlIdService {
    private Logger logger = LoggerFactory.getLogger(SqlIdService.class);
    @Autowired
    private BeehiveSqlIdMapper beehiveSqlIdMapper;
    @Autowired
    private BeehiveSqlIdColMapper beehiveSqlIdColMapper;
    @Autowired
    private OnlineLogService onlineLogService;
    @Autowired
    private ReportMapper reportMapper;
    @Autowired
    private MybatisBatchDAO mybatisBatchDAO;
    @Autowired
    private ExcelExportService exportService;

    /** This service through its proxy, so that a call from inside it runs in its own transaction. */
    @Autowired
    private SqlIdService self;

    /**
     * Pages with MyBatis RowBounds(start, limit). The result always holds "data". It holds "total"
     * only when displayTotal is exactly "Y", so the count query runs only when the caller asks for
     * it.
     */
    public Map<String, Object> getSqlValueList(int start, int limit, Map<String, String> conditionMap,String displayTotal) {
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("data",beehiveSqlIdMapper.getSqlValueList(conditionMap, new RowBounds(start,limit)));
        if("Y".equals(displayTotal)) {
            result.put("total",beehiveSqlIdMapper.getSqlValueCount(conditionMap));
        }
        return result;
    }


    /**
     * Synchronized on this instance so that two callers in this JVM do not read the same maximum.
     * It takes the greatest SQL_ID that starts with the configured prefix (default "SQL") and adds
     * one to it. String max works because the numbers are zero-padded to 8 digits: SQL00000041
     * becomes SQL00000042. When no id matches, the sequence starts at prefix + "00000001".
     */
    private synchronized String generateSeq(){
        String prefix = JesConfig.getConfigValue("SQL_ID_PREFIX", "SQL");
        String sql="SELECT max(t.SQL_ID) FROM beehive_sql_id t WHERE t.SQL_ID LIKE '" + prefix + "%'";
        String maxSeq = JdbcSupportDAO.getJdbcTemplate().queryForObject(sql, String.class);
        if(StringUtil.isNotBlank(maxSeq)) {
             maxSeq = getNextValue(prefix, maxSeq);
        }else{
            maxSeq = prefix + "00000001";
        }
        return maxSeq;
    }

    /**
     * Removes every occurrence of the prefix and parses the rest as an int, so a non-numeric
     * remainder throws NumberFormatException. Example with prefix "SQL": "SQL00000009" becomes
     * "00000009", then 9, then 10, then "00000010", then "SQL00000010".
     */
    private String getNextValue(String prefix, String maxSeq) {
        maxSeq = maxSeq.replace(prefix, "");
        int maxNum = Integer.parseInt(maxSeq);
        maxNum ++;
        maxSeq = prefix + StringUtil.fillStringBefore(String.valueOf(maxNum), 8, '0');
        return maxSeq;
    }

    /**
     * Deletes the main row through the mapper and the column rows through JDBC, then evicts the id
     * from both caches. This method opens no transaction of its own.
     */
    public void deleteSqlValueByPk(String sqlId) throws Exception {
        beehiveSqlIdMapper.deleteByPrimaryKey(sqlId);
        String deleteSql = "delete from beehive_sql_id_col where SQL_ID = ?";
        JdbcSupportDAO.getJdbcTemplate().update(deleteSql,new Object[]{sqlId});
        CacheUtil.clearCache("SQL_ID_CACHE",sqlId);
        CacheUtil.clearCache("SQL_IDL_CACHE",sqlId);
    }

    @Transactional
    public Map<String, Object> saveOrUpdateSqlValue(BeehiveSqlId beehiveSqlIdInfo, String method) throws Exception {
        Map<String, Object> result = new HashMap<String, Object>();
        String sqlId ="";
        // The body is passed through ChineseUtil.qj2bj before it is stored or executed, so the
        // stored text and the probed query match.
        beehiveSqlIdInfo.setSqlBodyStr(ChineseUtil.qj2bj(beehiveSqlIdInfo.getSqlBodyStr()));
        // Colons in the detail select list are turned into commas, so "A:B" is stored as "A,B".
        if(StringUtil.isNotBlank(beehiveSqlIdInfo.getSqlSelectDetail())&& beehiveSqlIdInfo.getSqlSelectDetail().contains(":")){
            String selectDetail = beehiveSqlIdInfo.getSqlSelectDetail();
            selectDetail = StringUtil.replace(selectDetail,":",",");
            beehiveSqlIdInfo.setSqlSelectDetail(selectDetail);
        }
        // Only the exact value "add" creates a new id; any other method value, null included, is
        // treated as an update of getSqlId().
        if("add".equals(method)){
            sqlId = generateSeq();
            beehiveSqlIdInfo.setSqlId(sqlId);
            beehiveSqlIdMapper.insert(beehiveSqlIdInfo);
        }else{
            sqlId = beehiveSqlIdInfo.getSqlId();
            beehiveSqlIdMapper.updateByPrimaryKeyWithBLOBs(beehiveSqlIdInfo);
            // Caches are cleared only on update, because a newly generated id cannot have cached
            // entries yet.
            CacheUtil.clearCache("SQL_ID_CACHE",beehiveSqlIdInfo.getSqlId());
            CacheUtil.clearCache("SQL_IDL_CACHE",beehiveSqlIdInfo.getSqlId());
        }
        // Builds the detail query and replaces its placeholders with test values and the given
        // args, so it can be run to read column names and types.
        String detailSql = "SELECT " + beehiveSqlIdInfo.getSqlSelectDetail() +" FROM " +beehiveSqlIdInfo.getSqlBodyStr();
        detailSql = replaceArgs(detailSql, beehiveSqlIdInfo.getArgs());
       List<Object[]> batchUpdateParams =  saveOrUpdateSqlIdCol(beehiveSqlIdInfo.getSqlId(), detailSql);
        // Replaces every column row of this id with the freshly built rows, in query column order.
        executeSaveOrUpdate(beehiveSqlIdInfo.getSqlId(),batchUpdateParams);
        result.put("sqlId",sqlId);
        // The returned sqlIdCalc is the formula text that callers can use to reference this SQL
        // id.
        String sqlIdCalc = generateSqlCalc(beehiveSqlIdInfo, sqlId);
        result.put("sqlIdCalc",sqlIdCalc);
        return result;
    }

    /**
     * Builds sqlId("ID:args"). When args are blank, it counts the matches of
     * StringUtil.pMakeTruthString in the body and appends $1..$n. With two matches and id
     * SQL00000005 the result is sqlId("SQL00000005:$1:$2"). With args "a:b" the result is
     * sqlId("SQL00000005:a:b").
     */
    private String generateSqlCalc(BeehiveSqlId beehiveSqlIdInfo, String sqlId){
        StringBuilder sqlIdCalc = new StringBuilder("sqlId(").append('"');
        sqlIdCalc.append(sqlId).append(":");
        if(StringUtil.isBlank(beehiveSqlIdInfo.getArgs())){
            int count = 0;
            String sqlBody = beehiveSqlIdInfo.getSqlBodyStr();
            Matcher matcher = StringUtil.pMakeTruthString.matcher(sqlBody);
            while(matcher.find()){
                count++;
            }
            for (int i = 1; i <= count ; i++) {
                sqlIdCalc.append("$"+ i).append(":");
            }
            // Removes the trailing colon. With zero matches this is the colon after the id, which
            // gives sqlId("SQL00000005").
            sqlIdCalc.deleteCharAt(sqlIdCalc.length() - 1);
            sqlIdCalc.append('"').append(")");
            return sqlIdCalc.toString();
        }
        sqlIdCalc.append(beehiveSqlIdInfo.getArgs());
        sqlIdCalc.append('"').append(")");
        return sqlIdCalc.toString();
    }

    /**
     * Only computes the parameter rows; executeSaveOrUpdate does the writing. The key mapping
     * tells getBatchUpdateParams to read the column name from "colId" and the type from "type" in
     * each field map.
     */
    private List<Object[]> saveOrUpdateSqlIdCol(String sqlId, String completeDetailSql) {
        List<Map<String,String>> fieldInfo = getFieldInfoBySql(completeDetailSql);
        Map<String, String> keyMapping = MapUtil.mapAnyString("colId", "colId", "type", "type");
        List<Object[]> batchUpdateParams = getBatchUpdateParams(sqlId, fieldInfo, keyMapping);
        return batchUpdateParams;
    }

    /**
     * Numbers the pattern matches in order of appearance: group 1 of the first match maps to "1",
     * the second to "2", and so on. A name that appears twice is overwritten with its later index.
     * After makeTruthString, replaceArgs is called with null args, so only the fixed $
     * placeholders are substituted before the query is probed.
     */
    private List<Map<String, String>> getFieldInfoBySql(String completeDetailSql) {
        Matcher matcher = StringUtil.pMakeTruthString.matcher(completeDetailSql);
        Map<String, String> conditionMap = new HashMap<>();
        int argsCount = 0;
        while (matcher.find()) {
            String name = matcher.group(1);
            conditionMap.put(name, String.valueOf(argsCount + 1));
            argsCount++;
        }
        completeDetailSql = StringUtil.makeTruthString(completeDetailSql, conditionMap);
        completeDetailSql = replaceArgs(completeDetailSql, null);
        // fastAddSqlId treats a null result here as a failed query.
        List<Map<String,String>> fieldList = JdbcSupportDAO.getFieldInfo(completeDetailSql);
        return fieldList;
    }

    private List<Object[]> getBatchUpdateParams(String sqlId, List<Map<String,String>> fieldInfo, Map<String,String> keyMapping) {
        return getBatchUpdateParams(sqlId, fieldInfo, keyMapping, false);
    }

    /**
     * Builds one 11-value insert row per field, in field order, with series i+1 starting at 1 and
     * compare key always "Y". Existing column rows are keyed by column name; if names repeat, the
     * later row wins. An existing column keeps its id, type, dictionary info, main key, opt mark
     * and detail config. A new column gets id sqlId + "_" + name without spaces, an upper-cased
     * type, main key "N" and opt mark "=". Example: SQL00000003 with column "ORG ID" of type
     * "varchar" gives id "SQL00000003_ORGID" and type "VARCHAR".
     */
    private List<Object[]> getBatchUpdateParams(String sqlId, List<Map<String,String>> fieldInfo, Map<String,String> keyMapping, Boolean isImport) {
        Map<String,BeehiveSqlIdCol> colMap = new LinkedHashMap<String,BeehiveSqlIdCol>();
        List<BeehiveSqlIdCol> colList = beehiveSqlIdColMapper.selectBySqlId(sqlId);
        for(BeehiveSqlIdCol beehiveSqlIdCol : colList){
            colMap.put(beehiveSqlIdCol.getSqlColName(), beehiveSqlIdCol);
        }
        List<Object[]> batchUpdateParams = new LinkedList<Object[]>();

        for (int i = 0; i < fieldInfo.size(); i++) {
            Map<String,String> field  = fieldInfo.get(i);
            String colName = field.get(keyMapping.get("colId"));
            // The looked-up display name is the fallback, and it is kept only for columns that
            // have no existing row.
            String colCname = getColCname(colName);
            Object[] detail = null;
            BeehiveSqlIdCol beehiveSqlIdCol = colMap.get(colName);
            if(beehiveSqlIdCol != null){
                // Only columns read from the file carry a display name; ones read from the query keep theirs.
                if(isImport && field.containsKey("SQL_COL_CNAME")){
                    colCname = field.get("SQL_COL_CNAME");
                }else {
                    colCname = beehiveSqlIdCol.getSqlColCname();
                }
                detail = new Object[]{beehiveSqlIdCol.getSqlColId(),colName,beehiveSqlIdCol.getSqlColType(),colCname,beehiveSqlIdCol.getSqlDictInfo(),
                        beehiveSqlIdCol.getSqlColMainKey(),i+1,sqlId,"Y",beehiveSqlIdCol.getSqlOptMark(),beehiveSqlIdCol.getDetailSqlIdConfig()};
            }else{
                String colType = field.get(keyMapping.get("type"));
                detail = new Object[]{sqlId+"_"+colName.replaceAll(" ",""),colName,
                        colType.toUpperCase(),colCname,
                        "","N",i+1,sqlId,"Y","=",""};
            }
            batchUpdateParams.add(detail);
        }
        return batchUpdateParams;
    }

    @Transactional
    private void executeSaveOrUpdate(String sqlId, List<Object[]> batchUpdateParams) {
        String deleteSql = "delete from beehive_sql_id_col where SQL_ID = ?";
        String insertSql = "insert into beehive_sql_id_col " +
                "(SQL_COL_ID, " +
                "SQL_COL_NAME," +
                "SQL_COL_TYPE, " +
                "SQL_COL_CNAME," +
                "SQL_DICT_INFO, " +
                "SQL_COL_MAIN_KEY," +
                "SQL_COL_SERIES, " +
                "SQL_ID," +
                "SQL_COMPARE_KEY," +
                "SQL_OPT_MARK," +
                "DETAIL_SQL_ID_CONFIG)" +
                "values(?,?,?,?,?,?,?,?,?,?,?)";
        JdbcSupportDAO.getJdbcTemplate().update(deleteSql, new Object[]{sqlId});
        JdbcSupportDAO.getJdbcTemplate().batchUpdate(insertSql, batchUpdateParams,new int[]{Types.VARCHAR,
                Types.VARCHAR,
                Types.VARCHAR,
                Types.VARCHAR,
                Types.VARCHAR,
                Types.VARCHAR,
                Types.INTEGER,
                Types.VARCHAR,
                Types.VARCHAR,
                Types.VARCHAR});
    }

    /**
     * Looks first for any column row with the same column name under any SQL id and takes the
     * display name of the first row returned; there is no ORDER BY, so which row comes first is
     * not fixed. If there is none, it falls back to dis_template_column, matching COLUMN_ID
     * against the name. If both lookups are empty it returns "".
     */
    private String getColCname(String detailColumn) {
        String result = "";
        Object[] params = new Object[]{detailColumn};
        String sqlColSql = "SELECT SQL_COL_CNAME FROM beehive_sql_id_col WHERE SQL_COL_NAME=?";
        List<Map<String, Object>> sqlColList = JdbcSupportDAO.getJdbcTemplate().queryForList(sqlColSql, params);
        if (sqlColList != null && sqlColList.size() > 0) {
            result = (String) sqlColList.get(0).get("SQL_COL_CNAME");
            return result;
        }
        String sql = "select t.COLUMN_NAME from dis_template_column t where t.COLUMN_ID = ?";
        List<Map<String, Object>> list = JdbcSupportDAO.getJdbcTemplate().queryForList(sql, new Object[]{detailColumn});
        if (list != null && list.size() > 0) {
            result = (String) list.get(0).get("COLUMN_NAME");
        }
        return result;
    }


    /**
     * Builds both queries, substitutes the placeholders, runs them in full with no row limit, and
     * returns each result set as a JSON string under "groupByResult" and "detailResult". The whole
     * result is also logged at info level.
     */
    public Map<String, Object> testSqlValue(BeehiveSqlId beehiveSqlIdInfo) throws Exception {
        Map<String, Object> result = new HashMap<String, Object>();
        Map<String, String> sqlMap = getSql(beehiveSqlIdInfo);
        String groupBySql = sqlMap.get("groupBySql");
        groupBySql = replaceArgs(groupBySql, beehiveSqlIdInfo.getArgs());
        String detailSql = sqlMap.get("detailSql");
        detailSql = replaceArgs(detailSql, beehiveSqlIdInfo.getArgs());
        List<Map<String,Object>> groupByResult = JdbcSupportDAO.getJdbcTemplate().queryForList(groupBySql);
        List<Map<String, Object>> detailResult = JdbcSupportDAO.getJdbcTemplate().queryForList(detailSql);
        result.put("groupByResult", StringUtil.jsonFromObject(groupByResult));
        result.put("detailResult", StringUtil.jsonFromObject(detailResult));
        logger.info("return result = {}",result);
        return result;
    }

    //将SQL中的参数替换成实际的值
    private String replaceArgs(String sql, String args){
        String bankId = JesConfig.getConfigValue("BEEHIVE.BANK_ID_4_TEST", LoginManager.getLogin().getInstId());
        String date = JesConfig.getConfigValue("BEEHIVE.DATA_DATE_4_TEST",DateUtil.getOffsetDay(1));
        // "$banks" must be replaced before "$bank", because "$bank" is a prefix of it. Doing it
        // the other way round would turn "$banks" with bank 001 into "'001's".
        sql = StringUtil.replace(sql, "$banks", "'" + bankId + "'");
        sql = StringUtil.replace(sql, "$date", "'" + date + "'");
        //使用$bank 自动填充  instId
        sql = StringUtil.replace(sql, "$bank", "'"+bankId+"'");
        sql = StringUtil.replace(sql, "$freq", "'freq'");
        sql = StringUtil.replace(sql, "$report", "'reportId'");
        sql = StringUtil.replace(sql, "$p1", "'p1'");
        sql = StringUtil.replace(sql, "$p2", "'p2'");
        // Args are colon-separated and numbered from 1: "A:B" becomes {"1":"A","2":"B"}.
        // String.split drops trailing empty parts, so "A::" yields only {"1":"A"}.
        if(StringUtil.isNotBlank(args)){
            String[] argsArray = args.split(":");
            Map<String, String> params = new HashMap<String, String>();
            for (int i = 0; i < argsArray.length; i++) {
                params.put(String.valueOf(i +1 ),argsArray[i]);
            }
            sql = StringUtil.makeTruthString(sql, params);
        }
        return sql;
    }

    //拼batch 模式和detail模式
    private Map<String, String> getSql(BeehiveSqlId beehiveSqlIdInfo){
        Map<String, String> result = new HashMap<String, String>();
        String  selectInit= beehiveSqlIdInfo.getSqlSelectInit();
        String  sqlBody= beehiveSqlIdInfo.getSqlBodyStr();
        sqlBody = ChineseUtil.qj2bj(sqlBody);
        // Newlines become spaces, and any mixed-case "order by" with whitespace before and after
        // is normalised to " ORDER BY ", so the upper-case index search below can find it.
        sqlBody = sqlBody.replace('\n', ' ').replace('\r', ' ')
                .replaceAll("\\s[oO][rR][dD][eE][rR]\\s+[bB][yY]\\s", " ORDER BY ");
        StringBuffer groupBySql = new StringBuffer("SELECT ");
        groupBySql.append(selectInit).append(" FROM ");
        // Only when a group-by list is configured: the ORDER BY tail is cut off, and an existing
        // GROUP BY in the body is replaced by the configured list. Example: body "T WHERE A=1
        // ORDER BY B" with group "A" gives "SELECT init FROM T WHERE A=1 GROUP BY A".
        if(null != beehiveSqlIdInfo.getSqlGroupInit() &&
                StringUtils.isNotBlank(beehiveSqlIdInfo.getSqlGroupInit().trim())){
            String upperCaseSqlBody = sqlBody.toUpperCase();
            if(upperCaseSqlBody.indexOf(" ORDER BY ") != -1){
                sqlBody = sqlBody.substring(0, upperCaseSqlBody.indexOf(" ORDER BY "));
            }
            if(upperCaseSqlBody.indexOf(" GROUP BY ") != -1){
                groupBySql.append(sqlBody.substring(0, upperCaseSqlBody.indexOf(" GROUP BY ")))
                        .append(" GROUP BY ").append(beehiveSqlIdInfo.getSqlGroupInit());
            }else{
                groupBySql.append(sqlBody).append(" GROUP BY ").append(beehiveSqlIdInfo.getSqlGroupInit());
            }

        }else{
            groupBySql.append(sqlBody);
        }
        result.put("groupBySql", groupBySql.toString());
        StringBuffer detailSql = new StringBuffer("SELECT ");
        String sqlSelectDetail = beehiveSqlIdInfo.getSqlSelectDetail();
        // The detail query uses the body as it stands at this point: without its ORDER BY when
        // grouping was configured, and with it otherwise. In the example above the result is
        // "SELECT detail FROM T WHERE A=1".
        detailSql.append(sqlSelectDetail).append(" FROM ").append(sqlBody);
        result.put("detailSql", detailSql.toString());
        return result;
    }

    /**
     * Builds the same two queries as testSqlValue, with the same substitutions, but returns their
     * text without running them.
     */
    public ResultMsg previewSqlValue(BeehiveSqlId beehiveSqlIdInfo) {
        Map<String, String> sqlMap = getSql(beehiveSqlIdInfo);
        String groupBySql = sqlMap.get("groupBySql");
        groupBySql = replaceArgs(groupBySql, beehiveSqlIdInfo.getArgs());
        String detailSql = sqlMap.get("detailSql");
        detailSql = replaceArgs(detailSql, beehiveSqlIdInfo.getArgs());
        sqlMap.put("groupBySql", groupBySql);
        sqlMap.put("detailSql", detailSql);
        return new ResultMsg(true, sqlMap);
    }

    /**
     * The params become a WHERE condition through JdbcUtil.makeSqlCondition. Each export column
     * except SQL_BODY is read as a string, and SQL_BODY is read as bytes and decoded as UTF-8.
     */
    public List<Map<String, Object>> getSqlInfoExportData(Map<String, String> params) {
        String sql = JdbcUtil.makeSqlCondition(params, "select * from beehive_sql_id where (1=1)");
        List<Map<String,Object>> dataList = JdbcSupportDAO.getJdbcTemplate().query(sql, new ResultSetExtractor<List<Map<String,Object>>>() {
            @Override
            public List<Map<String, Object>> extractData(ResultSet resultSet) throws SQLException, DataAccessException {
                List<Map<String, Object>> dataList = new LinkedList<Map<String, Object>>();
                while (resultSet.next()) {
                    Map<String, Object> resultMap = new HashMap<String, Object>();
                    for(String column : Constants.sqlValueExcelColumn){
                        if("SQL_BODY".equals(column)){
                            continue;
                        }
                        resultMap.put(column, resultSet.getString(column));
                    }
                    byte[] sqlBody =  resultSet.getBytes("SQL_BODY") ;
                    try {
                        String sqlBodyContent = new String(sqlBody, "UTF-8");
                        resultMap.put("SQL_BODY", sqlBodyContent);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    dataList.add(resultMap);
                }
                return dataList;
            }
        });
        return dataList;
    }
    //SQL_ID:SQL_SHORT_NAME:SQL_DESC:SQL_SELECT_INIT:SQL_SELECT_DETAIL:SQL_BODY:SQL_GROUP_INIT
   public synchronized void importSqlValueExcel(InputStream in)throws Exception{
       final List<Object[]> sqlIdList = new LinkedList<Object[]>();
       final String insertSql = "INSERT INTO beehive_sql_id (SQL_ID, SQL_SHORT_NAME, SQL_DESC, SQL_SELECT_INIT, " +
               "SQL_SELECT_DETAIL, SQL_BODY, SQL_GROUP_INIT, SQL_DETAIL_ID,SQL_SUBJECT,SQL_USEAGE) VALUES (?,?,?,?,?,?,?,'',?,?)";
       final String prefix = JesConfig.getConfigValue("SQL_ID_PREFIX", "SQL");
       // The current id is held in a map because the anonymous importer cannot reassign a captured
       // local variable.
       final Map<String, String> sequence = new HashMap<String, String>();
       sequence.put("sequence", generateSeq());
       BigExcelImporter.importExcel(in, new RowImporter() {
           @Override
           public void deal(String[] cellValues, int currentRow) {
               // Row 0 is the header and is skipped.
               if(currentRow > 0){
                   String currentSeq = sequence.get("sequence");
                   byte[] sqlBody = null;
                   try {
                       // A blank body cell is stored as null; any other body is stored as UTF-8
                       // bytes.
                       if(StringUtil.isNotBlank(cellValues[5])) {
                           sqlBody = cellValues[5].getBytes("UTF-8");
                       }
                   } catch (Exception e) {
                      logger.error("不被支持的字符集类型");
                   }
                   Object[] oneRow = {currentSeq, cellValues[1], cellValues[2], cellValues[3],cellValues[4], sqlBody,cellValues[6], cellValues[7], cellValues[8]};
                   String detailSql = "SELECT " + cellValues[4] + " FROM " + cellValues[5];
                   // Column rows are written straight away for each row, while main rows are
                   // buffered. The detail query uses the raw cells, and getFieldInfoBySql
                   // substitutes its placeholders.
                   List<Object[]> batchUpdateParams = saveOrUpdateSqlIdCol(currentSeq, detailSql);
                   executeSaveOrUpdate(currentSeq,batchUpdateParams);
                   currentSeq = getNextValue(prefix, currentSeq);
                   sequence.put("sequence", currentSeq);
                   sqlIdList.add(oneRow);
               }
               // Flushes the buffered main rows every 500 rows; this check also runs on the header
               // row.
               if(sqlIdList.size() >= 500){
                   JdbcSupportDAO.getJdbcTemplate().batchUpdate(insertSql, sqlIdList, new int[]{Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR ,Types.VARCHAR, Types.BINARY, Types.VARCHAR, Types.VARCHAR});
                   sqlIdList.clear();
               }
           }
           @Override
           public void finish() {
               // Writes whatever is left below 500 once the importer reports the end of the sheet.
               JdbcSupportDAO.getJdbcTemplate().batchUpdate(insertSql, sqlIdList, new int[]{Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR ,Types.VARCHAR, Types.BINARY, Types.VARCHAR, Types.VARCHAR});
           }
       }, 9);
   }

    /**
     * Builds one top-level node per distinct SQL_SUBJECT, with the subject as both id and text and
     * "sqlId" in the other field.
     */
    public TreeModel getAllSqlIdCaliber() {
        //获取全部口径
        TreeModel treeModel = new TreeModel();
        String sql = "SELECT beehive_sql_id.SQL_SUBJECT FROM beehive_sql_id GROUP BY beehive_sql_id.SQL_SUBJECT";
        List<Map<String, Object> > caliberList = JdbcSupportDAO.getJdbcTemplate().queryForList(sql);
        if(caliberList != null && caliberList.size() > 0){
            for(Map<String, Object> caliberMap : caliberList){
                String caliber = (String)caliberMap.get("SQL_SUBJECT");
                TreeNodeModel treeNodeModel = new TreeNodeModel();
                treeNodeModel.setId(caliber);
                treeNodeModel.setText(caliber);
                treeNodeModel.setOther("sqlId");
                treeModel.addNode(treeNodeModel, null);
            }
        }
        return treeModel;
    }

    /**
     * Joins the ids with commas and overwrites SQL_DETAIL_ID. ["A","B"] is stored as "A,B", and a
     * null or empty list stores and returns "".
     */
    public String setSubSqlDetail(String sqlId, List<String> subSqlIds) throws Exception {
        StringBuilder stringBuilder = new StringBuilder();
        if(subSqlIds != null && subSqlIds.size() > 0){
            for (int i = 0; i < subSqlIds.size(); i++) {
                stringBuilder.append(subSqlIds.get(i)).append(",");
            }
            // Removes the trailing comma left by the loop.
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        }
        String sql = "update beehive_sql_id t set t.SQL_DETAIL_ID=? where t.SQL_ID=?";
        JdbcSupportDAO.getJdbcTemplate().update(sql, new Object[]{stringBuilder.toString(), sqlId});
        return stringBuilder.toString();
    }

    /**
     * Removes every entry exactly equal to subSqlId and rewrites the list through setSubSqlDetail.
     * A blank list returns "" without any update.
     */
    public String cancelSubSqlDetail(String sqlId, String subSqlId) throws Exception {
        BeehiveSqlId beehiveSqlId = beehiveSqlIdMapper.selectByPrimaryKey(sqlId);
        String sqlDetail = beehiveSqlId.getSqlDetailId();
        if(StringUtil.isBlank(sqlDetail)){
            return "";
        }
        String[] sqlDetailIds = sqlDetail.split(",");
        List<String> newDetailIds = new LinkedList<String>();
        for(int i = 0; i < sqlDetailIds.length ; i++){
            if(!sqlDetailIds[i].equals(subSqlId)){
                newDetailIds.add(sqlDetailIds[i]);
            }
        }
        return setSubSqlDetail(sqlId, newDetailIds);
    }

    /**
     * Produces <records> with one <sqlId id="..."> per matching row. Each holds one element per
     * export column, plus groupSql and detailSql texts and a <sqlIdCol> block of <data> elements
     * ordered by SQL_COL_SERIES. The document is handed out through a OneValue holder because the
     * extractor returns null.
     */
    public Document getSqlIdDocument(Map<String, String> params) {
        String sql = JdbcUtil.makeSqlCondition(params, "select * from beehive_sql_id where (1=1)");

        final OneValue<Document> oneValue = new OneValue<Document>();
        JdbcSupportDAO.getJdbcTemplate().query(sql, new ResultSetExtractor<Object>() {
            @Override
            public Object extractData(ResultSet resultSet) throws SQLException, DataAccessException {
                String sqlDetail = "SELECT * FROM beehive_sql_id_col WHERE SQL_ID=? ORDER BY SQL_COL_SERIES";
                Document documentWrite = DocumentHelper.createDocument();
                documentWrite.setXMLEncoding("UTF-8");
                Element rootElement = documentWrite.addElement("records");
                while (resultSet.next()) {
                    Map<String, Object> resultMap = new LinkedHashMap<String, Object>();
                    for(String column : Constants.sqlValueExcelColumn){
                        //SQL_BODY做特殊处理
                        if("SQL_BODY".equals(column)){
                            continue;
                        }
                        resultMap.put(column, resultSet.getString(column));
                    }
                    Blob body = resultSet.getBlob("SQL_BODY");
                    // Reads the whole blob. Its length is cast to int, so the body must fit in an
                    // int-sized byte array.
                    byte[] bytes = body.getBytes(1, (int) body.length());
                    String sqlBodyContent = null;
                    try {
                        sqlBodyContent = new String(bytes,"UTF-8");
                        resultMap.put("SQL_BODY", sqlBodyContent);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    String sqlId = resultSet.getString("SQL_ID");
                    String selectInit = resultSet.getString("SQL_SELECT_INIT");
                    String selectDetail = resultSet.getString("SQL_SELECT_DETAIL");
                    String groupInit = resultSet.getString("SQL_GROUP_INIT");
                    Element recordElement = rootElement.addElement("sqlId");
                    recordElement.addAttribute("id", sqlId);
                    // These query texts are written for reference only; on import the detail query
                    // is rebuilt from SQL_SELECT_DETAIL and SQL_BODY.
                    String groupSql = "select " + selectInit + " from "+sqlBodyContent + " group by "+ groupInit;
                    String detailSql = "select " + selectDetail + " from "+sqlBodyContent;
                    resultMap.put("groupSql", groupSql);
                    resultMap.put("detailSql", detailSql);
                    writeOneRow(resultMap, recordElement);
                    //write SqlIdCol
                    Element sqlIdColElement = recordElement.addElement("sqlIdCol");
                    List<Map<String,Object>> sqlIdColList = JdbcSupportDAO.getJdbcTemplate().queryForList(sqlDetail,new Object[]{sqlId});
                    writeSqlIdCol(sqlIdColList, sqlIdColElement);
                }
                oneValue.setValue(documentWrite);
                return null;
            }
        });
        return oneValue.getValue();
    }

    /**
     * Writes one child element per entry in map order; the LinkedHashMap keeps the export-column
     * order. A null value is written as "", and keys listed in Constants.cdataColumns are written
     * as CDATA.
     */
    private void writeOneRow(Map<String, Object> resultMap, Element recordElement){
        for(Map.Entry<String, Object> oneRowData : resultMap.entrySet()){
            String key = oneRowData.getKey();
            String value = oneRowData.getValue() == null ? "" : oneRowData.getValue().toString();
            Element element = recordElement.addElement(key);
            if (Constants.cdataColumns.contains(key)){
                element.addCDATA(value);
            }else{
                element.addText(value);
            }

        }
    }

    /**
     * Each column row becomes a <data> element, with one attribute per column and null written as
     * "".
     */
    private void writeSqlIdCol(List<Map<String,Object>> dataList, Element sqlIdColElement){
        for(Map<String,Object> dataMap : dataList){
            Element element = sqlIdColElement.addElement("data");
            for(Map.Entry<String, Object> oneRowData : dataMap.entrySet()){
                String key = oneRowData.getKey();
                String value = oneRowData.getValue() == null ? "" : oneRowData.getValue().toString();
                element.addAttribute(key, value);
            }
        }
    }

    public void importSqlIdXml(InputStream in) {
        SAXReader saxReader = new SAXReader();
        // 禁止 DOCTYPE 与外部实体
        try {
            // The features are set before reading. A parser that does not support one only logs a
            // warning, and the import continues.
            saxReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            logger.warn("XML parser feature not supported", e);
        }
        Document document = null;
        try {
            document = saxReader.read(in);
        } catch (DocumentException e) {
            // Malformed XML is rethrown unchecked, before any write happens.
            throw new IllegalArgumentException(e);
        }
        Element records = document.getRootElement();
        // A root with no records returns without touching the database.
        if(records.elements().isEmpty()){
            return;
        }
        List<Element> sqlIds = records.elements();
        List<Object[]> insertList = new LinkedList<Object[]>();
        List<Object[]> updateList = new LinkedList<Object[]>();
        List<BeehiveSqlId> beehiveSqlIdList = new LinkedList<BeehiveSqlId>();
        Map<String, Object> allSqlIdColMap = new HashMap<String, Object>();
        Map<String, String> detailSqlMap = new HashMap<>();
        // Each child of the root is one record. Its text children are trimmed into oneRow under
        // their element names, and the attributes of its sqlIdCol entries become one map per
        // column.
        for(Element sqlIdInfo : sqlIds){
            Map<String, Object> oneRow = new HashMap<String, Object>();
            List<Map<String, String> > sqlIdColList = new LinkedList<Map<String, String> >();
            List<Element> datas = sqlIdInfo.elements();
            for(Element data : datas){
            //SqlId_Col 需要特殊处理
                String name = data.getName();
                if(!"sqlIdCol".equals(name)){
                    String value = data.getTextTrim();
                    oneRow.put(name,value);
                }else{
                //读取全部的SQL_ID_COL,一并存入.
                    List<Element> sqlIdCols = data.elements();
                    for(Element sqlIdCol : sqlIdCols){
                        Map<String, String> sqlIdColMap = new HashMap<String, String>();
                        List<Attribute> attrList = sqlIdCol.attributes();
                        for(Attribute attribute : attrList){
                            String value = attribute.getValue();
                            sqlIdColMap.put(attribute.getName(), value);
                        }
                        sqlIdColList.add(sqlIdColMap);
                    }
                }
            }
            String sqlId = sqlIdInfo.attributeValue("id");
            // Keyed by id in a HashMap, so if an id appears twice in the file, the later record's
            // columns replace the earlier ones.
            allSqlIdColMap.put(sqlId, sqlIdColList);
            String detailSql = getDetailSql(oneRow);
            detailSqlMap.put(sqlId, detailSql);
            BeehiveSqlId sqlBody = setSqlBody(sqlId, oneRow);
            beehiveSqlIdList.add(sqlBody);
            // The existence check picks update or insert for each record. Both lists flush at 500
            // rows, and getObjectParam fills the values in the order of the matching Constants
            // column list.
            BeehiveSqlId beehiveSqlId = beehiveSqlIdMapper.selectByPrimaryKey(sqlId);
            Object[] params = null;
            if(beehiveSqlId != null){
                params = getObjectParam(Constants.updateSqlValueColumn, oneRow);
                updateList.add(params);
            }else{
                params = getObjectParam(Constants.insertSqlValueColumn, oneRow);
                insertList.add(params);
            }
            if(updateList.size() >= 500){
                JdbcSupportDAO.getJdbcTemplate().batchUpdate(Constants.updateSqlNoBlob, updateList,Constants.types);
                updateList.clear();
            }
            if(insertList.size() >= 500){
                JdbcSupportDAO.getJdbcTemplate().batchUpdate(Constants.insertSqlNoBlob, insertList,Constants.types);
                insertList.clear();
            }

        }
        // Flushes the rows left below 500 in each list.
        JdbcSupportDAO.getJdbcTemplate().batchUpdate(Constants.updateSqlNoBlob, updateList,Constants.types);
        JdbcSupportDAO.getJdbcTemplate().batchUpdate(Constants.insertSqlNoBlob, insertList,Constants.types);
        // The body is written in a second step, after every main row has been inserted or updated,
        // using objects that carry only the id and the body.
        for (BeehiveSqlId beehiveSqlId : beehiveSqlIdList){
            beehiveSqlIdMapper.updateByPrimaryKeySelective(beehiveSqlId);
        }
        //处理SQL_ID_COL
        for(Map.Entry<String, Object> entry : allSqlIdColMap.entrySet()){
            String sqlId = entry.getKey();
            List<Map<String, String> > sqlIdColList = (List<Map<String, String> >)entry.getValue();
            Map<String, String> keyMapping = null;
            // A record without column rows gets its columns from the detail query, as in a save.
            // Otherwise the file's SQL_COL_NAME and SQL_COL_TYPE are used, and isImport=true lets
            // the file's SQL_COL_CNAME win.
            if(sqlIdColList == null || sqlIdColList.size() == 0){
                String completeDetailSql = detailSqlMap.get(sqlId);
                sqlIdColList = getFieldInfoBySql(completeDetailSql);
                keyMapping = MapUtil.mapAnyString("colId", "colId", "type", "type");
            }else{
                keyMapping = MapUtil.mapAnyString("colId", "SQL_COL_NAME", "type", "SQL_COL_TYPE");
            }
            List<Object[]> params = getBatchUpdateParams(sqlId, sqlIdColList, keyMapping,true);
            executeSaveOrUpdate(sqlId, params);
        }
    }

    /**
     * Builds the raw detail query; placeholder substitution is left to getFieldInfoBySql.
     */
    private String getDetailSql(Map<String, Object> oneRow) {
        String sqlBody = (String) oneRow.get("SQL_BODY");
        String selectDetail = (String) oneRow.get("SQL_SELECT_DETAIL");
        String completeDetailSql = "select " + selectDetail + " from " + sqlBody;
        return completeDetailSql;
    }

    /**
     * Only the id and the body are set on this object.
     */
    private BeehiveSqlId setSqlBody(String sqlId, Map<String, Object> oneRow) {
        String sqlBody = (String)oneRow.get("SQL_BODY");
        BeehiveSqlId beehiveSqlId = new BeehiveSqlId();
        beehiveSqlId.setSqlId(sqlId);
        beehiveSqlId.setSqlBodyStr(sqlBody);
        return beehiveSqlId;
    }

    /**
     * Returns the values in key order, with null for a missing key: keys [SQL_ID, SQL_DESC] with
     * {SQL_ID:X} give [X, null].
     */
    private Object[] getObjectParam(List<String> keyList, Map<String, Object> dataMap) {
        Object[] params = new Object[keyList.size()];
        for(int i = 0; i < keyList.size() ; i++){
            String dbKey = keyList.get(i);
            params[i] = dataMap.get(dbKey);
        }
        return params;
    }

    /**
     * 快速新增SQL_ID
     * @param sqlDetail sql语句
     *                 select 明细部分
     *                 sqlBody
     */
    public Map<String, Object> fastAddSqlId(String sqlDetail) throws Exception {
        Map<String, Object> result = new HashMap<String, Object>();
        List<Map<String, String> > fieldInfo = getFieldInfoBySql(sqlDetail);
        if(fieldInfo == null){
            throw new Exception("sql执行失败...");
        }
        List<String> tableAndCol = getMappingTable(sqlDetail);
        TwoValues<Map<String, String>, Map<String, String> > selectedField = new TwoValues<Map<String, String>, Map<String, String> >();
        // 两个 key : 一个是机构，一个是number
        for(Map<String, String> field : fieldInfo){
            String colId = field.get("colId");
            String colType = field.get("type");
            if(Constants.orgList.contains(colId.toUpperCase())){
                selectedField.setV1(field);
            }
            if("n".equalsIgnoreCase(colType)){
                selectedField.setV2(field);
            }
        }
        String lowerCaseSqlDetail = sqlDetail.toLowerCase();
        // Uses first occurrences only, so a "from" inside the select list would split the query
        // there. The indexes come from the lower-cased copy and are applied to the original text.
        String selectDetail = sqlDetail.substring(lowerCaseSqlDetail.indexOf("select") + 6, lowerCaseSqlDetail.indexOf("from"));
        String sqlBody = sqlDetail.substring(lowerCaseSqlDetail.indexOf("from") + 4);
        result.put("selectDetail", selectDetail);
        result.put("sqlBody", sqlBody);
        result.put("selectedField", selectedField);
        result.put("allField", fieldInfo);
        result.put("tableAndCol", tableAndCol);
        return result;
    }

    /**
     * Parses the SQL with Druid and records each column the schema visitor finds, as
     * StringUtil.safeJoin(table, name).
     */
    private List<String> getMappingTable(String sqlDetail) {
        List<SQLStatement> statementList = JdbcUtil.getSQLStatementList(sqlDetail);
        List<String> tableAndCol  = new LinkedList<String>();
        for(SQLStatement stmt : statementList){
            SchemaStatVisitor visitor = SQLUtils.createSchemaStatVisitor(statementList, JdbcSupportDAO.getDbType().name());
            stmt.accept(visitor);
            Collection<TableStat.Column> columnSet = visitor.getColumns();
            Iterator<TableStat.Column> iterator = columnSet.iterator();
            while(iterator.hasNext()){
                TableStat.Column column = iterator.next();
                String name = column.getName();
                String table = column.getTable();
                tableAndCol.add(StringUtil.safeJoin(table, name));
            }
        }
        return tableAndCol;
    }

    //刷新明细追溯所有公式的功能
    public void refreshDetailDataTrace(final HttpServletResponse response, Map<String, String> params) {
        String threadId = params.get("downloadByFormThreadId");
        String userId = LoginManager.getUserId();
        String superKey = "jes.ioc.s.queen.SqlIdService.";
        String language=LoginManager.getLogin().getLocaleLanguage();
        //默认是中文
        Locale locale=Locale.CHINA;
        if(StringUtil.isNotBlank(language)&&language.indexOf("en")>-1){
            locale=Locale.ENGLISH;
        }
        try {
            int successCount = 0;
            int failCount = 0;
            onlineLogService.insertOnlineLog(threadId, MessagesSupport.getMessage(superKey + "ksgxmxzsgs", null, "开始更新明细追溯公式", locale), userId);
            List<Formula> allTraceSelect = reportMapper.getAllTraceSelect();
            Object[] totalCountArray = new Object[]{allTraceSelect.size()};
            onlineLogService.insertOnlineLog(threadId, MessagesSupport.getMessage(superKey + "xycldjlts", totalCountArray, "需要处理的明细追溯公式有(" + allTraceSelect.size() + ")条", locale), userId);
            List<Map<String, Object> > excelDataList = new ArrayList<Map<String, Object> >();
            for (Formula formula : allTraceSelect) {
                // The report id is the caliber id before its first "@": "R01@x" gives "R01". A
                // caliber id without "@" makes substring throw, which ends the whole run in the
                // catch block.
                String reportId = formula.getCaliberId().substring(0, formula.getCaliberId().indexOf("@"));
                String rowId = formula.getRowId();
                String colId = formula.getColId();

                String selectSql = getTraceFormulaSelectSql(formula);
                String sqlIdShortName = reportId + "_" + rowId + "_" + colId;
                Object[] reportMsgArray = new Object[] { reportId, rowId, colId };
                String onlineFormulaMsg = MessagesSupport.getMessage(superKey + "onlinemsg", reportMsgArray, "报表[" + reportId + "]行[" + rowId + "]列[" + colId + "]", locale);
                String sqlDescMsg = MessagesSupport.getLoggerMessage(superKey + "sqlDescMsg", reportMsgArray);
                Map<String, Object> excelData = new HashMap<String, Object>();
                excelData.put("reportId", reportId);
                excelData.put("rowId", rowId);
                excelData.put("colId", colId);
                // Returns "SUCCESS" or the exception message. The excelData entry is added only on
                // success.
                String makeSqlIdFlag = self.makeSqlIdByTraceSql(selectSql, formula, sqlIdShortName, sqlDescMsg, excelDataList, excelData);
                if ("SUCCESS".equals(makeSqlIdFlag)) {
                    onlineLogService.insertOnlineLog(threadId, onlineFormulaMsg + MessagesSupport.getMessage(superKey + "gxcg", null, "更新成功", locale), userId);
                    successCount++;
                } else {
                    onlineLogService.insertOnlineLog(threadId, onlineFormulaMsg + MessagesSupport.getMessage(superKey + "gxsb", null, "更新失败:", locale) + makeSqlIdFlag, userId);
                    failCount++;
                }
            }
            Object[] successMsgArray = new Object[] { successCount, failCount };
            onlineLogService.insertOnlineLog(threadId, MessagesSupport.getMessage(superKey + "gxwc", successMsgArray, "更新完成，成功(" + successCount + ")条;失败(" + failCount + ")条", locale), userId);
            onlineLogService.insertOnlineLog(threadId, MessagesSupport.getMessage(superKey + "ksdcxgsjxx", successMsgArray, "开始导出修改的数据信息", locale), userId);
            exportExcelData(response, excelDataList);
            onlineLogService.insertOnlineLog(threadId, MessagesSupport.getMessage(superKey + "dcxgxxwc", successMsgArray, "导出修改信息完成", locale), userId);
        } catch (Exception e) {
            onlineLogService.insertOnlineLog(threadId, MessagesSupport.getMessage(superKey + "gxyczz", null, "更新明细追溯公式失败，异常终止", locale) + e, userId);
            logger.error(MessagesSupport.getMessage(superKey + "gxyczz", null, "更新明细追溯公式失败，异常终止", locale), e);
        } finally {
            onlineLogService.insertFinishFlag(threadId, userId);
        }

    }


    /**
     * Trims the content. If it starts with a quote, the first and last characters are removed;
     * then one trailing semicolon is dropped. "\"select a from t;\"" becomes "select a from t".
     */
    private String getTraceFormulaSelectSql(Formula formula) {
        String selectSql = formula.getContent().trim();
        if (selectSql.startsWith("\"")) {
            selectSql = selectSql.substring(1, selectSql.length() - 1).trim();
        }
        if (selectSql.endsWith(";")) {
            selectSql = selectSql.substring(0, selectSql.length() - 1);
        }
        return selectSql;
    }


    // 根据明细追溯公式更新SqlId; a statement that fails takes back the SQL ids made before it.
    @Transactional
    public String makeSqlIdByTraceSql(String selectSql, Formula formula, String shortName, String sqlDescMsg, List<Map<String, Object> > excelDataList, Map<String, Object> excelData) {
        try {
            List<String> sqlIds = new ArrayList<String>();
            for (String oneSql : selectSql.split(";")) {
                sqlIds.add(makeSqlIdByOneSelectSql(oneSql, shortName, sqlDescMsg));
            }
            StringBuffer newContent = new StringBuffer();
            for (String sqlId : sqlIds) {
                newContent.append("\"").append(sqlId).append("\",");
            }
            // Removes the trailing comma after the last quoted id.
            newContent.deleteCharAt(newContent.length() - 1);
            String newContentStr = "sqlId(" + newContent.toString() + ")";
            formula.setContent(newContentStr);
            reportMapper.updateFormula(formula);
            excelData.put("selectSql", selectSql);
            excelData.put("newSqlId", newContentStr);
            excelDataList.add(excelData);
            return "SUCCESS";
        } catch (Exception e) {
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            e.printStackTrace();
            return e.getMessage();
        }
    }

    /**
     * Splits the statement with fastAddSqlId and saves it under fixed values: select init
     * "'INST_ID',count(*)", subject "init" and usage "M". saveOrUpdateSqlValue is called directly,
     * so it runs in the caller's transaction, and the id it generates is read back from the
     * object.
     */
    private String makeSqlIdByOneSelectSql(String selectSql, String shortName, String sqlDescMsg) throws Exception {
        Map<String, Object> resultMap = fastAddSqlId(selectSql);
        BeehiveSqlId beehiveSqlIdInfo = new BeehiveSqlId();
        beehiveSqlIdInfo.setSqlShortName(shortName);
        beehiveSqlIdInfo.setSqlDesc(sqlDescMsg);
        beehiveSqlIdInfo.setSqlSelectInit("'INST_ID',count(*)");
        beehiveSqlIdInfo.setSqlSelectDetail((String) resultMap.get("selectDetail"));
        beehiveSqlIdInfo.setSqlBodyStr((String) resultMap.get("sqlBody"));
        beehiveSqlIdInfo.setSqlSubject("init");
        beehiveSqlIdInfo.setSqlUseage("M");
        saveOrUpdateSqlValue(beehiveSqlIdInfo, "add");
        return beehiveSqlIdInfo.getSqlId();
    }

    /**
     * The file name carries a timestamp. The same list supplies both the titles and the field
     * keys, so the headers are the key names themselves.
     */
    private void exportExcelData(HttpServletResponse response, List<Map<String, Object> > excelDataList) {
        String fileName = "DetailDataTrace2SqlId_" + DateUtil.getNowYYYYMMDDHHMMSS();
        List<String> titleFields = new ArrayList<String>();
        titleFields.add("reportId");
        titleFields.add("rowId");
        titleFields.add("colId");
        titleFields.add("selectSql");
        titleFields.add("newSqlId");

        exportService.export( excelDataList,response, fileName, titleFields, titleFields);
    }

}
