/*
 * A Spring view whose modelKey names the single model value written out via toString.
 */
package jes.pub.web;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.view.AbstractView;

/**
 * Writes one model value (named by modelKey) as the whole answer, in UTF-8.
 */
public class ContentView extends AbstractView {

	private String modelKey;

	public void setModelKey(String modelKey) {
		this.modelKey = modelKey;
	}

	@Override
	protected void renderMergedOutputModel(Map<String, Object> model, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Uses AbstractView's configured content type, so the charset comes from that setting.
		response.setContentType(getContentType());
		Object content = model.get(modelKey);
		// A missing or null value writes an empty body rather than the text "null".
		response.getWriter().write(content == null ? "" : content.toString());
	}
}
