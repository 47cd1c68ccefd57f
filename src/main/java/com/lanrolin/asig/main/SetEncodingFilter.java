package com.lanrolin.asig.main;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * 为请求设置字符编码的过滤器.
 * 
 */
public class SetEncodingFilter implements Filter {

	// The default character encoding to set for requests
	protected String encoding = null;

	// The filter configuration object we are associated with
	protected FilterConfig filterConfig = null;

	// Should a character encoding specified by the client be ignored?
	protected boolean ignore = true;

	public void destroy() {
		this.encoding = null;
		this.filterConfig = null;
	}

	/**
	 * Setting the encoding only takes effect before the request body or parameters are read, so
	 * this must run ahead of the rest of the chain.
	 */
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		// Conditionally select and set the character encoding to be used
		if (ignore || (request.getCharacterEncoding() == null)) {
			String localEncoding = selectEncoding(request);
			// With no encoding init parameter this stays null and the request is left unchanged.
			if (localEncoding != null)
				request.setCharacterEncoding(localEncoding);
		}
		chain.doFilter(request, response);
	}

	public void init(FilterConfig filterConfig){
		this.filterConfig = filterConfig;
		this.encoding = filterConfig.getInitParameter("encoding");
		String value = filterConfig.getInitParameter("ignore");
		// A missing parameter, "true" or "yes" (any case) ignores the client's encoding; any other
		// value applies the configured one only when the client sent none.
		if (value == null)
			this.ignore = true;
		else if (value.equalsIgnoreCase("true"))
			this.ignore = true;
		else if (value.equalsIgnoreCase("yes"))
			this.ignore = true;
		else{
			this.ignore = false;
		}
	}

	protected String selectEncoding(ServletRequest request) {
		return (this.encoding);
	}

}
