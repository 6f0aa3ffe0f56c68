/*
 * Reads and updates the column settings of one SQL id through BeehiveSqlIdColMapper:
 * getSqlIdColList wraps the rows for sqlId in a map under the key "data", and updateSqlIdCol
 * writes one row by its primary key.
 */
package jes.ioc.s.queen;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jes.ioc.dao.beehive.BeehiveSqlIdColMapper;
import jes.ioc.entity.beehive.BeehiveSqlIdCol;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SqlIdColService {
	
	@Autowired
	private BeehiveSqlIdColMapper beehiveSqlIdColMapper;
	
	public Map<String,Object> getSqlIdColList(String sqlId){
		Map<String,Object> result = new HashMap<String,Object>();
		List<BeehiveSqlIdCol> dataList = beehiveSqlIdColMapper.selectBySqlId(sqlId);
		result.put("data", dataList);
		return result;
	}
	
	public void updateSqlIdCol(BeehiveSqlIdCol beehiveSqlIdCol) throws Exception{
		beehiveSqlIdColMapper.updateByPrimaryKey(beehiveSqlIdCol);
	}
}
