package jes.subsystem.s;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;

/**
 * Static access to the messageSource bean (messages.properties).
 */
@Component
public class MessagesSupport {

	private static MessageSource messageSource;

	@Autowired
	public MessagesSupport(MessageSource source) {
		messageSource = source;
	}

	/** The message of key in locale (the default locale when null), else defaultMessage. */
	public static String getMessage(String key, Object[] args, String defaultMessage, Locale locale) {
		if (messageSource == null || key == null) {
			return defaultMessage;
		}
		return messageSource.getMessage(key, args, defaultMessage, locale == null ? Locale.getDefault() : locale);
	}

	/** For log and audit texts: the message, or the key itself when there is none. */
	public static String getLoggerMessage(String key, Object[] args) {
		return getMessage(key, args, key, null);
	}
}
