package jes.pub.runtime;

/**
 * Holds the signed-in user of the current thread.
 */
public class LoginManager {

	private static final ThreadLocal<Login> current = new ThreadLocal<Login>();

	public static Login getLogin() {
		return current.get();
	}

	/** null clears the thread's login. */
	public static void setLogin(Login login) {
		if (login == null) {
			current.remove();
		} else {
			current.set(login);
		}
	}

	public static String getUserId() {
		Login login = current.get();
		return login == null ? null : login.getUserId();
	}
}
