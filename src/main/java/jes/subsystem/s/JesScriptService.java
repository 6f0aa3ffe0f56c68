package jes.subsystem.s;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Scripts (e.g. SQL) kept in jes_script by id, subsystem and type.
 */
@Service
public class JesScriptService {

	@Autowired
	private JdbcTemplate jdbcTemplate;

	/** The script's text, or null when there is none. */
	public String getScriptContent(String scriptId, String ssId, String scriptType) {
		List<String> scripts = jdbcTemplate.queryForList(
				"select SCRIPT_CONTENT from jes_script where SCRIPT_ID = ? and SS_ID = ? and SCRIPT_TYPE = ?",
				String.class, scriptId, ssId, scriptType);
		return scripts.isEmpty() ? null : scripts.get(0);
	}
}
