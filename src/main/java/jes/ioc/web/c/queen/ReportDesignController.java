/*
 * Serves the report design screens as a Spring MVC controller. Page requests merge JavaScript
 * templates under VM_PATH with JSON data taken from the mappers and services. The AJAX endpoints
 * read and save reports, calibers, rows, columns, cells, department cells and formulas through
 * ReportDesignService, and most save paths then write an AuditLog entry. Other endpoints render a
 * caliber's stored Excel template as HTML through one of several cell handlers, trial-run formulas
 * against test data, stream Excel or zip downloads straight into the response, and hand long
 * imports, releases and batch jobs to AsynRunner under a UUID. The one shared state is the static
 * BH_MVEL_FIXED_VARS table, which is filled once and read by the formula editor data. A caliber
 * needs a template, rows, columns and a report frequency before it can be previewed.
 */
package jes.ioc.web.c.queen;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import jes.beehive.entity.Operate;
import jes.beehive.entity.design.Caliber;
import jes.beehive.entity.design.Col;
import jes.beehive.entity.design.DeptCell;
import jes.beehive.entity.design.Formula;
import jes.beehive.entity.design.Report;
import jes.beehive.entity.design.Row;
import jes.beehive.model.Constant;
import jes.beehive.model.report.ReportDefine;
import jes.beehive.model.report.ReportGlobalConfig;
import jes.beehive.model.report.cell.Cell;
import jes.beehive.model.report.cell.CellKey;
import jes.beehive.model.report.cell.CellValue;
import jes.beehive.model.report.reportdata.ReportData;
import jes.beehive.mvel.context.CalcContext;
import jes.beehive.mvel.context.CalcResult;
import jes.beehive.mvel.context.TaskContext;
import jes.beehive.mvel.engine.Engine;
import jes.beehive.mvel.function.ExpressEngine;
import jes.beehive.mvel.function.ExpressModel;
import jes.beehive.mvel.function.MultiColMaps;
import jes.beehive.tools.FrequenceModel;
import jes.ioc.dao.beehive.ReportMapper;
import jes.ioc.s.beehive.ReportOperateService;
import jes.ioc.s.beehive.ReportService;
import jes.ioc.s.beehive.SubSystemService2;
import jes.ioc.s.queen.ReportDesignService;
import jes.pub.entity.AuditLog;
import jes.pub.entity.Inst;
import jes.pub.model.EasyResult4FormSubmit;
import jes.pub.model.ExtJsForm4LoadData;
import jes.pub.model.TreeModel;
import jes.pub.runtime.JesConfig;
import jes.pub.runtime.Login;
import jes.pub.runtime.LoginManager;
import jes.queen.model.ReportConstant;
import jes.queen.model.ReportControl;
import jes.queen.tools.CellStyleTDHandler;
import jes.queen.tools.ChooseTDHandler;
import jes.queen.tools.DesignTDHandler;
import jes.queen.tools.EditTDHandler;
import jes.queen.tools.ReleaseTRHandler;
import jes.queen.tools.ViewDeptCellTDHandler;
import jes.queen.tools.ViewFormulaTDHandler;
import jes.queen.tools.ViewRowIdColIdCellTDHandler;
import jes.subsystem.dao.DictionaryMapper;
import jes.subsystem.dao.InstMapper;
import jes.subsystem.dao.SummaryRelaMapper;
import jes.subsystem.s.AsynRunner;
import jes.subsystem.s.AuditLogService;
import jes.subsystem.s.DictionaryService;
import jes.subsystem.s.MessagesSupport;
import jes.tools.frequence.Frequence;
import jes.tools.frequence.FrequenceType;
import jes.tools.zip.output.ZipEntry;
import jes.tools.zip.output.ZipOutputStream4POI;
import jes.utils.BeanUtil;
import jes.utils.DateUtil;
import jes.utils.ListUtil;
import jes.utils.Poi4ExcelUtil;
import jes.utils.SafeUtil;
import jes.utils.StringUtil;
import jes.utils.StringUtils;
import jes.utils.TextTemplateUtil;

import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StreamUtils;
import org.springframework.web.bind.ServletRequestUtils;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

/**
 * 口径解析处理
 */
@Controller
public class ReportDesignController {

	private static final Logger logger = Logger.getLogger(ReportDesignController.class);
	@Autowired
	private ReportMapper reportMapper;
	@Autowired
	private ReportService reportService;
	
	@Autowired
	private ReportDesignService reportDesignService;
	
	@Autowired
	private ReportOperateService reportOperateService;
	@Autowired
	private DictionaryMapper dictionaryMapper;
	@Autowired
	private InstMapper instMapper;
	
	@Autowired
	private SubSystemService2 subSystemService2;
	
	@Autowired
	private AuditLogService auditLogService;
	
	@Autowired
	private SummaryRelaMapper summaryRelaMapper;
	
	/**
	 * Runs work on another thread. Release, batch release and batch formula descriptions use it,
	 * so those endpoints reply before the work finishes.
	 */
	@Autowired
	AsynRunner asynRunner;
	
	//可以覆盖
	public void setReportDesignService(
			ReportDesignService reportDesignService) {
		// Swaps in another ReportDesignService after injection. Every endpoint that reads the
		// field uses whatever instance was set last.
		this.reportDesignService = reportDesignService;
	}

	/**
	 * Classpath prefix of the page script templates that TextTemplateUtil merges. For example,
	 * "reportDesign" resolves to vm/queen/reportDesign.js.
	 */
	public static final String VM_PATH = "vm/queen/";
	
	/**
	 * Builds the report list page. It puts the subsystem id, the total flag, the frequency list
	 * and the caliber end dates (as JSON) into one map, plus the toolbar flags. It then merges two
	 * window scripts into that same map, and merges the list script last, so the list script can
	 * embed the windows already rendered. The "nojspDownload" view gets the result as "content".
	 */
	@RequestMapping(value = "reportDesignList.do", params = "f=*.R0101.query")
	public String reportDesignList(ModelMap model, @RequestParam(value = "ssId") String ssId,
			@RequestParam(value = "displayTotal", required = false, defaultValue = "Y") String displayTotal) {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("ssId", ssId);
		m.put("displayTotal", displayTotal);
		m.put("freqList", StringUtil.jsonFromObject(FrequenceModel.getFreqs(ssId)));
		Map<String,Boolean> controlMap=ReportControl.getControlMap();
		// The control map may be null, and then no toolbar flag is put at all, so the template
		// sees those keys as missing. The excelUpload entry takes the value stored under
		// newReport.
		if (controlMap!=null){
			m.put("addReport", controlMap.get("addReport"));//新增的控制
			m.put("uploadReport", controlMap.get("uploadReport"));//导入的控制
			m.put("newReport", controlMap.get("newReport"));//导入新报表的控制
			m.put("makeExcel", controlMap.get("makeExcel"));//导出excel
			m.put("excelUpload", controlMap.get("newReport"));//excel导入
		}
		m.put("endDateList", StringUtil.jsonFromObject(reportDesignService.getCaliberEndDate(ssId)));
		// These two merges must come before the list script merge. Their output is stored back
		// into m under "uploadWin" and "onlineLogWin", and the list script reads it from there.
		m.put("uploadWin", TextTemplateUtil.mergingByClassPath(VM_PATH + "uploadWin" + ".js", m));
		m.put("onlineLogWin", TextTemplateUtil.mergingByClassPath("vm/beehive/onlineLogWin.js", m));
		model.put("content", TextTemplateUtil.mergingByClassPath(VM_PATH + "reportDesignList" + ".js", m));
		return "nojspDownload";
	}
	
	/**
	 * Returns one page of reports for the grid as {"datas", "total"}. Every request parameter,
	 * start and limit included, is also passed on in hm as a filter. The total comes from a
	 * separate count query so the grid can page. For example, start=20 and limit=20 shows items 21
	 * to 40 of the counted total.
	 */
	@RequestMapping(value = "getReportDesignList.ajax", params = "f=*.R0101.query")
	@ResponseBody
	public Map<String, Object> getReportDesignList(@RequestParam("start") int start,
			@RequestParam("limit") int limit, @RequestParam HashMap<String, String> hm) {
		HashMap<String, Object> result = new HashMap<String, Object>();
		List<Report> list = reportDesignService.getReportByPage(start, limit, hm);	
		int count = reportDesignService.getReportCount(start, limit, hm);
		result.put("datas", list);
		result.put("total", count);
		return result;
	}
	
	/**
	 * 根据报表模板导入
	 * @return
	 */
	@RequestMapping(value = "uploadReportTemplet.do", method = RequestMethod.POST, params = "f=*.R0101.upload")
	@ResponseBody
	public String uploadReportTemplet(@RequestParam(value="file", required=false) MultipartFile file,
			@RequestParam("reportId") String reportId,
			@RequestParam("startDate") String startDate,
			@RequestParam("ssId") String ssId,
			HttpServletResponse response) {
		// Creates a new report from an uploaded Excel file. It inserts a report with fixed
		// defaults and an open caliber, then parses the file into that caliber. If the parse
		// fails, it deletes the report again. The reply is an EasyResult4FormSubmit serialized to
		// JSON, and every exit path returns one.
		EasyResult4FormSubmit result = null;
		// A missing file or a zero-byte file skips all database work and falls through to the
		// failure result at the bottom.
		if (null != file && 0L < file.getSize()) {
			try {
				
				// Default settings for a report created by upload: batch 0, base unit 4, monthly
				// frequency "M", length flag "N", tolerance 0.0, save type "R", precision 2, total
				// check on, not a system report, not in use. The name is the report id, "_" and a
				// localized suffix. The creator is the logged-in user.
				Report report = new Report();
				report.setReportId(reportId);
				report.setReportName(reportId +"_"+ MessagesSupport.getMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.xjbb",null, "新建报表", null));
				report.setReportBatch(Short.valueOf("0"));
				report.setBaseUnit(4);
				report.setReportFreqence("M");
				report.setLengthFlag("N");
				report.setTolerance(0.0);
				report.setSaveType("R");
				report.setSsId(ssId);
				report.setPrecisionNum(2);
				report.setNeedTotalVerify(Constant.WHETHER.Y.toString());
				report.setSystemFlag(Constant.WHETHER.N.toString());
				report.setCreateUser(LoginManager.getLogin().getUserId());
				report.setUsingFlag(Constant.WHETHER.N.toString());
				
				// The caliber takes the request's start date and an end date of 2099-12-31, which
				// leaves it open. makeCaliberId runs before the audit text and the upload, and
				// both of those read the generated id.
				Caliber caliber = new Caliber();
				caliber.setReportId(reportId);
				caliber.setStartDate(startDate);
				caliber.makeCaliberId();
				caliber.setEndDate("2099-12-31");
				AuditLog auditLog = new AuditLog();
				auditLog.setOperType(MessagesSupport.getLoggerMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.xjbb", null));
				auditLog.setOperDateTime(DateUtil.getNowTime());
				auditLog.setOperUser(LoginManager.getUserId());
				auditLog.setOperObject("BEEHIVE_REPORT");
				auditLog.setSsId(ssId);
				// The audit text starts with the report id and caliber id. Failure messages are
				// appended to it later, before it is stored as the operation content.
				StringBuffer operContent = new StringBuffer();
				operContent.append(MessagesSupport.getLoggerMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.bbid", null)+ reportId)
						.append(MessagesSupport.getLoggerMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.kjid", null)+ caliber.getCaliberId()).append(";"+MessagesSupport.getLoggerMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.xjlbb", null));
				auditLog.setOperObjectKey(operContent.toString());
				
				// The report and caliber rows must exist before uploadQuick parses the file into
				// the caliber, so the insert comes first.
				result = reportDesignService.insertExcelTemplate(report,caliber);
				
				// If the insert fails, its result goes back to the client at once. No audit entry
				// is written on this path, and the message appended to operContent is not stored.
				if(!result.isSuccess()){
					operContent.append(result.getMsg());
					return StringUtil.jsonFromObject(result);
				}else{
					String uploadType=ReportConstant.UPLOAD_TYPE.newUpload.toString();
					// Parses the whole workbook ("all") into the new caliber with the new-upload
					// type. The other upload endpoints pass their own type instead.
					result = reportDesignService.uploadQuick(file.getInputStream(),caliber.getCaliberId(), "all", report, uploadType);
					//解析失败则删除报表信息
					if (!result.isSuccess()) {
						// A failed parse removes the report created just above. The audit entry
						// below still records the attempt, with the failure message appended.
						operContent.append(result.getMsg());
						reportDesignService.deleteReport(reportId);
					}
					// The audit entry is written only after a successful insert, whether the parse
					// then succeeded or failed.
					auditLog.setOperContent(operContent.toString());
					auditLogService.addAuditLog(auditLog);
				    
				}
			} catch (Exception e) {
				// Any exception, from reading the stream or from the service calls, is logged and
				// turned into the same generic failure JSON. No delete runs on this path.
				logger.error("报表模板导入解析失败:", e);
				result = new EasyResult4FormSubmit(false,
						MessagesSupport.getMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.bbdrjxsb",null, "报表模板导入解析失败!", null));
				return StringUtil.jsonFromObject(result);
			}
		} else {
			// Reached only when no file or an empty file was sent.
			result = new EasyResult4FormSubmit(false,
					MessagesSupport.getMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.bbdrjxsb",null, "报表模板导入解析失败!", null));
		}
		return StringUtil.jsonFromObject(result);
	}
	/**
	 * 封装导入excel
	 */
	@RequestMapping(value = "uploadQuick.do", method = RequestMethod.POST, params = "f=*.R0101.design")
	@ResponseBody
	public String uploadQuick(HttpServletResponse response, @RequestParam("file") MultipartFile file,
			@RequestParam("ssId") String ssId,
			@RequestParam("caliberId") String caliberId,@RequestParam("reportId") String reportId, @RequestParam("type") String type) {
		
		// Re-imports an Excel file into an existing caliber. The type parameter is passed through
		// unchanged as the part to parse, and the upload type is QuickUpload. Any exception
		// becomes a generic failure result.
		EasyResult4FormSubmit result = null;
		if (null != file && 0L < file.getSize()) {
			try {
				// The stored report is loaded and its ssId is replaced with the request's value
				// before the service reads it.
				Report report = reportMapper.getReportById(reportId);
				report.setSsId(ssId);
				String uploadType=ReportConstant.UPLOAD_TYPE.QuickUpload.toString();
				result = reportDesignService.uploadQuick(file.getInputStream(), caliberId, type, report, uploadType);
			} catch (Exception e) {
				logger.error("导入失败，类型【" + type + "】:", e);
				result = new EasyResult4FormSubmit(false,
						MessagesSupport.getMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.drsb", null, "导入失败!", null));
			}
		} else {
			result = new EasyResult4FormSubmit(false,
					MessagesSupport.getMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.drsb", null, "导入失败!", null));
		}
		return StringUtil.jsonFromObject(result);
	}
	
	/**
	 * 封装导出excel
	 */
	@RequestMapping(value = "exportQuick.do", params = "f=*.R0101.design")
	public String exportQuick(@RequestParam("caliberId") String caliberId
			, @RequestParam("type") String type, HttpServletRequest request
			, HttpServletResponse response, @RequestParam("reportId") String reportId) {
		
		// Streams an export built from the caliber's stored template. If the caliber id is
		// unknown, nothing is written and the method just returns null.
		Caliber caliber = reportMapper.getCaliberById(caliberId);
		Report report = reportMapper.getReportById(reportId);
		OutputStream out = null;
		if (caliber != null) {
			try {
				try {
					// The workbook is rebuilt from the template bytes kept on the caliber.
					// exportQuick then writes its output into that workbook.
					Workbook wb = Poi4ExcelUtil.getWorkbook(new ByteArrayInputStream(caliber.getExcelTemplate()));
					out = response.getOutputStream();
					
					// The file name is the report id, "_", the type and the workbook's own
					// extension, URL-encoded as UTF-8. For example, report "R1", type "all" and an
					// xlsx workbook give "R1_all.xlsx".
					String header = "attachment;filename=" + URLEncoder.encode(caliber.getReportId() +"_"+ type +"." + Poi4ExcelUtil.getWorkbookFileType(wb), "UTF-8");
					String disposition = "Content-Disposition";
					// The header call is passed to SafeUtil.executeQuietly as an expression
					// string, together with its named variables, instead of being called directly.
					SafeUtil.executeQuietly("response.addHeader(disposition, header);", new Object[]{"response",response,"disposition",disposition,"header",header});
					
					String[] formulas = null;
					// The optional "formulas" parameter is a comma-separated list. When it is
					// absent or empty, formulas stays null and is passed to the service as null.
					if (StringUtils.isNotEmpty(request.getParameter("formulas"))) {
						formulas = StringUtils.split(request.getParameter("formulas"), ",");
					}
					
					// The service fills the workbook and writes it to the response stream taken
					// above, so the headers must already be set.
					reportDesignService.exportQuick(wb, out, caliber, type, formulas,report);
					
				} catch (Exception e) {
					logger.error("", e);
					// Replies with an alert script that closes the window. The reset comes first
					// so the download headers are not sent with it. If the response is already
					// committed, reset throws IllegalStateException, and that is only logged.
					try {
						// The download's headers and the stream already taken are dropped for the page.
						response.reset();
						response.setContentType("text/html;charset=GBK");
						response.getWriter().println("<script>alert('" + MessagesSupport.getMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.scwjsb",null, "生成文件失败.失败原因", null) + "：" + e.getMessage() + "');window.close();</script>");
						response.flushBuffer();
					} catch (IOException | IllegalStateException e1) {
						logger.error("导出模板失败!", e1);
					}
				}
			} finally {
				// The response stream is closed if it was obtained. An IOException while closing
				// is ignored.
				try {
					if (out != null) {
						out.close();
					}
				} catch (IOException e) {
					
				}
			}
		}
		// Returning null from a handler that takes an HttpServletResponse tells Spring the
		// response has been written, so no view is rendered.
		return null;
	}
	
	/**
	 * 按口径导出报表模板
	 */
	@RequestMapping(value = "exportReportTempletByCaliber.do", params = "f=*.R0101.design")
	public String exportReportTempletByCaliber(@RequestParam("caliberId") String caliberId,HttpServletResponse response) {

		// Sends the caliber's stored template bytes unchanged. The file name always ends in
		// ".xls", whatever format the bytes are in.
		Caliber caliber = reportMapper.getCaliberById(caliberId);
		if (caliber != null) {
			try {
				String header = "attachment;filename=" + URLEncoder.encode(caliber.getReportId() + ".xls", "UTF-8");
				String disposition = "Content-Disposition";
				SafeUtil.executeQuietly("response.addHeader(disposition, header);", new Object[]{"response",response,"disposition",disposition,"header",header});
				
				// StreamUtils.copy writes the whole byte array to the response stream. Spring's
				// copy does not close the stream.
				StreamUtils.copy(caliber.getExcelTemplate(), response.getOutputStream());
			} catch (Exception e) {
				// On failure the content type is switched and an alert script is written. Unlike
				// exportQuick, the response is not reset first.
				response.setContentType("text/html;charset=GBK");
				try {
					response.getWriter().println("<script>alert('" + MessagesSupport.getMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.scwjsb",null, "生成文件失败.失败原因", null) + "：" + e.getMessage() + "');window.close();</script>");
					response.flushBuffer();
				} catch (IOException e1) {
					logger.error("导出模板失败!", e1);
				}
			}
		}

		return null;
	}
	
	
	/**
	 * Builds the design page for a report from the first caliber returned by
	 * getCalibersNoTemplate. That caliber is reloaded by id to get its template bytes. If the
	 * report has no caliber, no "content" is put and the "nojsp" view gets nothing.
	 */
	@RequestMapping(value = "reportDesign.do", params = "f=*.R0101.design")
	public String reportDesign(ModelMap model,
			@RequestParam("ssId") String ssId,
			@RequestParam("reportId") String reportId,
			@RequestParam(value = "displayTotal", required = false, defaultValue = "Y") String displayTotal) {
		List<Caliber> calibers = reportDesignService.getCalibersNoTemplate(reportId);
		if(!CollectionUtils.isEmpty(calibers)){
			Caliber caliber = calibers.get(0);
			caliber = reportMapper.getCaliberById(caliber.getCaliberId());
			String html;
			// Without template bytes, the page shows a localized "upload a template" text instead
			// of the grid HTML. DesignTDHandler shapes the cells of the HTML made from the
			// template.
			if (null == caliber.getExcelTemplate()) {
				html = MessagesSupport.getMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.qscmb",null, "请上传模板！", null);
			} else {
				html = Poi4ExcelUtil.getHtml(new ByteArrayInputStream(caliber.getExcelTemplate()), new DesignTDHandler(),reportId);
			}
			Map<String, Object> hm = new HashMap<String, Object>();
			
			hm.put("ssId", ssId);
			hm.put("displayTotal", displayTotal);
			
			hm.put("caliberId", caliber.getCaliberId());
			hm.put("reportId", reportId);
			hm.put("startDate", caliber.getStartDate());
			hm.put("endDate", caliber.getEndDate());
			// Fixed row and column counts are stored as strings, so the templates get "0" rather
			// than a number when nothing is fixed.
			hm.put("fixRows", String.valueOf(caliber.getFixRows()));
			hm.put("fixCols", String.valueOf(caliber.getFixCols()));
			hm.put("html", html);
			
			// JSON stores for the editors: the dictionary choices, the lower institutions, the
			// summary relation types and the formula function list. Each helper is shown further
			// down.
			hm.put("brParas", getBrParas());
			hm.put("instsList", getInstsList());
			hm.put("instRelaStore", getInstRelaList(ssId));
			hm.put("functions", getFunctionList());
			Report report=reportMapper.getReportById(caliber.getReportId());
			// Read from the report row rather than the caliber. It tells the templates whether the
			// report has variable-length rows.
			hm.put("lengthFlag", report.isRowLength());
			Map<String,Boolean> controlMap=ReportControl.getControlMap();
			if (controlMap!=null){
				hm.put("addReport", controlMap.get("addReport"));//新增的控制
				hm.put("uploadReport", controlMap.get("uploadReport"));//导入的控制
				hm.put("newReport", controlMap.get("newReport"));//导入新报表的控制
				hm.put("makeExcel", controlMap.get("makeExcel"));//导出excel
				hm.put("excelUpload", controlMap.get("newReport"));//excel导入
			}
			// The order of the merges matters. Each script is merged with hm as it stands, and its
			// output is put back into hm, so a template merged later can use the earlier pieces
			// and keys.
			hm.put("reportInfoEditor", TextTemplateUtil.mergingByClassPath(VM_PATH + "reportInfoEditor.js", hm));
			hm.put("caliberEditor", TextTemplateUtil.mergingByClassPath(VM_PATH + "caliberEditor.js", hm));
			hm.put("uploadWinCaliber", TextTemplateUtil.mergingByClassPath(VM_PATH + "uploadWinCaliber.js", hm));
			hm.put("cellEditor", TextTemplateUtil.mergingByClassPath(VM_PATH + "cellEditor.js", hm));
			hm.put("deptCell", TextTemplateUtil.mergingByClassPath(VM_PATH + "deptCell.js", hm));
			List<Operate> operateList = reportOperateService.getAllOperateList();
			
			hm.put("operateList", operateList);
			hm.put("formulaEditor", TextTemplateUtil.mergingByClassPath(VM_PATH + "formulaEditor.js", hm));
			hm.put("rowColEditor", TextTemplateUtil.mergingByClassPath(VM_PATH + "rowColEditor.js", hm));
			hm.put("exportFormula", TextTemplateUtil.mergingByClassPath(VM_PATH + "exportFormula.js", hm));
			operateList = reportOperateService.getOperateList(false);
			
			
			// ssIdStore is added here, after the editors above were merged, so only the preview
			// and the final page see it.
			hm.put("ssIdStore", subSystemService2.getSsIdList());
			hm.put("operateList", operateList);
			// The test date is the "<ssId>.DATA_DATE_4_TEST" config value, or today when that
			// value is empty. For example, ssId "S" reads "S.DATA_DATE_4_TEST".
			String dateForTest = StringUtil.nvl(JesConfig.getConfigValue(ssId + ".DATA_DATE_4_TEST"), DateUtil.getToday());
			hm.put("dateForTest", dateForTest);
			hm.put("reportPreview", TextTemplateUtil.mergingByClassPath(VM_PATH + "reportPreview.js", hm));
			List<Map<String, String>> deptList = reportMapper.selectDepartId();
			hm.put("departIdStore", StringUtil.jsonFromObject(deptList));
			// The main design script is merged last, with every piece rendered above available in
			// hm.
			model.put("content", TextTemplateUtil.mergingByClassPath(VM_PATH + "reportDesign" + ".js", hm));
		}
		return "nojsp";
	}
	/**
	 * Built-in variable names that formulas may use, each with a description for the editor. The
	 * static block fills the map once at class load and nothing writes to it afterwards.
	 * getFunctionList appends every entry to the function list sent to the page.
	 */
	private static Map<String,String> BH_MVEL_FIXED_VARS=new HashMap<String,String>();
	static{
		BH_MVEL_FIXED_VARS.put("$date", "数据日期,在sql里可以直接使用，会被替换为'YYYY-MM-DD'字样");
		BH_MVEL_FIXED_VARS.put("$bank", "数据机构,在sql里可以直接使用，会被替换为'机构号'字样");
		BH_MVEL_FIXED_VARS.put("$banks", "仅可以用于初始化公式的sql(包括sqlId)中");
		BH_MVEL_FIXED_VARS.put("$bankId", "数据机构");
		BH_MVEL_FIXED_VARS.put("$freq", "频度的英文");
		BH_MVEL_FIXED_VARS.put("$p1", "衍生报表的第一个自定义属性值，在sql里可以直接使用，会被替换为'属性值'字样");
		BH_MVEL_FIXED_VARS.put("$p2", "衍生报表的第二个自定义属性值，在sql里可以直接使用，会被替换为'属性值'字样");
		BH_MVEL_FIXED_VARS.put("$report", "报表编号，在sql里可以直接使用，会被替换为'报表编号'字样");
		BH_MVEL_FIXED_VARS.put("$rowId", "行ID，在sql里可以直接使用，会被替换为'行Id'字样");
		BH_MVEL_FIXED_VARS.put("$colId", "列ID，在sql里可以直接使用，会被替换为'列Id'字样");
	}
	/**
	 * Produces the JSON function list for the formula editor. It makes a fresh copy of each engine
	 * function with its description localized, then appends one "string" entry for each fixed
	 * variable.
	 */
	private String getFunctionList() {
		List<ExpressModel> expressEngineFunctionList = ExpressEngine.getFunctionList();
		List<ExpressModel> functionList=new ArrayList<ExpressModel>();
		for (ExpressModel expressModel : expressEngineFunctionList) {
			ExpressModel newExpressModel=new ExpressModel();
			newExpressModel.setType(expressModel.getType());
			newExpressModel.setName(expressModel.getName());
			// The stored description is used both as the message key and as its default. A
			// description with no translation is therefore shown as it is stored.
			newExpressModel.setDescription(MessagesSupport.getMessage(expressModel.getDescription(), null, expressModel.getDescription(),null));
			newExpressModel.setUsage(expressModel.getUsage());
			newExpressModel.setUsingTypes(expressModel.getUsingTypes());
			functionList.add(newExpressModel);
		}
		// Each fixed variable is usable in every formula kind listed (calc, verify, warning,
		// abnormity, init, total, trace), and its usage text is its own name. HashMap iteration
		// order decides where they appear in the list.
		for (Map.Entry<String, String> entry : BH_MVEL_FIXED_VARS.entrySet()) {
			ExpressModel newExpressModel=new ExpressModel();
			newExpressModel.setType("string");
			newExpressModel.setName(entry.getKey());
			newExpressModel.setDescription(entry.getValue());
			newExpressModel.setUsage(entry.getKey());
			newExpressModel.setUsingTypes(new String[]{"calc","verify","warning","abnormity","init","total","trace"});
			functionList.add(newExpressModel);
		}
		return StringUtil.jsonFromObject(functionList);
	}
	
	/**
	 * Returns dictionary key/value pairs as JSON for a choice list. Each row gets a combined
	 * DICT_KEY_VALUE text from StringUtil.idNameText, and a "please choose" item with an empty key
	 * is put first.
	 */
	private String getBrParas() {
		List<HashMap<String, String>> result = dictionaryMapper.getKeyValue();
		HashMap<String, String> chooseItem = new HashMap<String, String>();
		// The rows returned by the mapper are changed in place before serialization.
		for (HashMap<String, String> dictionary : result) {
			dictionary.put("DICT_KEY_VALUE", StringUtil.idNameText(dictionary
					.get("DICT_KEY"), dictionary.get("DICT_VALUE")));
		}
		chooseItem.put("DICT_VALUE", MessagesSupport.getMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.qxz",null, "请选择", null));
		chooseItem.put("DICT_KEY", "");
		chooseItem.put("DICT_KEY_VALUE", StringUtil.idNameText(chooseItem.get("DICT_KEY"), chooseItem
				.get("DICT_VALUE")));
		// Inserting at index 0 makes the empty-key choice the first option.
		result.add(0, chooseItem);
		return StringUtil.jsonFromObject(result);
	}
	
	/**
	 * 得到所有下级机构
	 */
	private String getInstsList() {
		// Lists the institutions below the logged-in user's institution as JSON. Two pseudo
		// entries are put in front: the user's own bank with an empty id at index 0, and the
		// variable-length entry with id "C1" at index 1.
		List<Inst> instList = instMapper.selectLowerById(LoginManager.getLogin().getInstId());
		Inst ownBankInst = new Inst();
		Inst varLengthInst = new Inst();
		varLengthInst.setInstId("C1");
		varLengthInst.setInstName(MessagesSupport.getMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.qcbjg",null, "取变长表机构", null));
		ownBankInst.setInstId("");
		ownBankInst.setInstName(MessagesSupport.getMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.bh", null, "本行", null));
		// Index 1 is valid after the first insert even when the mapper returns an empty list, so
		// the list always starts with these two entries.
		instList.add(0, ownBankInst);
		instList.add(1, varLengthInst);
		return StringUtil.jsonFromObject(instList);
	}
	
	/**
	 * 获取汇总关系
	 */
	private String getInstRelaList(String ssId) {
		// Returns the subsystem's summary relation types, as the mapper returns them, serialized
		// to JSON for the page store.
		List<HashMap<String, String>> typeList = summaryRelaMapper.getSummaryTypesBySsId(ssId);
		return StringUtil.jsonFromObject(typeList);
	}
	
	/**
	 * 获取报表自定义属性表字段
	 */
	@RequestMapping(value = { "getBrParaListKeys.ajax" }, params = "f=*.R0101.getBrParaListKeys")
	@ResponseBody
	public Object getBrParaListKeys(@RequestParam("baseReport") String baseReport, @RequestParam("dictType") String dictType, @RequestParam("brParaNum") String brParaNum, @RequestParam("ssId") String ssId) {
		// Returns dictionary items for a report's custom property. When brParaNum is given, the
		// dictionary type comes from the base report: "2" selects BrPara2, and any other value
		// selects BrPara1, since BrPara1 is assigned before the two checks. When brParaNum is
		// empty, the dictType sent in the request is used as it is.
		if (StringUtils.isNotEmpty(brParaNum)) {
			Report report = reportMapper.getReportById(baseReport);
			dictType = report.getBrPara1();
			if (brParaNum.equals("1"))
				dictType = report.getBrPara1();
			if (brParaNum.equals("2")){
				dictType = report.getBrPara2();
			}
		}	
		// A null dictionary type gives an empty JSON array, not an error.
		if (dictType == null)
			return new ArrayList();
		List<Map<String, String>> result = DictionaryService.getInstance().getDictListFromCache(dictType);
		HashMap<String, String> headerItem = new HashMap<String, String>();
		// The list returned by the cache lookup is changed here. Each item gets a combined
		// key_value text, and a header item holding only a "value" label is inserted at index 0.
		for (Map<String, String> dictionary : result) {
			dictionary.put("key_value", StringUtil.idNameText(dictionary.get("key"), dictionary.get("value")));
		}
		headerItem.put("value", MessagesSupport.getMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.zdx", null, "字典项", null));
		result.add(0, headerItem);
		return result;
	}
	
	/**
	 * Re-renders the caliber's template as design HTML. Without template bytes it returns the
	 * localized "upload a template" text. The report id comes from Caliber.getReportIdByCaliberId,
	 * not from a separate lookup.
	 */
	@RequestMapping(value = "refreshTemplate.ajax", params = "f=*.R0101.design")
	@ResponseBody
	public String refreshTemplate(@RequestParam("caliberId") String caliberId) {
		Caliber caliber = reportMapper.getCaliberById(caliberId);
		if (null == caliber.getExcelTemplate()) {
			return  MessagesSupport.getMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.qscmb",null, "请上传模板！", null);
		}
		return Poi4ExcelUtil.getHtml(new ByteArrayInputStream(caliber.getExcelTemplate()),
				new DesignTDHandler(),Caliber.getReportIdByCaliberId(caliberId));
	}
	
	/**
	 * Renders the caliber template as HTML in one of several modes chosen by loaderType, each with
	 * its own cell handler, and puts it into "content" for the "nojsp" view. The checks are
	 * independent ifs over distinct constants, so at most one branch runs. An unknown type leaves
	 * html as "".
	 */
	@RequestMapping(value = "loaderTemplate.ajax", params = "f=*.R0101.design")
	public String loaderTemplate(ModelMap model, @RequestParam("caliberId") String caliberId,@RequestParam("loaderType") String loaderType) {
		Caliber caliber = reportMapper.getCaliberById(caliberId);
		String html="";
		if (null == caliber.getExcelTemplate()) {
			html= MessagesSupport.getMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.qscmb",null, "请上传模板！", null);
			model.put("content", html);
			return "nojsp";
		}
		// Template mode: the same design rendering as refreshTemplate.
		if (StringUtils.equals(ReportConstant.LOADER_TYPE.template.toString(), loaderType)) {
			html = Poi4ExcelUtil.getHtml(new ByteArrayInputStream(caliber.getExcelTemplate()),
						new DesignTDHandler(),Caliber.getReportIdByCaliberId(caliberId));
		}
		if (StringUtils.equals(ReportConstant.LOADER_TYPE.viewFormula.toString(), loaderType)) {
			// Formula mode builds a separate map for the handler. putAll copies only the map; the
			// Cell objects are the same ones the report define holds. Removing calc-type formulas
			// below therefore changes those cells, and the page shows only the remaining verify
			// and sum formulas.
			jes.beehive.model.report.Report report = reportService.getReportFromDB(caliberId);
			List<Operate> operateList = reportOperateService.getAllOperateList();
			
			Map<CellKey, Cell> map=new HashMap<CellKey, Cell>(); 
			map.putAll(report.getReportDefine().getNumKeyOfCells());
			
			Iterator<CellKey> keyIt=map.keySet().iterator();
			while(keyIt.hasNext()){
				 CellKey key=keyIt.next();
				 Cell cell=map.get(key);
				 removeFictitiousFormulas(cell,ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_VERIFY);
				 removeFictitiousFormulas(cell,ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_SUM);
			}
			html = Poi4ExcelUtil.getHtml(new ByteArrayInputStream(caliber.getExcelTemplate()),null,
					new ViewFormulaTDHandler(map, operateList),Caliber.getReportIdByCaliberId(caliberId));
		}
		// Style mode passes the report's cells to CellStyleTDHandler. Like the formula mode, it
		// uses the three-argument getHtml with a null row handler.
		if (StringUtils.equals(ReportConstant.LOADER_TYPE.getCellStyle.toString(), loaderType)) {
			jes.beehive.model.report.Report report = reportService.getReportFromDB(caliberId);
			html = Poi4ExcelUtil.getHtml(new ByteArrayInputStream(caliber.getExcelTemplate()),null,
					new CellStyleTDHandler(report.getReportDefine().getNumKeyOfCells()),Caliber.getReportIdByCaliberId(caliberId));
		}
		// Department mode passes the cells and the department list to ViewDeptCellTDHandler, as
		// the viewDeptCell endpoint does.
		if(StringUtils.equals(ReportConstant.LOADER_TYPE.viewDeptCell.toString(), loaderType)){
			jes.beehive.model.report.Report report = reportService.getReportFromDB(caliberId);
			List<Map<String, String>> deptList = reportMapper.selectDepartId();
			html = Poi4ExcelUtil.getHtml(new ByteArrayInputStream(caliber.getExcelTemplate()),null,
					new ViewDeptCellTDHandler(report.getReportDefine().getNumKeyOfCells(),deptList),Caliber.getReportIdByCaliberId(caliberId));
		}
		// Preview mode needs rows, columns and a report frequency. Each missing item returns its
		// localized message early instead of the rendered HTML.
		if (StringUtils.equals(ReportConstant.LOADER_TYPE.reportPreview.toString(), loaderType)){
			List<Row> rows = reportMapper.getRows(caliberId);
			if (CollectionUtils.isEmpty(rows)) {
				return MessagesSupport.getMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.qxdyhsx",null, "请先定义行属性！", null);
			}
			List<Col> cols = reportMapper.getCols(caliberId);
			if (CollectionUtils.isEmpty(cols)) {
				return MessagesSupport.getMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.qxvmb",null, "请先定义列属性！", null);
			}
			jes.beehive.model.report.Report report = reportService.getReportFromDB(caliberId);
			if (StringUtil.isBlank(report.getReportFreqence())) {
				return MessagesSupport.getMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.qxdybbpd",null, "请先定义报表频度！", null);
			}
			
			// Rows are keyed by "key_" plus their real row number. For example, a row with real
			// row number 7 is stored as "key_7", which is the key ReleaseTRHandler is given.
			Map<String, Row> rowsMap = new HashMap<String, Row>();
			for(Row row: rows){
				rowsMap.put("key_"+row.getRealRowNum(), row);
			}
			// The preview uses the report's status and the current user's department for
			// EditTDHandler, and the virtual report id for rendering. Other modes use the id
			// derived from the caliber.
			html = Poi4ExcelUtil.getHtml(new ByteArrayInputStream(caliber.getExcelTemplate()),
					new ReleaseTRHandler(rowsMap),
					new EditTDHandler(report.getStatus1(),LoginManager.getLogin().getUser().getDepartId(), report),report.getVirtualReportId());
		}
		// Row/column id mode marks each cell with its row and column ids from the numbered cell
		// map.
		if (StringUtils.equals(ReportConstant.LOADER_TYPE.viewRowIdColId.toString(), loaderType)){
			jes.beehive.model.report.Report report = reportService.getReportFromDB(caliberId);
			html = Poi4ExcelUtil.getHtml(new ByteArrayInputStream(caliber.getExcelTemplate()),null,
					new ViewRowIdColIdCellTDHandler(report.getReportDefine().getNumKeyOfCells()),Caliber.getReportIdByCaliberId(caliberId));
		}
		model.put("content", html);
		return "nojsp";
	}
	
	/**
	 * Drops the calc-type formulas from one operate type's list on a cell, using the iterator's
	 * remove to avoid a concurrent modification error. If the list ends up empty, the key itself
	 * is removed from the cell's formula map.
	 */
	private void removeFictitiousFormulas(Cell cell,String operateType){
		List<Formula> formulas=cell.getFormulas().get(operateType);
        if(formulas!=null && formulas.size()>0){
        	Iterator<Formula> formulaIt= formulas.iterator();
            while(formulaIt.hasNext()){
            	 Formula formula= formulaIt.next();
                 //删除计算性质的(查询用)
                 if(formula.getCalcType().equals(ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_CALC)){
                	 // For example, a verify list holding one calc-type formula and one other
                	 // formula keeps one entry. A list holding only calc-type formulas is emptied,
                	 // and its key is then removed.
                	 formulaIt.remove();
                 }
            }
            if(formulas!=null && formulas.size()==0){
                cell.getFormulas().remove(operateType);
            }
        }
	}
	
	/**
	 * Renders a report template with ChooseTDHandler so the user can pick cells. isSelf is passed
	 * to the handler unchanged. The HTML and the report id are merged into the reportChoose
	 * script.
	 */
	@RequestMapping(value = "getReportChooseView.do", params = "f=*.R0101.design.cell")
	public String getReportChooseView(ModelMap model, @RequestParam("caliberId") String caliberId,@RequestParam("isSelf")  boolean isSelf){
		jes.beehive.model.report.Report report = reportService.getReportFromDB(caliberId);
		ReportDefine reportDefine = report.getReportDefine();
		String html = Poi4ExcelUtil.getHtml(new ByteArrayInputStream(reportDefine.getCaliber().getExcelTemplate()),
				new ChooseTDHandler(report,isSelf),Caliber.getReportIdByCaliberId(caliberId));
		Map<String, String> hm = new HashMap<String, String>();
		hm.put("html", html);
		hm.put("reportId", report.getReportId());
		model.put("content", TextTemplateUtil.mergingByClassPath(VM_PATH + "reportChoose" + ".js", hm));
		return "nojsp";
	}
	
	/**
	 * Wraps the stored report in the ExtJS form-load shape, so the form fills from its data field.
	 */
	@RequestMapping(value = "getReportInfo.ajax", params = "f=*.R0101.design")
	@ResponseBody
	public ExtJsForm4LoadData<Report> getReportInfo(
			@RequestParam("reportId") String reportId) {
		Report report = reportMapper.getReportById(reportId);
		ExtJsForm4LoadData<Report> loadData = new ExtJsForm4LoadData<Report>();
		loadData.setData(report);
		return loadData;
	}
	
	/**
	 * Saves the report's basic information after bean validation. The audit entry is written
	 * whatever the service result, and its content and key carry the same text.
	 */
	@RequestMapping(value = "setReportInfo.ajax", params = "f=*.R0101.design")
	@ResponseBody
	public Object setReportInfo(@Valid Report report) {
		EasyResult4FormSubmit result = reportDesignService.setReportInfo(report);		
		AuditLog auditLog = new AuditLog();
		auditLog.setOperType(MessagesSupport.getLoggerMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.bbxxcz", null));
		auditLog.setOperDateTime(DateUtil.getNowTime());
		auditLog.setOperUser(LoginManager.getUserId());
		auditLog.setOperObject("BEEHIVE_REPORT");
		auditLog.setSsId(report.getSsId());
		auditLog.setOperContent(MessagesSupport.getLoggerMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.bbid", null)+report.getReportId() + ";" + MessagesSupport.getLoggerMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.bb,c", null) + ":"
			+ report.getReportName() + "," + MessagesSupport.getLoggerMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.jcxxxg", null) +"!");
		auditLog.setOperObjectKey(MessagesSupport.getLoggerMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.bbid", null)+report.getReportId() + ";" + MessagesSupport.getLoggerMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.bb,c", null) + ":"
			+ report.getReportName() + "," + MessagesSupport.getLoggerMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.jcxxxg", null) +"!");
		auditLogService.addAuditLog(auditLog);
		return result;
	}
	
	
	/**
	 * Updates precision and base unit for many reports at once. When both values are empty, the
	 * service is not called and a default result is returned.
	 */
	@RequestMapping(value = "batchUpdateReportInfo.ajax",params = "f=*.R0101.batchReport")
	@ResponseBody
	public EasyResult4FormSubmit batchUpdateReportInfo(
			@RequestParam("precisionNum") String precisionNum,
			@RequestParam("baseUnit") String baseUnit,
			@RequestParam("reportIds") List<String> reportIds,
			HttpServletResponse response,HttpServletRequest request) {
		EasyResult4FormSubmit result;
		if(StringUtil.isEmpty(baseUnit)&&StringUtil.isEmpty(precisionNum)){
			result = new EasyResult4FormSubmit();
		}else{
			result = reportDesignService.batchUpdateReportInfo(reportIds,precisionNum,baseUnit);
		}
		return result;
	}
	
	
	/**
	 * Saves the custom property settings of a validated report. The service result goes back as it
	 * is.
	 */
	@RequestMapping(value="setReportBrParasInfo.ajax",params = "f=*.R0101.setBrParas")
	@ResponseBody
	public Object setReportBrParasInfo(@Valid Report report) {
		return reportDesignService.setReportBrParasInfo(report);
	}
	
	/**
	 * Updates the custom property settings through the service. The result is passed back
	 * unchanged.
	 */
	@RequestMapping(value="updateReportBrParasInfo.ajax",params = "f=*.R0101.updateBrParas")
	@ResponseBody
	public Object updateReportBrParasInfo(@Valid Report report){
		return reportDesignService.updateReportBrParasInfo(report);
	}
	
	/**
	 * Adds a caliber or updates one, depending on whether caliberId is empty. Every path writes
	 * one audit entry. Any exception, including a non-numeric size parameter, ends in the
	 * localized failure result.
	 */
	@RequestMapping(value = "setCaliber.ajax", params = "f=*.R0101.design")	
	@ResponseBody
	public EasyResult4FormSubmit setCaliber(HttpServletRequest request) {
		try {
			String ssId=request.getParameter("ssId");
			
			AuditLog auditLog = new AuditLog();
			auditLog.setOperType(MessagesSupport.getLoggerMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.kjcz", null));
			auditLog.setOperDateTime(DateUtil.getNowTime());
			auditLog.setOperUser(LoginManager.getUserId());
			auditLog.setOperObject("BEEHIVE_CALIBER");
			auditLog.setSsId(ssId);
			
			// Adding closes the previous caliber: after the new caliber is inserted, the caliber
			// named by lastCaliberId gets the end date from lastEndDate.
			if (StringUtils.isEmpty(request.getParameter("caliberId"))) {
				
				String lastCaliberId = request.getParameter("lastCaliberId");
				// Copy mode loads the previous caliber, gives it the new dates and a new id,
				// inserts it, and then copies the previous caliber's content over to the new id.
				// makeCaliberId must run before the insert and the copy, because both use the new
				// id.
				if (StringUtils.equals(request.getParameter("copyCaliber"), "Y")) {
					Caliber caliber = reportDesignService.getCaliber(lastCaliberId);
					caliber.setStartDate(request.getParameter("startDate"));
					caliber.setEndDate(request.getParameter("endDate"));
					caliber.makeCaliberId();
					reportDesignService.insertCaliber(caliber);
					reportDesignService.copyCaliber(lastCaliberId, caliber.getCaliberId());
					auditLog.setOperContent(MessagesSupport.getLoggerMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.bbid", null)+caliber.getReportId() + ";"
							+ MessagesSupport.getLoggerMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.kjid", null)+ ":" + caliber.getCaliberId() + "," +MessagesSupport.getLoggerMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.xzkbkj", null) + "!");
					auditLog.setOperObjectKey(MessagesSupport.getLoggerMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.bbid", null)+caliber.getReportId() + ";"
							+MessagesSupport.getLoggerMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.kjid", null) + ":" + caliber.getCaliberId() );
				} else {
					// A fresh caliber takes its report and dates from the request.
					Caliber caliber = new Caliber();
					caliber.setReportId(request.getParameter("reportId"));
					caliber.setStartDate(request.getParameter("startDate"));
					caliber.setEndDate(request.getParameter("endDate"));
					caliber.makeCaliberId();
					// Missing size parameters default to 0. Spring's getIntParameter throws when a
					// value is present but not a number, and the outer catch turns that into a
					// failure result.
					caliber.setFixRows(ServletRequestUtils.getIntParameter(request, "fixRows", 0));
					caliber.setFixCols(ServletRequestUtils.getIntParameter(request, "fixCols", 0));
					caliber.setMaxRows(ServletRequestUtils.getIntParameter(request, "maxRows", 0));
					caliber.setMaxCols(ServletRequestUtils.getIntParameter(request, "maxCols", 0));
					
					reportDesignService.insertCaliber(caliber);
					auditLog.setOperContent(MessagesSupport.getLoggerMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.bbid", null)+caliber.getReportId() + ";"
							+MessagesSupport.getLoggerMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.kjid", null)+ ":" + caliber.getCaliberId() + "," +MessagesSupport.getLoggerMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.xzkj", null) + "!");
					auditLog.setOperObjectKey(MessagesSupport.getLoggerMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.bbid", null)+ caliber.getReportId() + ";"
							+MessagesSupport.getLoggerMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.kjid", null)+ ":" + caliber.getCaliberId());
					
				}
				// A Caliber with only an id and an end date is passed to updateCaliber to close
				// the previous period.
				Caliber lastCaliber = new Caliber();
				lastCaliber.setCaliberId(lastCaliberId);
				lastCaliber.setEndDate(request.getParameter("lastEndDate"));
				reportDesignService.updateCaliber(lastCaliber);
			} else {
				// Update mode builds a caliber holding only the id and the four sizes, and saves
				// just those.
				Caliber caliber = new Caliber();
				caliber.setCaliberId(request.getParameter("caliberId"));
				caliber.setFixRows(ServletRequestUtils.getIntParameter(request, "fixRows", 0));
				caliber.setFixCols(ServletRequestUtils.getIntParameter(request, "fixCols", 0));
				caliber.setMaxRows(ServletRequestUtils.getIntParameter(request, "maxRows", 0));
				caliber.setMaxCols(ServletRequestUtils.getIntParameter(request, "maxCols", 0));
				reportDesignService.updateCaliber(caliber);
				String reportId = request.getParameter("reportId");
				auditLog.setOperContent(MessagesSupport.getLoggerMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.bbid", null)+ reportId + ";"
						+MessagesSupport.getLoggerMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.kjid", null)+ ":" + caliber.getCaliberId() + "," +MessagesSupport.getLoggerMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.xgkj", null) + "！");
				auditLog.setOperObjectKey(MessagesSupport.getLoggerMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.bbid", null)+ caliber.getReportId() + ";"
						+MessagesSupport.getLoggerMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.kjid", null)+ ":" + caliber.getCaliberId());
			}
			// The single audit entry is written after the branch, once the chosen path has
			// finished without an exception.
			auditLogService.addAuditLog(auditLog);
			return new EasyResult4FormSubmit();
		} catch (Exception e) {
			logger.error("", e);
			return new EasyResult4FormSubmit(false,MessagesSupport.getMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.kjgxsb",null, "口径更新失败！", null));
		}
	}
	
	/**
	 * Deletes a report, passing deleteMess to the service. A positive affected count gives the
	 * localized success result; zero or less gives failure.
	 */
	@RequestMapping(value = "deleteReport.ajax",params = "f=*.R0101.delete")
	@ResponseBody
	public EasyResult4FormSubmit deleteReport(@RequestParam("reportId") String reportId,@RequestParam("deleteMess") String deleteMess) {
		int num = reportDesignService.deleteReport(reportId, deleteMess);
		if (num > 0) {
			return new EasyResult4FormSubmit(true, MessagesSupport.getMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.scxg",null, "删除成功", null));
		} else {
			return new EasyResult4FormSubmit(false,MessagesSupport.getMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.scsb",null, "删除失败", null));
		}
	}
	
	/**
	 * Deletes a caliber through the service, passing the previous caliber's id and end date. Any
	 * exception gives the plain text "failure"; otherwise the reply is "success".
	 */
	@RequestMapping(value="deleteCaliber.ajax",params = "f=*.R0101.delete")
	@ResponseBody
	public String deleteCaliber(@RequestParam("caliberId") String caliberId,HttpServletRequest request) {
		try {
			String ssId=request.getParameter("ssId");
			String lastCaliberId = request.getParameter("lastCaliberId");
			String lastEndDate = request.getParameter("lastEndDate");
			reportDesignService.deleteCaliberAndLastReport(ssId, caliberId, lastCaliberId, lastEndDate);
			return "success";
		} catch (Exception e) {
			return "failure";
		}
	}
	
	/**
	 * Returns the caliber's rows from the service for the grid, with num passed through as given.
	 */
	@RequestMapping(value = "getRows.ajax", params = "f=*.R0101.design.cell")
	@ResponseBody
	public List<Row> getRows(@RequestParam("caliberId") String caliberId,@RequestParam("num") int num) {
		return reportDesignService.getRows(caliberId,num);
	}
	
	/**
	 * Saves the row list sent as the JSON body. The reply is the plain text "success", or
	 * "failure" when the service throws.
	 */
	@RequestMapping(value = "setRows.ajax", params = "f=*.R0101.design.cell")
	@ResponseBody
	public String setRows(@RequestBody List<Row> datas,@RequestParam("caliberId") String caliberId) {
		try {
			reportDesignService.setRows(datas,caliberId);
			return "success";
		} catch (Exception e) {
			return "failure";
		}
	}
	
	/**
	 * Returns the caliber's columns from the service, with num passed through.
	 */
	@RequestMapping(value = "getCols.ajax", params = "f=*.R0101.design.cell")
	@ResponseBody
	public List<Col> getCols(@RequestParam("caliberId") String caliberId,@RequestParam("num") int num) {
		return reportDesignService.getCols(caliberId,num);
	}
	
	/**
	 * Saves the column list from the JSON body and replies "success" or "failure".
	 */
	@RequestMapping(value = "setCols.ajax", params = "f=*.R0101.design.cell")
	@ResponseBody
	public String setCols(@RequestBody List<Col> datas,@RequestParam("caliberId") String caliberId) {
		try {
			reportDesignService.setCols(datas,caliberId);
			return "success";
		} catch (Exception e) {
			return "failure";
		}
	}
	
	/**
	 * Passes a row and column position to the service, which answers for the move operation. Its
	 * string reply goes back unchanged.
	 */
	@RequestMapping(value = "isWithin.ajax", params = "f=*.R0101.design.cell")//用于移动操作判定
	@ResponseBody
	public String isWithin(@RequestParam("caliberId") String caliberId,@RequestParam("row") int row,@RequestParam("col") int col) {
		return reportDesignService.isWithin(caliberId,row,col);
		
	}
	
	/**
	 * Returns every formula that the service holds for one cell of the caliber.
	 */
	@RequestMapping(value = "getFormula.ajax", params = "f=*.R0101.design.cell")
	@ResponseBody
	public List<Formula> getFormula(@RequestParam("caliberId") String caliberId,@RequestParam("rowId") String rowId,@RequestParam("colId") String colId) {
		return reportDesignService.getAllFormula(caliberId,rowId,colId);
	}
	
	/**
	 * Trial-runs each formula of one cell against rebuilt test data. Formulas whose operate type
	 * is not save-verify are skipped. The first syntax error or exception puts "result" into
	 * resultMap and returns false. If every run succeeds, it puts "msg" and returns true. With
	 * testFlag true, msg lists each value; with false, it lists "type:group;" parts for the audit
	 * log.
	 */
	private boolean testFormula(Map<String,String> resultMap,List<Formula> datas,String caliberId,String rowId,String colId,boolean testFlag) {
		
		StringBuilder msg = new StringBuilder();
		Login.getCachedBank(instMapper);
		jes.beehive.model.report.Report report = reportService.getReportFromDB(caliberId);
        // Test data uses the "<ssId>.BANK_ID_4_TEST" institution when configured, else the user's
        // own institution. The date is "<ssId>.DATA_DATE_4_TEST" when set, else the caliber's end
        // date.
        String bankId = JesConfig.getConfigValue(report.getSsId()+".BANK_ID_4_TEST",
			            LoginManager.getLogin().getInstId());
        String ddate = StringUtil.nvl(JesConfig.getConfigValue(report.getSsId() + ".DATA_DATE_4_TEST")
        		,report.getReportDefine().getCaliber().getEndDate());
        
        // Report data is rebuilt without the cache, with an empty condition map. The context made
        // from it has recording switched on before the formulas run.
        ReportData reportData = reportService.buildReportDataNoCache(report, ddate,bankId,new HashMap<String, String>());
        CalcContext context = Engine.getContextInstance(new TaskContext(), reportData);
        
        context.setRecord(true);
        Map<String, Operate> operateMap = reportOperateService.getAllOperateMap();
        for (Formula formula : datas) {
        	//非计算公式不执行
        	if(!operateMap.get(formula.getCalcType()).isSaveVerify()){
        		// For example, a formula whose operate is not marked save-verify is neither run
        		// nor listed in msg.
        		continue;
        	}
        	// A copy is run, so filling in missing ids below does not change the formulas that
        	// setFormula saves later.
        	Formula tempFormula = new Formula();
        	BeanUtil.copyProperties(formula, tempFormula);
            String content = tempFormula.getContent();
            try {
                // Only one id is filled. A blank row id takes the cell's row. Otherwise a blank
                // column id takes the cell's column.
                if (StringUtil.isBlank(tempFormula.getRowId())) {
                    tempFormula.setRowId(rowId);
                } else if (StringUtil.isBlank(tempFormula.getColId())) {
                    tempFormula.setColId(colId);
                }
                // Each formula gets a fresh result list in the context before it runs.
                List<CalcResult> msgList = new ArrayList<CalcResult>();
                context.putValue(Constant.CALC_CONTEXT_ATTR.calcResult.name(), msgList);
                context.setFormula(tempFormula);
                // The row number and the cell come from the rowId and colId of the request, not
                // from the copied formula.
                context.setRowNum(report.getReportDefine().getRows().get(rowId).getRealRowNum());
                context.putValue(Constant.CALC_CONTEXT_ATTR.bankIds.name(), "'" + bankId + "'");
                context.setCell(report.getReportDefine().getCell(rowId, colId));
                // The content string is evaluated as it is, using the context prepared above.
                Object calcValue = ExpressEngine.calc(content);
                //检查括号等语法错误
                List<String> errors= (List<String>)context.get(Constant.CALC_CONTEXT_ATTR.errorMsg.name());
                // The count check runs only when the engine reported no error. For example,
                // "f(a,(b)" has 2 "(" and 1 ")", so the reply reports both counts.
                if(CollectionUtils.isEmpty(errors)
                		&&StringUtil.countOccurrencesOf(content, "(") != StringUtil.countOccurrencesOf(content, ")")
                		){
                	errors=ListUtil.makeList(new String[]{"The parentheses don't pair: count of "
                    		+"<B>(</B>="+StringUtil.countOccurrencesOf(content, "(")
                    		+", count of <B>)</B>="+StringUtil.countOccurrencesOf(content, ")")});
                }
                // The HTML value line is cut to 200 characters, and a null value is shown as
                // empty.
                if(CollectionUtils.isEmpty(errors)){
                	if(testFlag){
                		if (calcValue == null) {
                            calcValue = "";
                        }
    	                msg.append("<BR>"+tempFormula.getCalcType()+"["+tempFormula.getGroupId()+"]"+MessagesSupport.getMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.ggfhl",null, "公式,返回了", null)+":" + StringUtil.safeCut(StringUtil.convertToStr(calcValue), 200));
                	}else{
                		msg.append(tempFormula.getCalcType());
                		msg.append(":"+tempFormula.getGroupId());
                		msg.append(";");
                	}                	
                }else{
                	// Engine errors are joined as 【a】，【b】 into "result", and the check stops at
                	// this formula.
                	resultMap.put("result", "【"+StringUtil.collectionToDelimitedString(errors,"】，【")+"】");
                	return false;
                }
            } catch (Exception e) {
                // An exception puts the formula content in bold with a localized hint and stops
                // the check.
                logger.warn("公式定义不正确",e);
                resultMap.put("result", " <B>"+ content+"</B>  <BR>"+MessagesSupport.getMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.gsdyb",null, "公式定义不正确请确认！", null));
                return false;
            }
        }
        // "msg" is set only when every formula passed.
        resultMap.put("msg", msg.toString());
		return true;
	}
	
	/**
	 * Saves the formulas of one cell only after testFormula passes in audit mode. The audit
	 * content then records the "type:group;" list it built. If the check fails, resultMap holds
	 * only the error "result" and nothing is saved.
	 */
	@RequestMapping(value = "setFormula.ajax", params = "f=*.R0101.design.cell")
	@ResponseBody
	public Map<String, String> setFormula(@RequestBody List<Formula> datas,
			@RequestParam("caliberId") String caliberId,
			@RequestParam("rowId") String rowId,
			@RequestParam("colId") String colId,
			@RequestParam("ssId") String ssId) {
		// 公式检验
		Map<String,String> resultMap = new HashMap<String,String>();
		if(testFormula(resultMap,datas,caliberId,rowId,colId,false)){
			reportDesignService.setFormula(datas,caliberId,rowId,colId);
			
			AuditLog auditLog = new AuditLog();
			auditLog.setOperType(MessagesSupport.getLoggerMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.dsdy", null));
			auditLog.setOperDateTime(DateUtil.getNowTime());
			auditLog.setOperUser(LoginManager.getUserId());
			auditLog.setOperObject("BEEHIVE_FORMULA");
			auditLog.setSsId(ssId);
			auditLog.setOperContent(MessagesSupport.getLoggerMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.kjid", null)+ ":" + caliberId + ";" +MessagesSupport.getLoggerMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.hid", null) + rowId + ";" +MessagesSupport.getLoggerMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.lid", null) + colId + ";" + MessagesSupport.getLoggerMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.dylgs", null)+":[" + resultMap.get("msg") + "]");
			auditLog.setOperObjectKey(MessagesSupport.getLoggerMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.kjid", null)+ ":" + caliberId + ";" +MessagesSupport.getLoggerMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.hid", null) + rowId + ";" + MessagesSupport.getLoggerMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.lid", null)+ colId+  MessagesSupport.getLoggerMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.dylgs", null) + "!");
			auditLogService.addAuditLog(auditLog);
			resultMap.put("result", MessagesSupport.getMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.bccg1", null, "保存成功！", null));
		}
		return resultMap;
	}
	
	/**
	 * Trial-runs a cell's formulas without saving. On success, "result" is "true" and "msg" holds
	 * each formula's value; on failure, "result" holds the error text.
	 */
	@RequestMapping(value = "testFormula.ajax", params = "f=*.R0101.design.cell")
	@ResponseBody
	public Map<String, String> testFormula(@RequestBody List<Formula> datas,
			@RequestParam("caliberId") String caliberId,
			@RequestParam("rowId") String rowId,
			@RequestParam("colId") String colId) {
		// 公式检验
		Map<String,String> resultMap = new HashMap<String,String>();
		if(testFormula(resultMap,datas,caliberId,rowId,colId,true)){
			resultMap.put("result", "true");
		}
		return resultMap;
	}
	
	/**
	 * 公式的说明
	 * @param formula
	 * @param caliberId
	 * @param rowId
	 * @param colId
	 * @return
	 */
	@RequestMapping(value = "createFormulaDesc.ajax", params = "f=*.R0101.design.cell")
	@ResponseBody
	public Map<String, Object> createFormulaDesc(@RequestBody Formula formula,
			@RequestParam("caliberId") String caliberId,
			@RequestParam("rowId") String rowId,
			@RequestParam("colId") String colId) {
		// Asks the service for a readable description of one formula's content, using the start
		// date of the stored caliber. The text is then passed through the message lookup with
		// itself as both key and default.
		Map<String,Object> resultMap = new HashMap<String,Object>();
		jes.beehive.model.report.Report report = reportService.getReportFromDB(caliberId);
		String desc = reportDesignService.createFormulaDesc(
				report.getReportDefine().getCaliber().getStartDate(), caliberId, formula.getContent());
		desc=MessagesSupport.getMessage(desc,null, desc,null);
		resultMap.put("desc", desc);
		return resultMap;
	}
	
	/**
	 * Returns the stored design cell in the ExtJS form-load shape.
	 */
	@RequestMapping(value = "getCell.ajax", params = "f=*.R0101.design.cell")
	@ResponseBody
	public ExtJsForm4LoadData<jes.beehive.entity.design.Cell> getCell(@RequestParam("caliberId") String caliberId,
			@RequestParam("rowId") String rowId,
			@RequestParam("colId") String colId) {
		jes.beehive.entity.design.Cell cell = reportDesignService.getCell(caliberId,rowId,colId);
		ExtJsForm4LoadData<jes.beehive.entity.design.Cell> loadData = new ExtJsForm4LoadData<jes.beehive.entity.design.Cell>();
		loadData.setData(cell);
		return loadData;
	}
	
	/**
	 * Merges a cell's department records into one form record. With no records, an empty record
	 * carrying the three ids is returned so the form still loads.
	 */
	@RequestMapping(value="getDeptCell.ajax",params = "f=*.R0101.design.deptCell")
	@ResponseBody
	public ExtJsForm4LoadData<DeptCell> getDeptCell(@RequestParam("caliberId") String caliberId,
			@RequestParam("rowId") String rowId,
			@RequestParam("colId") String colId) {
		ExtJsForm4LoadData<DeptCell> loadData = new ExtJsForm4LoadData<DeptCell>();
		List<DeptCell> list = reportDesignService.getDeptCell(caliberId,rowId,colId);
		
		if(list==null || list.size()==0){
			DeptCell cell=new DeptCell();
			cell.setCaliberId(caliberId);
			cell.setRowId(rowId);
			cell.setColId(colId);
			loadData.setData(cell);
		}else{
			// Each id is put in front of the text built so far. For example, records A, B and C
			// give "C,B,A,", with a trailing comma, written into the first record's deptId.
			String deptIds="";
			for(DeptCell cell:list){
				deptIds=cell.getDeptId()+","+deptIds;
			}
			list.get(0).setDeptId(deptIds);
			loadData.setData(list.get(0));
		}
		
		return loadData;
	}
	
	/**
	 * Saves cell settings for one cell or for many. Row and column ids may hold several ids joined
	 * by "#". Each path writes an audit entry listing the "[row:col]" pairs, except the
	 * single-cell failure path.
	 */
	@RequestMapping(value = "setCell.ajax", params = "f=*.R0101.design.cell")
	@ResponseBody
	public EasyResult4FormSubmit setCell(@Valid jes.beehive.entity.design.Cell cell, HttpServletRequest request) {
		String rowIds = cell.getRowId();
		String colIds = cell.getColId();
		String ssId=request.getParameter("ssId");
		String caliberId = cell.getCaliberId();
		StringBuffer cellInfo = new StringBuffer();
		AuditLog auditLog = new AuditLog();
		auditLog.setOperType(MessagesSupport.getLoggerMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.dygcz", null));
		auditLog.setOperDateTime(DateUtil.getNowTime());
		auditLog.setOperUser(LoginManager.getUserId());
		auditLog.setOperObject("beehive_cell");
		auditLog.setSsId(ssId);
		
		// With no "#" in either id, one cell is saved. A count of zero or less returns a failure
		// and skips the audit entry.
		if ((-1 == rowIds.indexOf("#")) && (-1 == colIds.indexOf("#"))) {
			int count = reportDesignService.setCell(cell);
			if (0 < count) {
				cellInfo.append("[");
				cellInfo.append(cell.getRowId());
				cellInfo.append(":" + cell.getColId());
				cellInfo.append("]");
				auditLog.setOperContent(MessagesSupport.getLoggerMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.kjid", null)+":"+caliberId+";"
						+MessagesSupport.getLoggerMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.szdyg", null)+":" + cellInfo.toString());
				auditLog.setOperObjectKey(MessagesSupport.getLoggerMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.kjid", null)+":"+caliberId+";"
						+MessagesSupport.getLoggerMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.szdyg", null)+"!");
				auditLogService.addAuditLog(auditLog);
				
				return new EasyResult4FormSubmit(true,MessagesSupport.getMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.bccg1",null, "保存成功！", null));
			} else {
				return new EasyResult4FormSubmit(false,MessagesSupport.getMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.bcsb",null, "保存失败！", null));
			}
		}
		
		List<jes.beehive.entity.design.Cell> cells = new LinkedList<jes.beehive.entity.design.Cell>();
		// Every row id is paired with every column id. For example, rowId "R1#R2" and colId
		// "C1#C2" give four copies: R1:C1, R1:C2, R2:C1 and R2:C2. String.split drops trailing
		// empty parts, so "R1#" gives one row.
		String[] rowIdArray = rowIds.split("#");
		String[] colIdArray = colIds.split("#");
		cellInfo.append("[");		
		for (String rid : rowIdArray) {
			for (String cid : colIdArray) {
				jes.beehive.entity.design.Cell other = new jes.beehive.entity.design.Cell();
				BeanUtil.copyProperties(cell, other);
				other.setRowId(rid);
				other.setColId(cid);
				cells.add(other);
				
				cellInfo.append(other.getRowId());
				cellInfo.append(":" + other.getColId());
				cellInfo.append(";");
			}
		}
		cellInfo.append("]");
		// The multi-cell path reports success without checking a count from the service.
		reportDesignService.setCells(cells);
		auditLog.setOperContent(MessagesSupport.getLoggerMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.kjid", null)+":"+caliberId+";"+MessagesSupport.getLoggerMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.szdyg", null)+":" + cellInfo.toString());
		auditLog.setOperObjectKey(MessagesSupport.getLoggerMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.kjid", null)+":"+caliberId+";"+MessagesSupport.getLoggerMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.szdyg", null)+"!");
		auditLogService.addAuditLog(auditLog);
		return new EasyResult4FormSubmit(true,MessagesSupport.getMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.bccg1",null, "保存成功！", null));
	}
	
	/**
	 * 定义部门格子
	 * @param deptCell
	 * @return
	 */
	@RequestMapping(value="setDeptCell.ajax", params="f=*.R0101.design.deptCell")
	@ResponseBody
	public EasyResult4FormSubmit setDeptCell(@Valid DeptCell deptCell) {
		
		// Assigns departments to cells. Every row id is combined with every column id, and each of
		// those cells with every department id. An empty department list removes the department
		// records of those cells instead.
		String rowIds = deptCell.getRowId();
		String colIds = deptCell.getColId();
		String deptIds = deptCell.getDeptId();
		
		List<DeptCell> cells = new LinkedList<DeptCell>();
		String[] rowIdArray = StringUtils.split(rowIds, "#");
		String[] colIdArray = StringUtils.split(colIds, "#");
		for (String rid : rowIdArray) {
			for (String cid : colIdArray) {
				DeptCell other = new DeptCell();
				BeanUtil.copyProperties(deptCell, other);
				other.setRowId(rid);
				other.setColId(cid);
				cells.add(other);
			}
		}
		
		if(StringUtils.isEmpty(deptIds)){
			reportDesignService.delDeptCells(cells);
			return new EasyResult4FormSubmit(true,MessagesSupport.getMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.bccg1",null, "保存成功！", null));
		}
		// For example, two rows, one column and deptIds "D1,D2,D3" give 2 × 1 × 3 = 6 records.
		String[] deptIdArray = StringUtils.split(deptIds, ",");
		List<DeptCell> list=new LinkedList<DeptCell>();
		for(String id : deptIdArray){
			for(DeptCell cell : cells){
				DeptCell other=new DeptCell();
				BeanUtil.copyProperties(cell, other);
				other.setDeptId(id);
				list.add(other);
			}
		}
		
		reportDesignService.setDeptCells(list);
		return new EasyResult4FormSubmit(true,MessagesSupport.getMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.bccg1",null, "保存成功！", null));
	}
	
	/**
	 * 频度
	 * @return
	 */
	@RequestMapping("getAllFrequences.ajax")
	@ResponseBody
	public List<Map<String, String>> getFrequences() {
		// Returns every frequency the model knows. This mapping has no params restriction, unlike
		// the others.
		return FrequenceModel.getAllFreqs();
	}
	
	
	/**
	 * Maps an affected row count to the ExtJS reply text: 1 or more gives "success", 0 or less
	 * gives "failure".
	 */
	private String extjsAjaxReturn(int affected) {
		if (0 < affected) {
			return "success";
		}
		return "failure";
	}
	
	/**
	 * Returns the subsystem's caliber tree built by the service.
	 */
	@RequestMapping(value="getCaliberTree.ajax",params = "f=*.R0101.design.cell")
	@ResponseBody
	public TreeModel getCalibersTree(@RequestParam("ssId") String ssId) {
		return reportDesignService.getCalibersTree(ssId);
	}
	
	//用户将字典的属性在树上显示出来
	@RequestMapping(value="getIndexInfoTree.ajax",params="f=*.R0101.design.kmzd")
	@ResponseBody
	public TreeModel getIndexInfoTree(@RequestParam("ssId") String ssId,HttpServletRequest request,HttpServletResponse response, @RequestParam("type") String type){
		// The tree sends the node being expanded as "node". It is passed to the service together
		// with the subsystem and tree type.
		String id= request.getParameter("node");
		return reportDesignService.getIndexInfoTree(ssId,id,type);
	}
	
	/**
	 * Wraps the service's grid rows for one node in {"datas"}. No total is returned.
	 */
	@RequestMapping(value = "getIndexInfoGrid.ajax",params = "f=*.R0101.design.kmzd")
	@ResponseBody
	public Map<String, Object> getIndexInfoGrid(@RequestParam("ssId") String ssId, @RequestParam("id") String id , 
			@RequestParam("type") String type, @RequestParam("source") String source) {
		HashMap<String, Object> result = new HashMap<String, Object>();
		List<Map<String, String>> list = reportDesignService.getIndexInfoGrid(ssId,id,type,source);
		result.put("datas", list);
		return result;
	}
	
	/**
	 * Returns every caliber of a report as the service lists them.
	 */
	@RequestMapping(value = "getCalibers.ajax", params = "f=*.R0101.design")
	@ResponseBody
	public List<Caliber> getCalibers(@RequestParam("reportId") String reportId) {
		return reportDesignService.getCalibers(reportId);
	}
	
	/**
	 * 报表发布
	 * @param reportId
	 * @param caliberId
	 * @return
	 */
	@RequestMapping(value="reportRelease.ajax", params="f=*.R0101.design")
	@ResponseBody
	public EasyResult4FormSubmit reportRelease(
			@RequestParam("reportId") String reportId,
			@RequestParam("caliberId") String caliberId) {
		// 合法性验证
		Caliber caliber = reportMapper.getCaliberById(caliberId);
		// Releases a caliber. First the service checks it, and any non-empty text means failure.
		// Then it releases, and again non-empty text means failure. After both pass, cell
		// relations are built in the background and the report cache is cleared. The success reply
		// is sent without waiting for the relations.
		String info = reportDesignService.checkCaliber(caliber);
		if (StringUtils.isNotEmpty(info)) {
			return new EasyResult4FormSubmit(false, info);
		}
		// 校验通过,进行报表发布
		info = reportDesignService.releaseCaliber(reportId, caliber);
		if (StringUtils.isNotEmpty(info)) {
			return new EasyResult4FormSubmit(false, info);
		}
		
		// 创建报表关系
		createCellRel(caliber);
		// 清除报表缓存
		reportService.clearReportCache();
		// A default EasyResult4FormSubmit is the success reply. The relation build may still be
		// running.
		return new EasyResult4FormSubmit();
	}
	/**
	 * Builds cell relations for a released caliber on AsynRunner. Errors are only logged: each
	 * message is wrapped as an HTML table row, and exceptions are logged with the caliber id. The
	 * caller never sees them.
	 */
	private void createCellRel(final Caliber caliber){
		// The login is copied on the request thread and installed in the worker before the service
		// call, so code that reads LoginManager there sees the requesting user.
		final Login login = LoginManager.getLogin().getNewInstanceBeforeNewThread();
		asynRunner.run(new Runnable() {
			@Override
			public void run() {
				LoginManager.setLogin(login);
				try{
					List<String> errorList=reportDesignService.createCellRel(caliber);
					if(errorList!=null&&errorList.size()>0){
						StringBuffer err=new StringBuffer() ;
						for(String error:errorList){
							err.append("<tr><td>").append(error).append("</td></tr>");
						}
						logger.error("报表关系创建出错:"+caliber.getCaliberId()+err);
					}
				}catch(Exception e){
					logger.error("解析失败:"+caliber.getCaliberId(),e);
				}
			}
		});
		
	}
	
	/**
	 * Starts a batch release on AsynRunner and replies at once with a UUID. The same id is given
	 * to the service, so the run can be referred to by it. The report cache is cleared after the
	 * batch finishes.
	 */
	@RequestMapping(value="batchReportRelease.ajax", params="f=*.R0101.batchRelease")
	@ResponseBody
	public EasyResult4FormSubmit batchReportRelease(
			@RequestParam("ssId") final String ssId,
			@RequestParam("reportIds") final List<String> reportIds) {
		final String threadId = UUID.randomUUID().toString();
		// The same Login object is handed to the worker, not a new instance as in createCellRel.
		Login login = LoginManager.getLogin();
		asynRunner.run(new Runnable() {
			
			@Override
			public void run() {
				LoginManager.setLogin(login);
				reportDesignService.batchReportRelease(threadId,reportIds,ssId);
				// 清除报表缓存
				reportService.clearReportCache();
			}
		});
		return new EasyResult4FormSubmit(true,threadId);
	}
	
	/**
	 * Starts batch creation of formula descriptions in the background and replies at once with the
	 * run's UUID, which is also passed to the service.
	 */
	@RequestMapping(value="batchCreateFmlDesc.ajax", params="f=*.R0101.batchCreateFmlDesc")
	@ResponseBody
	public EasyResult4FormSubmit batchCreateFmlDesc(
			@RequestParam("ssId") final String ssId,
			@RequestParam("reportIds") final List<String> reportIds) {
		final String threadId = UUID.randomUUID().toString();
		Login login = LoginManager.getLogin();
		asynRunner.run(new Runnable() {
			
			@Override
			public void run() {
				LoginManager.setLogin(login);
				reportDesignService.batchCreateFmlDesc(threadId,reportIds);
				
			}
		});
		return new EasyResult4FormSubmit(true,threadId);
	}
	
	/**
	 * Returns the service's idea of the report's last caliber.
	 */
	@RequestMapping(value = "getLastCaliber.ajax", params = "f=*.R0101.design")
	@ResponseBody
	public Caliber getLastCaliber(@RequestParam("reportId") String reportId) {
		return reportDesignService.getLastCaliber(reportId);
	}
	
	/**
	 * Returns one caliber by id through the service, not the mapper used elsewhere.
	 */
	@RequestMapping(value = "getCaliber.ajax", params = "f=*.R0101.design")
	@ResponseBody
	public Caliber getCaliber(@RequestParam("caliberId") String caliberId) {
		return reportDesignService.getCaliber(caliberId);
	}
	
	/**
	 * 报表预览
	 * @param caliberId
	 * @return
	 */
	@RequestMapping(value = "reportPreview.ajax", params = "f=*.R0101.design")
	@ResponseBody
	public String reportPreview(@RequestParam("caliberId") String caliberId) {
		// Renders the caliber in preview mode, as the reportPreview loader type does. It first
		// returns text messages when the template, the rows, the columns or the report frequency
		// is missing.
		Caliber caliber = reportMapper.getCaliberById(caliberId);
		if (null == caliber.getExcelTemplate()) {
			return MessagesSupport.getMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.java",null, "请先上传模板！", null);
		}
		List<Row> rows = reportMapper.getRows(caliberId);
		if (CollectionUtils.isEmpty(rows)) {
			return MessagesSupport.getMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.qxvmb",null, "请先定义列属性！", null);
		}
		List<Col> cols = reportMapper.getCols(caliberId);
		if (CollectionUtils.isEmpty(cols)) {
			return MessagesSupport.getMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.qxvmb",null, "请先定义列属性！", null);
		}
		jes.beehive.model.report.Report report = reportService.getReportFromDB(caliberId);
		if (StringUtil.isBlank(report.getReportFreqence())) {
			return MessagesSupport.getMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.qxdybbpd",null, "请先定义报表频度！", null);
		}
		
		// Rows are keyed "key_" plus the real row number for ReleaseTRHandler. For example, row
		// number 12 becomes "key_12".
		Map<String, Row> rowsMap = new HashMap<String, Row>();
		for(Row row: rows){
			rowsMap.put("key_"+row.getRealRowNum(), row);
		}
		return Poi4ExcelUtil.getHtml(new ByteArrayInputStream(caliber.getExcelTemplate()),
				new ReleaseTRHandler(rowsMap),
				new EditTDHandler(report.getStatus1(),LoginManager.getLogin().getUser().getDepartId(),report),report.getVirtualReportId());
	}
	
	/**
	 * 报表计算公式预览
	 * @param operId
	 * @param caliberId
	 * @param dataDate
	 * @param conditionMap
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value="previewCalc.ajax",params = "f=*.R0101.design")
	public Map<String, String> previewCalc(@RequestParam("operId") String operId,
			@RequestParam("caliberId") String caliberId,
			@RequestParam("dataDate") String dataDate,
			@RequestParam Map<String, String> conditionMap) {
		// Runs the chosen calc operate against test data for a date and returns the view data.
		// Engine errors come back as "exception" joined as 【a】，【b】, and a thrown exception comes
		// back as "exception" with its message.
		Map<String, String> result = null;
		jes.beehive.model.report.Report report = reportService.getReportFromDB(caliberId);
        String bankId = JesConfig.getConfigValue(report.getSsId()+".BANK_ID_4_TEST",
			            LoginManager.getLogin().getInstId());
        // The requested date is turned into the data date for the report's frequency by Frequence.
        String ddate = Frequence.getInstance(dataDate, FrequenceType.getTypeByString(report.getReportFreqence())).getDataDate();
        //重建 reportData 
        ReportData reportData = reportService.buildReportDataNoCache(report, ddate,bankId,conditionMap);
        // The context is created from the rebuilt data, with the request's conditions, before calc
        // runs. Errors are read from this context afterwards.
        CalcContext context = Engine.getContextInstance(new TaskContext(), reportData);
        
        try {
            reportData = reportOperateService.calc(operId, report, ddate,bankId, false);
            List<String> errors= (List<String>)context.get(Constant.CALC_CONTEXT_ATTR.errorMsg.name());
            if(!CollectionUtils.isEmpty(errors)){
            	result = new HashMap<String, String>();
            	result.put("exception", "【"+StringUtil.collectionToDelimitedString(errors,"】，【")+"】");
            }else{
            	// With no recorded error, the data returned by calc is turned into the view data
            	// sent back.
            	result = reportService.reportDataToViewData(reportData);
            }
        } catch (Exception e) {
        	logger.error("计算公式解析失败:", e);
			result = new HashMap<String, String>();
			result.put("exception", MessagesSupport.getMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.jjgsjxsb",null, "计算公式解析失败", null) + ":" + e.getMessage());
        }
        
		return result;
	}
	
	/**
	 * 检验校验公式
	 * @param operId
	 * @param caliberId
	 * @param dataDate
	 * @param conditionMap
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value="previewVerify.ajax",params = "f=*.R0101.design")
	public Object previewVerify(@RequestParam("operId") String operId,
			@RequestParam("caliberId") String caliberId,
			@RequestParam("dataDate") String dataDate,
			@RequestParam Map<String, String> conditionMap) {
		
		// Runs the chosen verify operate against test data. The reply holds "resultL" with the
		// verify results and "resultFlag", which is true only when there are none. On errors it
		// holds "exception" instead.
		Map<String, Object> verify = new HashMap<String, Object>();
		jes.beehive.model.report.Report report = reportService.getReportFromDB(caliberId);
        String bankId = JesConfig.getConfigValue(report.getSsId()+".BANK_ID_4_TEST",
			            LoginManager.getLogin().getInstId());
        String ddate = Frequence.getInstance(dataDate, FrequenceType.getTypeByString(report.getReportFreqence())).getDataDate();
        
        //重建 reportData 
        ReportData reportData = reportService.buildReportDataNoCache(report, ddate, bankId,conditionMap);
        CalcContext context = Engine.getContextInstance(new TaskContext(), reportData);
        // Recording is switched on for verify, as in testFormula; previewCalc leaves it unset.
        context.setRecord(true);
        
        try {
        	Map<String, CalcResult> verifyResults = reportOperateService.verify(operId, report, ddate, bankId, false);
        	List<String> errors= (List<String>)context.get(Constant.CALC_CONTEXT_ATTR.errorMsg.name());
            if(!CollectionUtils.isEmpty(errors)){
            	verify.put("exception", "【"+StringUtil.collectionToDelimitedString(errors,"】，【")+"】");
            }else{
            	verify.put("resultL",verifyResults);
            	// For example, two failed checks give two entries in resultL and resultFlag false.
            	verify.put("resultFlag",0==verifyResults.size());
            }
        } catch (Exception e) {
        	logger.error("公式解析失败:", e);
			verify.put("exception", MessagesSupport.getMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.gsjxsb",null, "公式解析失败", null) + ":" + e.getMessage());
        }
        
		return verify;
	}
	
	/**
	 * 初始化公式
	 * @param operId
	 * @param caliberId
	 * @param dataDate
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value="previewInit.ajax",params = "f=*.R0101.design")
	public Object previewInit(@RequestParam("operId") String operId,
			@RequestParam("caliberId") String caliberId,
			@RequestParam("dataDate") String dataDate) {
		// Runs the init formulas of one operate row by row into an empty ReportData and returns
		// the view data. A VOID result instead reloads the stored data, deletes the period's
		// stored and init data, and stops every loop.
		jes.beehive.model.report.Report report = reportService.getReportFromDB(caliberId);
        String bankId = JesConfig.getConfigValue(report.getSsId()+".BANK_ID_4_TEST",
			            LoginManager.getLogin().getInstId());
        String ddate = Frequence.getInstance(dataDate, FrequenceType.getTypeByString(report.getReportFreqence())).getDataDate();
        
        // The data starts empty, so only values written by the formulas below appear in the
        // preview.
        ReportData reportData = new ReportData(report, ddate,bankId);
        CalcContext context = Engine.getContextInstance(new TaskContext(), reportData);
        // The bank id is put in quotes for SQL use. For example, bank id X becomes 'X'.
        context.putValue(Constant.CALC_CONTEXT_ATTR.bankIds.name(), "'" + bankId + "'");
        
        // Formulas come grouped by row id, and that row id is used for every cell write in the
        // group.
        Map<String, List<Formula>> formulaMap = report.getReportDefine().getFormulaAsRow(operId);
        Map<String, String> result = null;
        try {
        	rowLoop:
        	for (Map.Entry<String, List<Formula>> entry : formulaMap.entrySet()) {
				String rowId = entry.getKey();
				for(Formula formula:entry.getValue()){
					// Logging is on only when "<ssId>.<ssId>_BATCH_OPER_LOG" is "Y". For example,
					// ssId "S" reads "S.S_BATCH_OPER_LOG".
					boolean logEnabled = "Y".equals(JesConfig.getConfigValue(report.getSsId()+"."+report.getSsId() + "_BATCH_OPER_LOG", "N"));
					if (logEnabled) {
						logger.info("start --- reportId[" + report.getReportId() + "] bankId[" + bankId + "] dataDate[" + ddate + "] rowId[" + formula.getRowId() + "] colId[" + formula.getColId() + "] formulaType[" + formula.getCalcType() + "] formula[" + formula.getContent() + "]");
					}
					Object calcValue = Engine.calc(formula);
					if (logEnabled) {
						logger.info("end --- reportId[" + report.getReportId() + "] bankId[" + bankId + "] dataDate[" + ddate + "] rowId[" + formula.getRowId() + "] colId[" + formula.getColId() + "] formulaType[" + formula.getCalcType() + "] formula[" + formula.getContent() + "] result[" + calcValue + "]");
					}
					// A null result writes nothing and moves to the next formula.
					if (null == calcValue)
						continue;
					String value = null;
					String colId = formula.getColId();

					if (calcValue == jes.beehive.mvel.function.Void.VOID) {
						reportData = reportService.getReportData(report.getReportId(), ddate, bankId);
						//因为有些初始化公式在（截取公式）不同时点的公式id都是相同的。
						//当选择初始化公式的话，需要删除本期已有的初始化数据。
						reportService.deleteReportData(ddate, bankId, report.getPhysicalTableName());
						// Both the main and the init physical tables are cleared for this date and
						// bank before the labelled break leaves both loops. The reloaded
						// reportData is then what the preview shows.
						reportService.deleteReportData(ddate, bankId, report.getPhysicalInitTableName());
						break rowLoop;
					}
					
					// Each map in the sequence fills one column, starting at the formula's column
					// and moving right with getNextCol. The value is the entry for bankId. For
					// example, three maps starting at C2 fill C2, C3 and C4, and the loop stops
					// early when no next column exists.
					if (calcValue instanceof MultiColMaps) {
						for (Iterator<Map<String, Object>> iterator = ((MultiColMaps)calcValue).iterator(); iterator.hasNext();) {
							Map<String, Object> map = iterator.next();
							CellValue cv = new CellValue(report.getReportDefine().getCell(rowId, colId));
							value = StringUtil.convertToStr((map == null ? null : map.get(bankId)));
							cv.setValueFromDb(value);
							reportData.put(cv);
							Col col = report.getReportDefine().getNextCol(colId);
							if (col == null)
								break;
							colId = col.getColId();
						}
						// The multi-column case has written its cells, so the single-cell write
						// below is skipped.
						continue;
					}

					// A Map result holds values per bank, and only this bank's value is written.
					// Any other result is converted to a string as it is.
					if (calcValue instanceof Map) {
						value = StringUtil.convertToStr((calcValue == null ? null : ((Map)calcValue).get(bankId)));
					} else {
						value = StringUtil.convertToStr(calcValue);
					}

					CellValue cv = new CellValue(report.getReportDefine().getCell(rowId, colId));
					cv.setValueFromDb(value);
					reportData.put(cv);
				
				}
			}
        	
        	// Errors recorded in the context during the loop replace the view data with an
        	// "exception" text.
        	List<String> errors= (List<String>)context.get(Constant.CALC_CONTEXT_ATTR.errorMsg.name());
            if(!CollectionUtils.isEmpty(errors)){
            	result = new HashMap<String,String>();
            	result.put("exception", "【"+StringUtil.collectionToDelimitedString(errors,"】，【")+"】");
            }else{
            	 result = reportService.reportDataToViewData(reportData);
           }
        } catch (Exception e) {
        	// Any exception from the formulas or the deletes gives an "exception" entry with its
        	// message.
        	logger.error("计算公式解析失败:", e);
			result = new HashMap<String,String>();
			result.put("exception", MessagesSupport.getMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.jjgsjxsb",null, "计算公式解析失败", null) + ":" + e.getMessage());
        }
       
		return result;
	}
	
	/**
	 * 导出制度包
	 * @param file
	 * @param ssId
	 * @param bankName
	 * @param makeType
	 * @param reportIds
	 * @param response
	 * @param request
	 */
	@RequestMapping(value = "makeBee.do", params = "f=*.R0101.makeBee")
	public void makeBee(@RequestParam(value="file") final MultipartFile file,
						@RequestParam("ssId") String ssId,
						@RequestParam("bankName") String bankName,
						@RequestParam("makeType") String makeType,
						@RequestParam("reportIds") List<String> reportIds,
						HttpServletResponse response,HttpServletRequest request) {
		// Builds a package for the reports and writes it to the response through the service.
		// Failures are only logged, so the client gets whatever was written before the error.
		try {
			 reportDesignService.makeBee(reportIds, response, bankName,ssId,file,makeType);
		} catch (Exception e) {
			logger.error("导出制度包失败", e);
		}
	}
	/**
	 * 批量导出模板
	 * @param ssId
	 * @param reportIds
	 * @param response
	 * @param request
	 */
	@RequestMapping(value = "makeExcel.do", params = "f=*.R0101.makeExcel")
	public void makeExcel(@RequestParam("ssId") String ssId,
					@RequestParam("reportIds") List<String> reportIds,
					HttpServletResponse response,HttpServletRequest request) {		
		// Exports the templates of the chosen reports through the service, which writes to the
		// response. Exceptions are only logged.
		try {
			 reportDesignService.makeExcel(reportIds, response,ssId);
		} catch (Exception e) {
			logger.error("批量导出失败", e);
		}
	}
	
	/**
	 * Streams a zip with one formula workbook per report, built from each report's first caliber.
	 * A report that fails adds a text entry holding its error message, so the other reports still
	 * export. Reports without a caliber add nothing.
	 */
	@RequestMapping(value = "bacthExportFormula.do", params = "f=*.R0101.bacthExportFormula")
	public void batchExportFormula(@RequestParam("ssId") String ssId,
			@RequestParam("reportIds") List<String> reportIds,
			HttpServletResponse response,HttpServletRequest request) {
		
		response.setContentType("application/zip");
		// The zip name is the subsystem id, "_formula_" and today's date as YYYYMMDD.
		String header = "attachment;filename=" + ssId + "_formula_" + DateUtil.getTodayYYYYMMDD() + ".zip";
		String disposition = "Content-Disposition";
		SafeUtil.executeQuietly("response.addHeader(disposition, header);", new Object[]{"response",response,"disposition",disposition,"header",header});
		
		ZipOutputStream4POI zip = null;
		try {
			// Entry names are encoded as GBK inside the archive.
			zip = new ZipOutputStream4POI(response.getOutputStream());
			zip.setEncoding("GBK");
			
			for (String reportId : reportIds) {
				try {
					List<Caliber> calibers = reportMapper.getCalibers(reportId);
					if (calibers != null && calibers.size() > 0) {
						Caliber caliber = calibers.get(0);
						Workbook wb = Poi4ExcelUtil.getWorkbook(new ByteArrayInputStream(caliber.getExcelTemplate()));
						
						List<Row> rows = reportMapper.getRows(caliber.getCaliberId());
						List<Col> cols = reportMapper.getCols(caliber.getCaliberId());
						
						// The service writes the formulas into the workbook built from the
						// template, given the rows and columns and the flag "N".
						reportDesignService.exportFormula(wb, caliber.getCaliberId(), rows, cols, "N");
						
		    			// The first sheet is removed before the workbook is written, so the entry
		    			// holds only the remaining sheets.
		    			wb.removeSheetAt(0);
		    			zip.putNextEntry(new ZipEntry(reportId + "_formula."+Poi4ExcelUtil.getWorkbookFileType(wb)));
		    			wb.write(zip);
					}
				} catch (Exception e) {
					logger.error(reportId + " 导出报表公式失败!", e);
					// The error entry takes the report id plus a localized file name. A null
					// message is written as the text "null" through String.valueOf.
					zip.putNextEntry(new ZipEntry(reportId + MessagesSupport.getMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.dccwrz",null, "导出失败错误日志.txt", null)));
	    			zip.write(String.valueOf(e.getMessage()).getBytes());
				}
			}
		} catch (IOException e) {
			// An IOException from the zip or the response stream is shown as an alert script and
			// logged.
			response.setContentType("text/html;charset=GBK");
			try {
				response.getWriter().println("<script>alert('" + MessagesSupport.getMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.dcbbsb",null, "导出报表公式失败.失败原因", null) + "：" + e.getMessage() + "');</script>");
				response.flushBuffer();
			} catch (IOException e1) {
				logger.error("导出报表公式失败!", e1);
			}
			logger.error("导出报表公式失败", e);
		} finally {
			// The zip is flushed and its stream closed when it was created. Errors while closing
			// are only logged as warnings.
			try {
				if(zip != null){
					zip.flush();    
					zip.closeStream();
				}
				
			} catch (Exception e) {
				logger.warn(e);
			}
		}
	}
	
	/**
	 * 上传Bee文件
	 */
	@RequestMapping(value = "beeUpload.do", method = RequestMethod.POST, params = "f=*.R0101.beeUpload")
	@ResponseBody
	public String beeUpload(@RequestParam("ssId") final String ssId,
			                @RequestParam("file") final MultipartFile file, 
			                HttpServletResponse response,HttpServletRequest request){
		// Hands an uploaded package to the service with a new UUID, which is returned on success.
		// The service gets the file name, the stream, the copy options from the request and the
		// chosen mode. Any exception's toString becomes the failure message.
		EasyResult4FormSubmit result = null;
		String threadId = UUID.randomUUID().toString();
		if (null != file && 0L < file.getSize()) {
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("initValue", request.getParameter("initValue"));
				map.put("precisionNum", request.getParameter("precisionNum"));
				map.put("baseUnit", request.getParameter("baseUnit"));
				map.put("copyFormula", request.getParameter("copyFormula"));
				map.put("copyReadOnly", request.getParameter("copyReadOnly"));
				map.put("copyPrecisionNum", request.getParameter("copyPrecisionNum"));
				
				// "cover", "update" and "skip" pick the upload type. Any other value leaves it as
				// "". A missing parameter throws inside the try and comes back as a failure
				// result.
				String coverOrskip=request.getParameter("coverOrskip");
				String uploadType="";
				if(coverOrskip.equals("cover")){
					uploadType=ReportConstant.UPLOAD_TYPE.beeUploadCover.toString();
				}
				if(coverOrskip.equals("update")){
					uploadType=ReportConstant.UPLOAD_TYPE.beeUploadUpdate.toString();
				}
				if(coverOrskip.equals("skip")){
					uploadType=ReportConstant.UPLOAD_TYPE.beeUploadSkip.toString();
				}
				
				reportDesignService.beeUpload(ssId,threadId,file.getOriginalFilename(),file.getInputStream(),map,uploadType);
				result = new EasyResult4FormSubmit(true,threadId);
			} catch (Exception e) {
				logger.error("报表模板导入解析失败:", e);
				result = new EasyResult4FormSubmit(false, e.toString());
			}
		} else {
			result = new EasyResult4FormSubmit(false,
					MessagesSupport.getMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.wjwk",null, "文件为空请重新上传！", null));
		}
		return StringUtil.jsonFromObject(result);
	}
	/**
	 * 历史口径上传
	 */
	@RequestMapping(value = "historyUpload.do", method = RequestMethod.POST, params = "f=*.R0101.pastUpload")
	@ResponseBody
	public String historyUpload(@RequestParam("ssId") final String ssId,
			                @RequestParam("file") final MultipartFile file, 
			                HttpServletResponse response,HttpServletRequest request){
		// Imports a history package with a new UUID. The options map holds only historyBee "Y".
		// Only "cover" and "skip" are mapped; any other mode gives an empty upload type.
		EasyResult4FormSubmit result = null;
		String threadId = UUID.randomUUID().toString();
		if (null != file && 0L < file.getSize()) {
			try {
				Map<String, String> map = new HashMap<String, String>();
				String coverOrskip=request.getParameter("coverOrskip");
				String uploadType="";
				if(coverOrskip.equals("cover")){
					uploadType=ReportConstant.UPLOAD_TYPE.beeUploadCover.toString();
				}
				if(coverOrskip.equals("skip")){
					uploadType=ReportConstant.UPLOAD_TYPE.beeUploadSkip.toString();
				}
				map.put("historyBee", "Y");
				reportDesignService.historyUpload(ssId,threadId,file.getOriginalFilename(),file.getInputStream(),map,uploadType);
				result = new EasyResult4FormSubmit(true,threadId);
			} catch (Exception e) {
				logger.error("历史口径导入解析失败:", e);
				result = new EasyResult4FormSubmit(false, e.toString());
			}
		} else {
			result = new EasyResult4FormSubmit(false,
					MessagesSupport.getMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.wjwk",null, "文件为空请重新上传！", null));
		}
		return StringUtil.jsonFromObject(result);
	}
	
	/**
	 * 上传公式文件
	 */
	@RequestMapping(value = "uploadFormulas.do", method = RequestMethod.POST, params = "f=*.R0101.uploadFormulas")
	@ResponseBody
	public String uploadFormulas(@RequestParam("ssId") final String ssId,
			                @RequestParam("flag") final String flag,
			                @RequestParam("file") final MultipartFile file, 
			                HttpServletResponse response,HttpServletRequest request){
		// Passes an uploaded formula file, the flag and the formulas upload type to the service,
		// then replies with the new UUID, or with the exception text when it fails.
		EasyResult4FormSubmit result = null;
		String threadId = UUID.randomUUID().toString();
		if (null != file && 0L < file.getSize()) {
			try {
				String uploadType=ReportConstant.UPLOAD_TYPE.formulasUpload.toString();
				reportDesignService.uploadFormulas(ssId,threadId,file.getOriginalFilename(),file.getInputStream(),flag,uploadType);
				result = new EasyResult4FormSubmit(true,threadId);
			} catch (Exception e) {
				logger.error("公式导入解析失败:", e);
				result = new EasyResult4FormSubmit(false, e.toString());
			}
		} else {
			result = new EasyResult4FormSubmit(false,
					MessagesSupport.getMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.wjwk",null, "文件为空请重新上传！", null));
		}
		return StringUtil.jsonFromObject(result);
	}
	
	/**
	 * 报表的excel导入
	 */
	@RequestMapping(value = "excelUpload.do", method = RequestMethod.POST, params = "f=*.R0101.excelUpload")
	@ResponseBody
	public String excelUpload(@RequestParam("ssId") final String ssId,
			                @RequestParam("file") final MultipartFile file, 
			                HttpServletResponse response,HttpServletRequest request){
		// Passes an uploaded Excel file to the service with the excel upload type and a new UUID.
		// An empty or missing file gives the localized "file is empty" reply.
		EasyResult4FormSubmit result = null;
		String threadId = UUID.randomUUID().toString();
		if (null != file && 0L < file.getSize()) {
			try {
				String uploadType=ReportConstant.UPLOAD_TYPE.excetUpload.toString();
				reportDesignService.excelUpload(ssId,threadId,file.getOriginalFilename(),file.getInputStream(),uploadType);
				result = new EasyResult4FormSubmit(true,threadId);
			} catch (Exception e) {
				logger.error("报表模板导入解析失败:", e);
				result = new EasyResult4FormSubmit(false, e.toString());
			}
		} else {
			result = new EasyResult4FormSubmit(false,
					MessagesSupport.getMessage("queen.src.jes.ioc.web.c.queen.ReportDesignController.wjwk",null, "文件为空请重新上传！", null));
		}
		return StringUtil.jsonFromObject(result);
	}
	
	//支持目标：定义报表公式
	@RequestMapping(value="viewFormula.ajax",method = RequestMethod.POST, params = "f=*.R0101.design")
	@ResponseBody
	public String viewFormula(@RequestParam("caliberId") String caliberId) {
		// Renders the template with every formula of each cell. Unlike the formula mode of
		// loaderTemplate, calc-type formulas are not removed here.
		Caliber caliber = reportMapper.getCaliberById(caliberId);
		jes.beehive.model.report.Report report = reportService.getReportFromDB(caliberId);
		List<Operate> operateList = reportOperateService.getAllOperateList();
		return Poi4ExcelUtil.getHtml(new ByteArrayInputStream(caliber.getExcelTemplate()),null,
				new ViewFormulaTDHandler(report.getReportDefine().getNumKeyOfCells(), operateList),Caliber.getReportIdByCaliberId(caliberId));
	}

	// 查询部门格子
	@RequestMapping(value="viewDeptCell.ajax", method = RequestMethod.POST, params = "f=*.R0101.design")
	@ResponseBody
	public String viewDeptCell(@RequestParam("caliberId") String caliberId) {
		// Renders the template with each cell's department settings and the department list.
		Caliber caliber = reportMapper.getCaliberById(caliberId);
		jes.beehive.model.report.Report report = reportService.getReportFromDB(caliberId);
		List<Map<String, String>> deptList = reportMapper.selectDepartId();
		report.getReportDefine().getNumKeyOfCells();
		return Poi4ExcelUtil.getHtml(new ByteArrayInputStream(caliber.getExcelTemplate()),null,
				new ViewDeptCellTDHandler(report.getReportDefine().getNumKeyOfCells(),deptList),Caliber.getReportIdByCaliberId(caliberId));
	}
	
	//同viewFormula
	@RequestMapping(value="getCellStyle.ajax",method = RequestMethod.POST, params = "f=*.R0101.design")
	@ResponseBody
	public String getCellStyle(@RequestParam("caliberId") String caliberId) {
		// Renders the template with each cell's style settings from the numbered cell map.
		Caliber caliber = reportMapper.getCaliberById(caliberId);
		jes.beehive.model.report.Report report = reportService.getReportFromDB(caliberId);
		return Poi4ExcelUtil.getHtml(new ByteArrayInputStream(caliber.getExcelTemplate()),null,
				new CellStyleTDHandler(report.getReportDefine().getNumKeyOfCells()),Caliber.getReportIdByCaliberId(caliberId));
	}
	
	/**
	 * Writes the engine functions as a JavaScript object for the editor's keyword highlighting. A
	 * name seen twice is written once.
	 */
	@RequestMapping(value="getFunctionDefineJs.html",method = RequestMethod.GET)
	@ResponseBody
	public String getFunctionDefineJs4CodeMirror(){
		StringBuilder builder=new StringBuilder();
		HashSet<String> names = new HashSet<String>();
		builder.append("var beehiveFunctions = {\n");
		for(ExpressModel em:ExpressEngine.getFunctionList()){
			// HashSet.add returns false for a name already written, so that entry is skipped.
			if(names.add(em.getName())){
				builder.append("\"").append(em.getName()).append("\": {type: \"").
					append(em.getName()).append("\", style: \"keyword\"},");
			}
		}
		// Removes the last comma. With an empty function list it removes the newline instead,
		// giving "var beehiveFunctions = {}". For example, functions A, A and B give one entry
		// each for A and B.
		builder.deleteCharAt(builder.length()-1);
		builder.append("}");
		return builder.toString();
	}
}
