package jes.pub.web;

import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.core.Ordered;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.ViewResolver;
import org.springframework.web.servlet.view.AbstractView;

/**
 * The last view resolver: a controller may return a message in place of a view name, so a name
 * that no view bean has is written as the answer's text, text/html in UTF-8.
 */
public class TextViewResolver implements ViewResolver, Ordered {

	public View resolveViewName(final String viewName, Locale locale) {
		return new AbstractView() {
			@Override
			protected void renderMergedOutputModel(Map<String, Object> model, HttpServletRequest request,
					HttpServletResponse response) throws Exception {
				response.setContentType("text/html;charset=UTF-8");
				response.getWriter().write(viewName);
			}
		};
	}

	public int getOrder() {
		return Ordered.LOWEST_PRECEDENCE;
	}
}
