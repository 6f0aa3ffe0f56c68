// Stand-in for the platform's sign-in service: every request is signed in as the user the
// settings LOGIN_USER_ID, LOGIN_INST_ID, LOGIN_DEPART_ID and LOGIN_LOCALE name.
package jes.pub.web;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import jes.pub.runtime.JesConfig;
import jes.pub.runtime.Login;
import jes.pub.runtime.LoginManager;

public class SignInFilter implements Filter {

	@Override
	public void init(FilterConfig filterConfig) {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		LoginManager.setLogin(new Login(JesConfig.getConfigValue("LOGIN_USER_ID"), JesConfig.getConfigValue("LOGIN_INST_ID"),
				JesConfig.getConfigValue("LOGIN_DEPART_ID"), JesConfig.getConfigValue("LOGIN_LOCALE")));
		try {
			chain.doFilter(request, response);
		} finally {
			LoginManager.setLogin(null);
		}
	}

	@Override
	public void destroy() {
	}
}
