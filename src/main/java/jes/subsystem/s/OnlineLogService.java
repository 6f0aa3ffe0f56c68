/*
 * Appends the log lines of a background job to jes_online_log and reads them back for display.
 * Each writer method passes a level to insert, which stamps the row with the current time as text.
 * insertFinishFlag writes a row with level FINISH, and getOnlineLog reports finished once any such
 * row exists while leaving that row out of the returned lines.
 */
package jes.subsystem.s;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * The log lines of a background job (jes_online_log), kept by the job's thread id. The job's
 * last row is the finish flag: LOG_LEVEL FINISH.
 */
@Service
public class OnlineLogService {

	public static final String FINISH = "FINISH";

	@Autowired
	private JdbcTemplate jdbcTemplate;

	public void info(String threadId, String text, String userId) {
		insert(threadId, "INFO", text, userId);
	}

	public void warn(String threadId, String text, String userId) {
		insert(threadId, "WARN", text, userId);
	}

	public void error(String threadId, String text, String userId) {
		insert(threadId, "ERROR", text, userId);
	}

	/**
	 * Same as info: writes an INFO line.
	 */
	public void insertOnlineLog(String threadId, String text, String userId) {
		insert(threadId, "INFO", text, userId);
	}

	public void insertFinishFlag(String threadId, String userId) {
		// Empty content, since this row only marks the end and is never returned as a line.
		insert(threadId, FINISH, "", userId);
	}

	/** {finished: whether the flag is there, lines: [{time, level, content}] in order}. */
	public Map<String, Object> getOnlineLog(String threadId) {
		List<Map<String, Object>> rows = jdbcTemplate.queryForList(
				"select LOG_TIME, LOG_LEVEL, LOG_CONTENT from jes_online_log where THREAD_ID = ? order by LOG_ID", threadId);
		List<Map<String, Object>> lines = new ArrayList<Map<String, Object>>();
		boolean finished = false;
		for (Map<String, Object> row : rows) {
			// Any FINISH row sets finished wherever it falls in the order; rows after it are still
			// returned as lines.
			if (FINISH.equals(row.get("LOG_LEVEL"))) {
				finished = true;
				continue;
			}
			Map<String, Object> line = new HashMap<String, Object>();
			line.put("time", row.get("LOG_TIME"));
			line.put("level", row.get("LOG_LEVEL"));
			line.put("content", row.get("LOG_CONTENT"));
			lines.add(line);
		}
		Map<String, Object> result = new HashMap<String, Object>();
		// An unknown thread id, or a job with no rows yet, gives finished false and an empty list.
		result.put("finished", finished);
		result.put("lines", lines);
		return result;
	}

	private void insert(String threadId, String level, String text, String userId) {
		// LOG_TIME is second-precision text from the server clock; SimpleDateFormat is not
		// thread-safe, so a new one is made per call.
		jdbcTemplate.update("insert into jes_online_log (THREAD_ID, LOG_LEVEL, LOG_CONTENT, USER_ID, LOG_TIME) values (?, ?, ?, ?, ?)",
				threadId, level, text, userId, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
	}
}
