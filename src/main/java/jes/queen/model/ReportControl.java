/*
 * Picks which report-maintenance features are switched on for the running license mode. A static
 * table maps each of the three mode keys to its own set of feature flags. getControlMap reads the
 * license from configuration, takes its mode and returns that mode's flags. getEncryptStr builds a
 * license-style string by encrypting its input and wrapping it in "==".
 */
package jes.queen.model;

import java.util.HashMap;
import java.util.Map;

import jes.pub.runtime.JesConfig;
import jes.pub.runtime.Lisence;
import jes.utils.EncryptUtil;

public class ReportControl {
	
	
	/**
	 * Filled once by the static block and never changed after that; callers receive the inner maps
	 * themselves, not copies.
	 */
	private static final Map<String, Map<String, Boolean>> controlMap =new HashMap<String, Map<String, Boolean>>();
	
	/*
	 *  新增报表：          addReport
	 *	上传报表：          uploadReport
	 *	新增一份空白报表：	 newReport
	 *	全制度Excel：       makeExcel
	 *	制度报表上传：      excelUpload
	 */
	
	static{
		Map<String, Boolean> controlV1Map =new HashMap<String, Boolean>();  //制度维护版本开关
		Map<String, Boolean> controlV2Map =new HashMap<String, Boolean>();  //行内表版本开关
		Map<String, Boolean> controlV3Map =new HashMap<String, Boolean>();  //普通版本开关
		//制度维护版本 所有开关打开
		controlV1Map.put("addReport", true);
		controlV1Map.put("uploadReport", true);
		controlV1Map.put("newReport", true);
		controlV1Map.put("makeExcel", true);//制度上传和下载接口打开
		controlV1Map.put("excelUpload", true);//制度上传excel
		//行内表版本 只有新增报表入口关闭，其他功能不变
		controlV2Map.put("addReport", true);
		controlV2Map.put("uploadReport", true);
		controlV2Map.put("newReport", false);
		controlV2Map.put("makeExcel", true);//制度上传和下载接口打开
		controlV2Map.put("excelUpload", true);//制度上传excel
		//普通版本 只保留上传报表
		controlV3Map.put("addReport", false);
		controlV3Map.put("uploadReport", true);
		controlV3Map.put("newReport", false);
		controlV3Map.put("makeExcel", false);//制度上传和下载接口关闭
		controlV3Map.put("excelUpload", false);//制度上传excel
		//开关以授权模式为键存放到map里面
		controlMap.put("制度维护", controlV1Map);
		controlMap.put("行内表", controlV2Map);
		controlMap.put("普通使用", controlV3Map);
	}
	
	/**
	 * A mode that is not in the table falls back to the plain-use flags, where only uploadReport
	 * is true.
	 */
	public static Map<String, Boolean> getControlMap() {
		Lisence lisence = Lisence.valueOf(JesConfig.getConfigValue("JES_QUEEN_LISENCE"));
		String mode = lisence.getMode();
		Map<String, Boolean> theMap = controlMap.get(mode);
		if(theMap==null){ //找不到对应值默认用普通版本
			theMap = controlMap.get("普通使用");
		}
		return theMap;
	}
	
	public static String getEncryptStr(String str){
		String bankName = EncryptUtil.encrypt(str);
		// Example: if encryption returns X, the result is "==X==".
		String lisence = "=="+bankName+"==";
		return lisence;
	}
}
