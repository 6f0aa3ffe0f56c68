/*
 * Backs the SQL value screen: it renders the page script from classpath text templates, then
 * serves AJAX calls to list, delete, save, test, preview, export, import and link SQL id records
 * through SqlIdService. Every mapping also requires the request parameter f to match
 * *.R0120.sqlValue. Most write operations catch exceptions and turn them into an
 * EasyResult4FormSubmit with success false. The controller keeps no per-request state; it only
 * holds the injected service, dictionary mapper and dictionary service, plus two message keys.
 */
package jes.ioc.web.c.queen;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import jes.ioc.entity.beehive.BeehiveSqlId;
import jes.ioc.s.queen.SqlIdService;
import jes.pub.model.EasyResult4FormSubmit;
import jes.pub.model.ResultMsg;
import jes.pub.model.TreeModel;
import jes.subsystem.dao.DictionaryMapper;
import jes.subsystem.s.DictionaryService;
import jes.subsystem.s.MessagesSupport;
import jes.subsystem.s.MybatisSupportDao;
import jes.tools.EasyMap;
import jes.utils.DateUtil;
import jes.utils.DownloadUtil;
import jes.utils.TextTemplateUtil;

import org.apache.ibatis.session.RowBounds;
import org.dom4j.Document;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller
public class SqlIdController {

	private static final Logger logger = LoggerFactory.getLogger(SqlIdController.class);
    @Autowired
    private SqlIdService sqlIdService;
    @Autowired
    private DictionaryMapper dictionaryMapper;
    @Autowired
    private DictionaryService dictionaryService;
	
	/**
	 * Message keys resolved through MessagesSupport for the success and failure text built in
	 * saveOrUpdateSqlValue and fastAddSqlId.
	 */
	private final String MESSAGE_DO_SUCCESS_KEY = "beehive.src.jes.ioc.web.c.beehive.TaskManagerController.czcg";//操作成功
	private final String MESSAGE_DO_FAIL_KEY = "beehive.src.jes.ioc.web.c.beehive.TaskManagerController.czsb";//操作失败
	
	/**
	 * The order of the puts matters: each template merged here sees only the entries already in
	 * params. So onlineLogWindow.js gets displayTotal and sqlValueFields, singleDictionaryEdit.js
	 * also gets dictList, and sqlValueList.js gets everything, including both merged fragments.
	 */
	@RequestMapping(value = "sqlValueList.do", params = "f=*.R0120.sqlValue")
	public String sqlValueList(ModelMap modelMap,@RequestParam(value="displayTotal",required=false,defaultValue="Y")String displayTotal){
		Map<String, Object> params = new HashMap<String,Object>();
        List<String> fieldList = MybatisSupportDao
                .getResultMapProperty("jes.ioc.dao.beehive.BeehiveSqlIdMapper.ResultMapWithBLOBs");
		// sqlBodyStr is not among the result map properties, so it is appended to give the page
		// script that field as well.
		fieldList.add("sqlBodyStr");
        params.put("displayTotal", displayTotal);
        params.put("sqlValueFields", fieldList);
        params.put("onlineLogWindow",TextTemplateUtil.mergingByClassPath("/vm/pub/onlineLogWindow.js", params));
        params.put("sqlIdColFields", MybatisSupportDao.getResultMapProperty("jes.ioc.dao.beehive.BeehiveSqlIdColMapper.BaseResultMap"));
        // Dictionary types are filtered to ss_id equal to OWL and capped by RowBounds at offset 0
        // and at most 1000 rows.
        params.put("dictList", dictionaryMapper.dictionaryType(new RowBounds(0,1000), new EasyMap().putValue("f.ss_id:eq", "OWL")));
        params.put("maintainSubject", TextTemplateUtil.mergingByClassPath("vm/pub/singleDictionaryEdit.js", params));
        params.put("sqlSubject", dictionaryService.getDictListFromCache("SQL_SUBJECT"));
        params.put("sqlSubjectMap", dictionaryService.getDictMapFromCache("SQL_SUBJECT"));
        modelMap.put("jsContent", TextTemplateUtil.mergingByClassPath("vm/queen/sqlValueList.js", params));
        return "nojsp4jsDownload";
	}
	
	@RequestMapping(value = "getSqlValueList.ajax", params = "f=*.R0120.sqlValue")
	@ResponseBody
	public Map<String, Object> getSqlValueList(@RequestParam("start") int start, @RequestParam("limit") int limit,
	                                           @RequestParam Map<String,String> conditionMap,@RequestParam(value="displayTotal",required=false,defaultValue="Y")String displayTotal) {
		// conditionMap holds every request parameter, so f, start, limit and displayTotal also
		// reach the service next to the real filter conditions.
		return sqlIdService.getSqlValueList(start,limit,conditionMap,displayTotal);
	}
	
	@RequestMapping(value = "deleteSqlValueByPk.ajax", params = "f=*.R0120.sqlValue")
	@ResponseBody
	public EasyResult4FormSubmit deleteSqlValueByPk(@RequestParam("sqlId") String sqlId) {
		try {
			// Any failure is reported as success false with an empty message; the cause only goes
			// to standard error.
			sqlIdService.deleteSqlValueByPk(sqlId);
		} catch (Exception e) {
			e.printStackTrace();
			return new EasyResult4FormSubmit(false, "");//删除失败
		}
		return new EasyResult4FormSubmit(true, "");
	}

	@RequestMapping(value = "saveOrUpdateSqlValue.ajax", params = "f=*.R0120.sqlValue")
	@ResponseBody
	public EasyResult4FormSubmit saveOrUpdateSqlValue(BeehiveSqlId beehiveSqlId,@RequestParam("method")String method){
		// The result starts out as a success, and its message carries the method in brackets, e.g.
		// method save gives "[save]" followed by the success text. On failure the same object is
		// switched to false and its message is replaced.
		EasyResult4FormSubmit easyResult4FormSubmit = new EasyResult4FormSubmit(true,"["+method+"]"+ MessagesSupport.getMessage(MESSAGE_DO_SUCCESS_KEY, null, "操作成功", null));
        try{
        	Map<String, Object> result = sqlIdService.saveOrUpdateSqlValue(beehiveSqlId,method);
        	easyResult4FormSubmit.setResult(result);
        	return easyResult4FormSubmit;
        }catch(Exception e){
        	e.printStackTrace();
        	easyResult4FormSubmit.setSuccess(false);
        	// The failure text ends with e.toString(), so the exception class name is shown as
        	// well as its message.
        	easyResult4FormSubmit.setMsg("["+method+"]"+ MessagesSupport.getMessage(MESSAGE_DO_FAIL_KEY, null, "操作失败", null)+":"+e.toString());
        }
		return easyResult4FormSubmit;
		
	}
	
	
	@RequestMapping(value = "testSqlValue.ajax", params = "f=*.R0120.sqlValue")
	@ResponseBody
	public EasyResult4FormSubmit testSqlValue(BeehiveSqlId beehiveSqlId){
		// On failure only the flag is cleared; the message stays empty and no result map is set.
		EasyResult4FormSubmit easyResult4FormSubmit = new EasyResult4FormSubmit(true,"");
		try{
			Map<String, Object> result = sqlIdService.testSqlValue(beehiveSqlId);
			easyResult4FormSubmit.setResult(result);
			return easyResult4FormSubmit;
		}catch(Exception e){
			e.printStackTrace();
			easyResult4FormSubmit.setSuccess(false);
		}
		return easyResult4FormSubmit;
	}
	
	@RequestMapping(value = "previewSqlValue.ajax", params = "f=*.R0120.sqlValue")
	@ResponseBody
	public ResultMsg previewSqlValue(BeehiveSqlId beehiveSqlId){
		return sqlIdService.previewSqlValue(beehiveSqlId);
	}
	
	@RequestMapping(value = "exportSqlValueExcel.ajax", params = "f=*.R0120.sqlValue")
	@ResponseBody
	public void exportSqlValueExcel(HttpServletResponse response,@RequestParam Map<String,String> params){
		logger.info("导出sqlValue params:{}",params);
        // The download name is "SQL_ID_INFO_" plus a timestamp from the pattern "yyyyMMddHHmmss"
        // and ".xml", e.g. SQL_ID_INFO_20240101153000.xml.
        String fileName = "SQL_ID_INFO_" + DateUtil.getNow("yyyyMMddHHmmss") + ".xml";
		// The document is built before any header is written, so an exception from the service
		// escapes before the response is marked as a download.
		Document document = sqlIdService.getSqlIdDocument(params);
        DownloadUtil.makeResponseHeader(response, fileName);
        // The XML is written with line breaks, a four-space indent and UTF-8 declared as its
        // encoding.
        OutputFormat xmlFormat = new OutputFormat();
        xmlFormat.setNewlines(true);
        xmlFormat.setIndent(true);
        xmlFormat.setIndent("    ");
        xmlFormat.setEncoding("UTF-8");
        XMLWriter xmlWriter;
		try {
			xmlWriter = new XMLWriter(response.getWriter(), xmlFormat);
	        xmlWriter.write(document);
	        xmlWriter.close();
		} catch (IOException e) {
			// An IOException is only printed; by then the headers and part of the XML may already
			// have been sent.
			e.printStackTrace();
		}
	}
	
	@RequestMapping(value = "importSqlValueExcel.ajax",method = RequestMethod.POST, params = "f=*.R0120.sqlValue")
	@ResponseBody
	public EasyResult4FormSubmit importSqlValueExcel(@RequestParam("file")MultipartFile file){
		// Opening the stream and running the import are caught separately, but both failures give
		// the same result, success false with an empty message.
		InputStream in = null;
		try {
			in = file.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
			return new EasyResult4FormSubmit(false, "");
		}
		try{
			sqlIdService.importSqlIdXml(in);
		}catch(Exception e){
			e.printStackTrace();
			return new EasyResult4FormSubmit(false, "");
		}
		return new EasyResult4FormSubmit(true, "");
	}
	
	@RequestMapping(value = "getAllSqlIdCaliber.ajax", params = "f=*.R0120.sqlValue")
	@ResponseBody
	public TreeModel getAllSqlIdCaliber() {
	    return sqlIdService.getAllSqlIdCaliber();
	}
	
	/**
	 * 补充SQL Detail
	 * @param sqlId 基础表
	 * @param subSqlIds 附加表（关联表）
	 * @return
	 */
	@RequestMapping(value = "setSubSqlDetail.ajax", params = "f=*.R0120.sqlValue")
	@ResponseBody
	public EasyResult4FormSubmit setSubSqlDetail(@RequestParam("sqlId") String sqlId,
	                    @RequestParam String[] subSqlIds) {
	    // The no-argument constructor is used here, so success is set explicitly on both paths and
	    // only reaches true after the service returns.
	    EasyResult4FormSubmit easyResult4FormSubmit = new EasyResult4FormSubmit();
	    try {
            // subSqlIds binds all values of the repeated subSqlIds parameter; the service gets
            // them as a fixed-size list in request order.
            String sqlDetailId = sqlIdService.setSubSqlDetail(sqlId,Arrays.asList(subSqlIds));
            Map<String,Object> resultMap = new HashMap<>();
            resultMap.put("sqlDetailId", sqlDetailId);
            easyResult4FormSubmit.setResult(resultMap);
            easyResult4FormSubmit.setSuccess(true);
        } catch (Exception e) {
            e.printStackTrace();
            easyResult4FormSubmit.setSuccess(false);
        }
	    return easyResult4FormSubmit;
	}
	
	@RequestMapping(value = "cancelSubSqlDetail.ajax", params = "f=*.R0120.sqlValue")
    @ResponseBody
	public EasyResult4FormSubmit cancelSubSqlDetail(@RequestParam("sqlId") String sqlId,
	                  @RequestParam("subSqlId") String subSqlId) {
	    EasyResult4FormSubmit easyResult4FormSubmit = new EasyResult4FormSubmit();
        try {
            // Mirrors setSubSqlDetail for a single sub SQL id: it returns the sqlDetailId from the
            // service, or success false if anything throws.
            String sqlDetailId = sqlIdService.cancelSubSqlDetail(sqlId,subSqlId);
            Map<String,Object> resultMap = new HashMap<>();
            resultMap.put("sqlDetailId", sqlDetailId);
            easyResult4FormSubmit.setResult(resultMap);
            easyResult4FormSubmit.setSuccess(true);
        } catch (Exception e) {
            e.printStackTrace();
            easyResult4FormSubmit.setSuccess(false);
        }
        return easyResult4FormSubmit;
	}
	
	/**
	 * 快速添加Sql Detail信息
	 * @param sqlDetail 编辑的Sql Detail内容
	 * @return
	 */
	@RequestMapping(value = "fastAddSqlId.ajax", params = "f=*.R0120.sqlValue")
	@ResponseBody
	public EasyResult4FormSubmit fastAddSqlId(@RequestParam("sqlDetail") String sqlDetail){
		// Unlike saveOrUpdateSqlValue, no method prefix is added, and a failure appends
		// e.getMessage() rather than e.toString().
		EasyResult4FormSubmit easyResult4FormSubmit = new EasyResult4FormSubmit(true,MessagesSupport.getMessage(MESSAGE_DO_SUCCESS_KEY, null, "操作成功", null));
        try{
        	Map<String, Object> resultMap = sqlIdService.fastAddSqlId(sqlDetail);
        	easyResult4FormSubmit.setResult(resultMap);
        }catch(Exception e){
        	e.printStackTrace();
        	easyResult4FormSubmit.setSuccess(false);
        	easyResult4FormSubmit.setMsg(MessagesSupport.getMessage(MESSAGE_DO_FAIL_KEY, null, "操作失败", null)+":"+e.getMessage());
        }
        return easyResult4FormSubmit;
	}

    /**
     * 刷新数据追溯
     * @param params
     */
    @ResponseBody
    @RequestMapping(value = "refreshDetailDataTrace.ajax",params = "f=*.R0120.sqlValue")
    public void refreshDetailDataTrace(HttpServletResponse response,@RequestParam Map<String, String> params) {
        // The service writes straight to the response; this method returns nothing of its own.
        sqlIdService.refreshDetailDataTrace(response, params);
    }
}
