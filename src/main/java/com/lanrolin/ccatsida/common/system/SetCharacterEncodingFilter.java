/*
 * Servlet filter that sets each request's character encoding from the "encoding" init parameter
 * before passing the request on. Servlet and I/O errors from the rest of the chain are logged to
 * the servlet context and rethrown.
 */
package com.lanrolin.ccatsida.common.system;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;

public class SetCharacterEncodingFilter extends HttpServlet implements Filter {
    private FilterConfig filterConfig;
    private String encoding;
    private boolean ignore = true;

    public void init(FilterConfig filterConfig) {
        this.filterConfig = filterConfig;
        encoding = filterConfig.getInitParameter("encoding");
        // A missing ignore parameter, or any value other than "true", sets ignore to false and
        // replaces the field's initial true.
        ignore = Boolean.valueOf(filterConfig.getInitParameter("ignore")).
                 booleanValue();
    }

    public void doFilter(ServletRequest request, ServletResponse response,
                         FilterChain filterChain) throws IOException, ServletException {
        try {
            // With ignore on, the encoding is forced on every request; otherwise only requests
            // with no declared encoding get it.
            if (ignore || (request.getCharacterEncoding() == null)) {
                request.setCharacterEncoding(encoding);
            }
            filterChain.doFilter(request, response);
        } catch (ServletException ce) {
            filterConfig.getServletContext().log(ce.getMessage());
            throw ce;
        } catch (IOException ie) {
            filterConfig.getServletContext().log(ie.getMessage());
            throw ie;
        }
    }

    public void destroy() {
    }
}
