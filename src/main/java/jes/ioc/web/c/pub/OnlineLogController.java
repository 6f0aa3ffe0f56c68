package jes.ioc.web.c.pub;

import java.util.Map;

import jes.subsystem.s.OnlineLogService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * The log of a background job, for the online-log windows to poll.
 */
@Controller
public class OnlineLogController {

	@Autowired
	private OnlineLogService onlineLogService;

	/** {finished: true once the job has set its finish flag, lines: [{time, level, content}]}. */
	@RequestMapping("getOnlineLog.ajax")
	@ResponseBody
	public Map<String, Object> getOnlineLog(@RequestParam("threadId") String threadId) {
		return onlineLogService.getOnlineLog(threadId);
	}
}
