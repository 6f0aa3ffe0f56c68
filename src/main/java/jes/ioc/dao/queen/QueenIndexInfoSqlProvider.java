/*
 * Builds SELECT statements over jes_index_info, each passing its template and the caller's map to
 * JdbcUtil.makeSqlCondition, which returns the final SQL string. The (1=1) keeps the WHERE clause
 * valid SQL when the ${condition} placeholder is left empty, and rows always come back ordered by
 * INDEX_CODE.
 */
package jes.ioc.dao.queen;

import java.util.Map;

import jes.utils.JdbcUtil;

public class QueenIndexInfoSqlProvider {
	public String getIndexInfoTreeByKmFlag(Map<String, String> map){
		String sql = "SELECT INDEX_CODE ,INDEX_NAME,PARENT_CODE,KM_FLAG,SUBJECT_TYPE ,FREQ " + 
					" from jes_index_info " +
					" where (1=1) ${condition} " +  
					"  order by INDEX_CODE";
		return JdbcUtil.makeSqlCondition(map, sql);
	}
	
	
	/**
	 * Uses the same template as getIndexInfoTreeByKmFlag, so the two differ only in the map the
	 * caller supplies.
	 */
	public String getIndexInfoTreeByInd(Map<String, String> map){
		String sql = "SELECT INDEX_CODE ,INDEX_NAME,PARENT_CODE,KM_FLAG,SUBJECT_TYPE ,FREQ " + 
					" from jes_index_info " +
					" where (1=1) ${condition} " +  
					"  order by INDEX_CODE";
		return JdbcUtil.makeSqlCondition(map, sql);
	}
	
	/**
	 * Differs from the tree queries only by also selecting V0, V1 and V2, giving the grid three
	 * extra columns per row.
	 */
	public String getIndexInfoFormGrid(Map<String, String> map){
		String sql = "SELECT INDEX_CODE ,INDEX_NAME,PARENT_CODE,KM_FLAG,SUBJECT_TYPE,FREQ,V0,V1,V2  " + 
					" from jes_index_info " +
					" where (1=1) ${condition} " +  
					"  order by INDEX_CODE";
		return JdbcUtil.makeSqlCondition(map, sql);
	}
	
}
