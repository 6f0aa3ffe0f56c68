package jes.utils;

/**
 * commons-lang's StringUtils under the project's name.
 */
public class StringUtils extends org.apache.commons.lang.StringUtils {
}
