/*
 * Buffers everything written to a servlet response. On each flush it splits the UTF-8 text at '<'
 * and '>', so markup passes through while the text between tags goes to Translator.
 * TranslateResponse wraps the real stream with it. outputRow carries an unfinished segment from
 * one flush to the next, and close writes that remainder out untranslated.
 */
package com.syrera.applications.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;

public class TranslateOutputStream extends ServletOutputStream {

	private static final String OPEN_TEXT = ">";
	private static final String CLOSE_TEXT = "<";

	private HttpServletRequest request;
	private OutputStream out;
	private StringBuilder outputRow;
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private TranslateResponse response;
	private boolean firstWrite;
	private String default_lang;
	private boolean learning;

	public TranslateOutputStream(HttpServletRequest request, TranslateResponse response, OutputStream out, boolean learning, String default_lang) {
		this.request = request;
		this.out = out;
		this.outputRow = new StringBuilder();
		this.learning = learning;
		this.default_lang = default_lang;
		this.response = response;
		this.firstWrite = true;
	}

	/**
	 * For "<b>Hello</b>": '<' sends the empty row to translate and starts "<"; "b" and '>' emit
	 * "<b>"; "Hello" builds up until the next '<' translates it; "/b" and '>' emit "</b>".
	 * Content-Language is set only on the first call, and only for a 2- or 5-character language.
	 */
	private void process() throws IOException {
		String language = (String)request.getAttribute("language");
		if (language != null && firstWrite && (language.length() == 2 || language.length() == 5)) {
			// Only set the content language on the first write
			response.setHeader("Content-Language", language);	
		}
		firstWrite = false;
		String text = buffer.toString("UTF-8");
		buffer.reset();
		StringTokenizer tokenizer = new StringTokenizer(text, "><", true);
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			if (OPEN_TEXT.equals(token)) {
				outputRow.append(token);
				output(outputRow.toString());
				outputRow.setLength(0);
			} else if (CLOSE_TEXT.equals(token)) {
				translate(outputRow.toString());
				outputRow.setLength(0);
				outputRow.append(token);
			} else {
				outputRow.append(token);
			}
		}
		
	}
	
	/**
	 * The language comes from the request attribute, else the _lang parameter, else the default,
	 * cut at the first '-' and then ','. So "sv-SE,en" becomes "sv" and is stored as the
	 * attribute. The default language, or one outside 2 to 5 characters, passes through unchanged.
	 */
	private void translate(String text) throws IOException {
		String language = (String)request.getAttribute("language");
		if (language == null) {
			language = request.getParameter("_lang");
			if (language == null) {
				language = default_lang;
			}
			language = language.split("-")[0];
			language = language.split(",")[0];	
			request.setAttribute("language", language);
		}

		if (default_lang.equals(language) || language.length() < 2 || language.length() > 5) {
			output(text);
		} else {
			output(Translator.translate(text, default_lang, language, learning));
		}
	}
	private void output(String text) throws IOException {
		byte [] data;
		try {
			data = text.getBytes("UTF-8");
		} catch (UnsupportedEncodingException ex) {
			data = text.getBytes();
		}
		out.write(data);
	}
	
	@Override
	public void flush() throws IOException {
		process();
		out.flush();
		super.flush();
	}

	@Override
	public void close() throws IOException {
		// flush runs first, so buffered bytes are processed before the leftover row is written.
		flush();
		output(outputRow.toString());
		out.flush();
		out.close();
		super.close();
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		buffer.write(b, off, len);
	}

	@Override
	public void write(int b) throws IOException {
		buffer.write(b);
	}
}
