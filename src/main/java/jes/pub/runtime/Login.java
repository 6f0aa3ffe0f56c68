package jes.pub.runtime;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jes.pub.entity.Inst;
import jes.pub.entity.User;
import jes.subsystem.dao.InstMapper;

/**
 * The signed-in user: who, at which institution and department, in which locale.
 */
public class Login {

	private static final Map<String, List<Inst>> bankCache = new ConcurrentHashMap<String, List<Inst>>();

	private final String userId;
	private final String instId;
	private final String localeLanguage;
	private final User user;

	public Login(String userId, String instId, String departId, String localeLanguage) {
		this.userId = userId;
		this.instId = instId;
		this.localeLanguage = localeLanguage;
		this.user = new User(departId);
	}

	public String getUserId() {
		return userId;
	}

	public String getInstId() {
		return instId;
	}

	public String getLocaleLanguage() {
		return localeLanguage;
	}

	public User getUser() {
		return user;
	}

	/** A copy to hand to a task that runs on another thread. */
	public Login getNewInstanceBeforeNewThread() {
		return new Login(userId, instId, user.getDepartId(), localeLanguage);
	}

	/**
	 * The institutions under the signed-in user's institution, read once per institution and kept.
	 */
	public static List<Inst> getCachedBank(InstMapper instMapper) {
		Login login = LoginManager.getLogin();
		if (login == null || login.getInstId() == null) {
			return null;
		}
		List<Inst> banks = bankCache.get(login.getInstId());
		if (banks == null) {
			banks = instMapper.selectLowerById(login.getInstId());
			if (banks != null) {
				bankCache.put(login.getInstId(), banks);
			}
		}
		return banks;
	}
}
