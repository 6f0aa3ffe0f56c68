/*
 * Exposes two AJAX endpoints for the column records of one SQL id, both matched only when the
 * request parameter f fits the pattern *.R0120.sqlValue. Listing hands the service's map back
 * unchanged, while updating reports its outcome as an EasyResult4FormSubmit.
 */
package jes.ioc.web.c.queen;

import java.util.Map;

import jes.ioc.entity.beehive.BeehiveSqlIdCol;
import jes.ioc.s.queen.SqlIdColService;
import jes.pub.model.EasyResult4FormSubmit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class SqlIdColController {

	@Autowired
	private SqlIdColService sqlIdColService;
	
	@RequestMapping(value = "getSqlIdColList.ajax", params = "f=*.R0120.sqlValue")
	@ResponseBody
	public Map<String,Object> getSqlIdColList(@RequestParam("sqlId") String sqlId){
		return sqlIdColService.getSqlIdColList(sqlId);
	}

	@RequestMapping(value = "updateSqlIdCol.ajax",params = "f=*.R0120.sqlValue")
	@ResponseBody
	public EasyResult4FormSubmit updateSqlIdCol(BeehiveSqlIdCol beehiveSqlIdCol){
		try{
			sqlIdColService.updateSqlIdCol(beehiveSqlIdCol);
		}catch(Exception e){
			e.printStackTrace();
			// Any exception from the update becomes a failed result whose message is the
			// exception's own message, so the page can show the cause.
			return new EasyResult4FormSubmit(false, e.getMessage());
		}
		return new EasyResult4FormSubmit(true, "");
	}
	
}
