/*
 * A static block reads jes.properties once, when the class loads. Each lookup then checks the
 * system property first on every call, so a -D setting overrides the file and one set while
 * running takes effect at once.
 */
package jes.pub.runtime;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Settings: a system property, else classpath jes.properties, else the default.
 */
public class JesConfig {

	private static final Logger logger = Logger.getLogger(JesConfig.class);
	private static final Properties props = new Properties();

	static {
		try (InputStream in = JesConfig.class.getClassLoader().getResourceAsStream("jes.properties")) {
			if (in != null) {
				// Read as UTF-8; the plain Properties.load on a stream would read ISO-8859-1.
				props.load(new InputStreamReader(in, "UTF-8"));
			}
		} catch (Exception e) {
			// A failed read only logs, leaving props empty or part-filled, so the missing keys
			// fall back to defaults.
			logger.warn("jes.properties not read", e);
		}
	}

	public static String getConfigValue(String key) {
		return getConfigValue(key, null);
	}

	public static String getConfigValue(String key, String defaultValue) {
		String value = System.getProperty(key);
		if (value == null) {
			value = props.getProperty(key);
		}
		return value == null ? defaultValue : value;
	}

	public static boolean isDevEnv() {
		String dev = getConfigValue("DEV_ENV", "N");
		// DEV_ENV unset gives "N" and false; "TRUE" gives true; "yes" gives false.
		return "Y".equalsIgnoreCase(dev) || "true".equalsIgnoreCase(dev);
	}
}
