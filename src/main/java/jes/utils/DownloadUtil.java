package jes.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletResponse;

public class DownloadUtil {

	/** Marks the response as a UTF-8 download named fileName (set before the body is written). */
	public static void makeResponseHeader(HttpServletResponse response, String fileName) {
		String name;
		try {
			name = URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		response.setContentType("application/octet-stream;charset=UTF-8");
		response.setCharacterEncoding("UTF-8");
		response.setHeader("Content-Disposition", "attachment;filename=\"" + name + "\";filename*=UTF-8''" + name);
	}
}
