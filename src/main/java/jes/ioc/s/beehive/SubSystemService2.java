package jes.ioc.s.beehive;

import java.util.List;
import java.util.Map;

import jes.subsystem.s.JdbcSupportDAO;
import jes.utils.StringUtil;

import org.springframework.stereotype.Service;

@Service
public class SubSystemService2 {

	/** The subsystems as a JSON array for a page store: [{"ssId":…,"ssName":…}, …], by id. */
	public String getSsIdList() {
		List<Map<String, Object>> list = JdbcSupportDAO.getJdbcTemplate()
				.queryForList("select SS_ID as ssId, SS_NAME as ssName from jes_subsystem order by SS_ID");
		return StringUtil.jsonFromObject(list);
	}
}
