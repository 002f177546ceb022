/*
 * Wraps each JSP response in a TranslateResponse, set to UTF-8 HTML with a default language and a
 * learning flag, and after the rest of the chain runs pushes the wrapped output out. When learning
 * is on, destroy saves the Translator.
 */
package com.syrera.applications.par.servlets;

import com.syrera.applications.util.TranslateResponse;
import com.syrera.applications.util.Translator;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Translate extends HttpServlet implements Filter {
	private String DEFAULT_LANGUAGE;
	private boolean LEARNING;
	private String TRANSLATOR_FOLDER;
	
	/**
	 * DEFAULT_LANGUAGE falls back to en, LEARNING is on only for true in any case, and the
	 * Translator folder changes only when TRANSLATOR_FOLDER is given.
	 */
	public void init(FilterConfig filterConfig) throws ServletException {
		DEFAULT_LANGUAGE = filterConfig.getInitParameter("DEFAULT_LANGUAGE");
		if(DEFAULT_LANGUAGE == null)
			DEFAULT_LANGUAGE = "en";
		
		LEARNING = "true".equalsIgnoreCase(filterConfig.getInitParameter("LEARNING"));
		
		TRANSLATOR_FOLDER = filterConfig.getInitParameter("TRANSLATOR_FOLDER");
		if(TRANSLATOR_FOLDER != null)
			Translator.setTranslatorFolder(TRANSLATOR_FOLDER);
	}

	public void doFilter(ServletRequest req, ServletResponse res, FilterChain filterChain) throws ServletException, IOException {
		ServletResponse responseToUse = res;
		
		try{						
			// Only requests whose URI contains .jsp are wrapped; others pass through with the
			// original response.
			if (req instanceof HttpServletRequest && ( ((HttpServletRequest)req).getRequestURI().indexOf(".jsp") >-1)) {	
				HttpServletRequest request = (HttpServletRequest)req;
				HttpServletResponse response = (HttpServletResponse)responseToUse;
				response.setContentType ("text/html; charset=UTF-8");
				request.setCharacterEncoding("UTF8");	
				
				responseToUse = new TranslateResponse(request, response, LEARNING, DEFAULT_LANGUAGE);
			}
			
			filterChain.doFilter(req, responseToUse);
			
			// Content type and encoding are set again before flushOutputStreamOrWriter writes the
			// wrapped output.
			if(responseToUse instanceof TranslateResponse) {
				HttpServletRequest request = (HttpServletRequest)req;
				HttpServletResponse response = (HttpServletResponse)responseToUse;
				response.setContentType ("text/html; charset=UTF-8");
				request.setCharacterEncoding("UTF8");
				
				((TranslateResponse)responseToUse).flushOutputStreamOrWriter();
			}
		} catch (ServletException se) {
			// Errors are logged and rethrown unchanged.
			se.printStackTrace();
			throw se;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			throw ioe;
		}

	}

	/**
	 * A failed save is only logged, so shutdown goes on.
	 */
	public void destroy() {
		try {
			if (LEARNING)
				Translator.save();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	} 		 

}
