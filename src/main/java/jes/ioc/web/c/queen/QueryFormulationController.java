package jes.ioc.web.c.queen;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jes.beehive.entity.design.QueryFormula;
import jes.ioc.s.queen.QueryFormulationService;
import jes.pub.model.EasyResult4FormSubmit;
import jes.utils.StringUtil;
import jes.utils.TextTemplateUtil;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

/**
 * 查询公式设置
 * 
 */
@Controller
public class QueryFormulationController {

	/**
	 * Logs only the IOException raised while reading an uploaded import file.
	 */
	private static final Logger logger = Logger.getLogger(QueryFormulationController.class);

	public static final String VM_PATH = "vm/queen/";

	@Autowired
	private QueryFormulationService formulationService;

	/**
	 * 查询公式设置界面
	 * @param model
	 * @param ssId
	 * @return
	 */
	@RequestMapping(value = "queryFormulation.do", params = "f=*.R1104.queryFormulation")
	public String queryFormulation(ModelMap model, @RequestParam("ssId") String ssId) {
		// The template sees only ssId, so the generated script is bound to the subsystem chosen in
		// the request.
		Map<String, Object> m = new HashMap<>();
		m.put("ssId", ssId);
		// The page body is script text merged from the classpath template and handed to the
		// "nojspDownload" view under "content".
		model.put("content", TextTemplateUtil.mergingByClassPath(VM_PATH + "queryFormulation.js", m));
		return "nojspDownload";
	}

	/**
	 * 获取查询公式列表
	 * @param ssId
	 * @param start
	 * @param limit
	 * @param conditionMap
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = "queryFormula.ajax", params = "f=*.R1104.queryFormulation")
	public Map<String, Object> listQueryFormula(@RequestParam("ssId") String ssId, @RequestParam("start") int start, @RequestParam("limit") int limit,
			@RequestParam Map<String, String> conditionMap) {
		HashMap<String, Object> result = new HashMap<>();
		// Overwrites any ssId already in the request map, so both the list and the count are
		// filtered by the same subsystem.
		conditionMap.put("ssId", ssId);
		List<QueryFormula> queryFormulas = formulationService.listQueryFormula(start, limit, conditionMap);
		// The count gets the same conditions as the list but no page bounds, so it is the total of
		// all matching rows whatever page is asked.
		int count = formulationService.countQueryFormula(start, limit, conditionMap);
		result.put("count", count);// 总记录数
		result.put("listQueryFormula", queryFormulas);
		return result;
	}

	/**
	 * 获取公式类型
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = "getFormulaType.ajax", params = "f=*.R1104.queryFormulation")
	public List<Map<String, Object>> getFormulaType() {
		List<Map<String, Object>> list = formulationService.getFormulaType();
		return list;
	}

	/***
	 * 导入公式
	 * @param request
	 * @param file 导入文件
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = "importExcel.do", params = "f=*.R1104.queryFormulation")
	public String importExcel(HttpServletRequest request, @RequestParam("formula") MultipartFile file) {
		EasyResult4FormSubmit result = null;
		try {
			// When the file part is missing or empty nothing is imported, and the result is a failure.
			if (null != file && file.getSize() > 0) {
				result = formulationService.importExcel(file.getInputStream());
			} else {
				result = new EasyResult4FormSubmit(false, "导入失败");
			}
		} catch (IOException e) {
			// An IOException from opening or reading the upload becomes a failure result instead
			// of an error response.
			result = new EasyResult4FormSubmit(false, "导入失败");
			logger.error("importExcel(HttpServletRequest, MultipartFile)", e);
		}
		return StringUtil.jsonFromObject(result);
	}

	/***
	 * 导出公式
	 * @param response
	 * @param ssId
	 */
	@RequestMapping(value = "exportExcel.do", params = "f=*.R1104.queryFormulation")
	public void exportExcel(HttpServletResponse response, @RequestParam("ssId") String ssId) {
		// The service writes the export straight into the response; this handler returns no view.
		formulationService.exportExcel(response, ssId);
	}
}
