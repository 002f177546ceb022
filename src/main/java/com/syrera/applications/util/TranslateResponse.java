/*
 * Wraps a response so its output stream and writer both feed one lazily created
 * TranslateOutputStream over the real stream, which translates page text when flushed. The default
 * language is also stored as the request attribute DEFUALT_LANGUAGE.
 */
package com.syrera.applications.util;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class TranslateResponse extends HttpServletResponseWrapper {

	protected ServletOutputStream originalServletOutputStream;
	protected ServletOutputStream servletOutputStream;
	protected PrintWriter printWriter;
	HttpServletRequest request;
	boolean learning;
	String default_lang;
	ServletOutputStream out;
	
	public TranslateResponse(HttpServletRequest request, HttpServletResponse response, boolean learning, String default_lang) {
		super(response);
		this.request = request;
		request.setAttribute("DEFUALT_LANGUAGE", default_lang);
		this.learning = learning;
		this.default_lang = default_lang;
		out = null;
	}
	
	@Override
	public PrintWriter getWriter() throws IOException {
		if (printWriter == null) {
			// Encodes UTF-8 into the translating stream, matching the UTF-8 decoding it applies to
			// its buffer.
			printWriter = new PrintWriter(new OutputStreamWriter(getOutputStream(), "UTF-8"));
		}
		return printWriter;
	}

	@Override
	public ServletOutputStream getOutputStream() throws IOException {

		if (servletOutputStream == null) {
			originalServletOutputStream = super.getOutputStream();
			servletOutputStream = new TranslateOutputStream(request, this, originalServletOutputStream, learning, default_lang);
		}

		return servletOutputStream;
	}

	/**
	 * The writer is flushed first so its buffered characters reach the stream before the stream's
	 * flush translates them.
	 */
	public void flushOutputStreamOrWriter() throws IOException {
		if (printWriter != null) {
			printWriter.flush();
		}

		if (servletOutputStream != null) {
			servletOutputStream.flush();
		}
	}

}
