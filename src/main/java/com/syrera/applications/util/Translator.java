/*
 * Keeps in-memory phrase tables keyed by direction, such as "en_to_sv", and translates text
 * segments by lookup. load fills the tables from translations_<key>.html files in the translator
 * folder, and save writes them back as HTML tables. translate reads the tables and, in learning
 * mode, records untranslated phrases so a later save lists them. The tables load when the class
 * initializes, and again when setTranslatorFolder changes the folder.
 */
package com.syrera.applications.util;

import com.syrera.util.cache.Cache;
import com.syrera.util.io.CopyStream;
import com.syrera.util.io.FileCache;
import com.syrera.util.xml.ParserXML;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class Translator {

	private static String TRANSLATOR_FOLDER = ".";

	/**
	 * The reload merges the new folder's files into the existing tables without clearing them;
	 * load errors are ignored.
	 */
	public static void setTranslatorFolder(String newValue) {
		if (!newValue.equals(TRANSLATOR_FOLDER)) {
			TRANSLATOR_FOLDER = newValue;
			try {
				load();
			} catch (IOException ex) {
				
			}
		}
	}
	
	// Language Map is From_language_to_to_language

	private static Map<String, Map<String, String>> LANGUAGE_MAPS = null;

	static {
		// Loads from the current directory when the class is initialized.
		getLanguageMap();
	}

	private static Map<String, Map<String, String>> getLanguageMap() {
		if (LANGUAGE_MAPS == null) {
			LANGUAGE_MAPS = new ConcurrentHashMap<String, Map<String, String>>();
			try {
				load();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return LANGUAGE_MAPS;
	}

	/**
	 * Each table is written, sorted by phrase, to translations_<key>.new. Any previous .bak is
	 * deleted, the old .html is renamed to .bak, and the .new file then takes the .html name. The
	 * title turns "en_to_sv" into "Translation from en to sv".
	 */
	public static void save() throws IOException {
		Set<String> languages = new TreeSet<String>(LANGUAGE_MAPS.keySet());
		for (String language : languages) {
			Map<String, String> translations = LANGUAGE_MAPS.get(language);
			Set<String> phrases = new TreeSet<String>(translations.keySet());
			File new_file = new File(TRANSLATOR_FOLDER, "translations_" + language + ".new");
			if (new_file.exists()) {
				new_file.delete();
			}
			PrintWriter writer = new PrintWriter(new_file, "UTF-8");
			writer.print("<html><head><title>Translation from ");
			writer.print(language.replace("_", " "));
			writer.println("</title>");
			writer.println("<META http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/>");
			writer.println("</head>\n<body>\n<p>If required please update Translation without changing Phrase, or add new Phrases and translations</p>");
			writer.println("<table border=\"1\"><tr><th>Phrase</th><th>Translation</th></tr>");
			for (String phrase : phrases) {
				String translation = translations.get(phrase);
				writer.println("<tr><td>");
				writer.println(phrase);
				writer.println("</td><td>");
				writer.println(translation);
				writer.println("</td></tr>");
			}
			writer.println("</table>\n</body>\n</html>");
			writer.close();

			File backup = new File(TRANSLATOR_FOLDER, "translations_" + language + ".bak");
			if (backup.exists()) {
				backup.delete();
			}
			File file = new File(TRANSLATOR_FOLDER, "translations_" + language + ".html");
			if (file.exists()) {
				file.renameTo(backup);
			}
			new_file.renameTo(file);
		}
	}

	/**
	 * The key is the text between the first '_' and ".html", so translations_en_to_sv.html fills
	 * "en_to_sv". Each table row after the first gives a phrase and a translation from its cells.
	 * Markup is reported and stripped, wrapping is collapsed, and rows whose two sides end up
	 * equal are skipped. A failure stops that file, logs the current row and moves on.
	 */
	public static void load() throws IOException {
		
		File dir = new File(TRANSLATOR_FOLDER);
		File[] files = dir.listFiles();
		for (File file : files) {
			String row = null;
			try {
			String name = file.getName();
			if (name.endsWith(".html") && name.startsWith("translations_")) {
				// Load the translation.
				int index1 = name.indexOf("_");
				int index2 = name.indexOf(".html");
				String language = name.substring(index1 + 1, index2);
				Map<String, String> translationMap = LANGUAGE_MAPS.get(language);
				if (translationMap == null) {
					translationMap = new ConcurrentHashMap<String, String>();
					LANGUAGE_MAPS.put(language, translationMap);
				}
				String xml = FileCache.getFile(file);
				xml = ParserXML.extractPCDataM(
						ParserXML.extractElement("table", xml));
				if (xml.startsWith("<tbody")) {
						xml = ParserXML.extractPCData(xml);
				}
				int index = ParserXML.skipElement("tr", xml, 0);
				while (index < xml.length()) {
					row = ParserXML.extractElementM("tr", xml, index);
					String phrase = ParserXML.extractPCData(
							ParserXML.extractElement("td", row));
					index2 = row.indexOf("</td>") + 1;
					// Only the phrase has its quotes turned into &rsquo; and &quot; entities.
					phrase = phrase.replaceAll("'", "&rsquo;").replaceAll("\"", "&quot;");
					String translation = ParserXML.extractPCData(
							ParserXML.extractElement("td", row, index2));
					if (phrase.endsWith("</p>")) {
						phrase = ParserXML.extractPCData(phrase);
					}
					if (translation.endsWith("</p>")) {
						translation = ParserXML.extractPCData(translation);
					}
					if (!"<br>".equals(phrase)) {
						if (phrase.indexOf("<") > -1) {
							System.err.println("ERROR in translation file '" + name + "', phrase contains markup:[" + phrase + "] --> {" + translation + "}");
							phrase = phrase.replaceAll("<[^>^<]*>", "");
							System.err.println("Cleaned phrase:" + phrase);
						}
						if (translation.indexOf("<") > -1) {
							System.err.println("ERROR in translation file '" + name + "', translation contains markup:[" + phrase + "] --> {" + translation + "}");
							translation = translation.replaceAll("<[^>^<]*>", "");
						}
						phrase = unwordWrap(phrase);
						translation = unwordWrap(translation);
						if (!phrase.equals(translation)) {
							translationMap.put(phrase, translation);
						}
					}
					index = ParserXML.skipElement("tr", xml, index);
				}
			}
			} catch (Exception e) {
				System.err.println("[" + row + "]");
				e.printStackTrace();
			}
		}
	}

	private static Cache unwrapCache = null;
	
	private static Cache getCache() {
		if (unwrapCache == null) {
			unwrapCache = Cache.getCache("TRANSLATE_UNWRAP_CACHE");
		}
		return unwrapCache;	
	}
	
	/**
	 * Phrases containing CR, LF or a double space are rebuilt from their words joined by single
	 * spaces, which also drops breaks at either end; other phrases come back unchanged. "Hello\n
	 * world" becomes "Hello world". Results are cached by input.
	 */
	private static String unwordWrap(String phrase) {
		String ans = (String) getCache().get(phrase);
		if (ans == null) {
			if ((phrase.indexOf("\r") <= -1)
					&& (phrase.indexOf("\n") <= -1)
					&& (phrase.indexOf("  ") <= -1)) {
				ans = phrase;
			} else {
				StringBuilder builder = new StringBuilder();
				StringTokenizer st = new StringTokenizer(phrase, "\n\r ");
				String op = "";
				while (st.hasMoreTokens()) {
					builder.append(op);
					op = " ";
					builder.append(st.nextToken());
				}
				ans = builder.toString();
			}
			getCache().put(phrase, ans);
		}
		return ans;
	}

	private static final String OPEN_TEXT = ">";
	private static final String CLOSE_TEXT = "<";

	public static String translate(String text, String from, String to,
			boolean learning) {
		return translate(text, from, to, learning, false);		
	}
	
	/**
	 * &nbsp; becomes a space and the text is trimmed; blank text is returned as is. The lookup
	 * tries the trimmed phrase, then its unwrapped form, and creates an empty table for an unknown
	 * direction. On a miss the original text is used. Whitespace at either end of the input adds
	 * one space there, so " Good " with "Good" mapped to "Bra" gives " Bra ".
	 */
	public static String translate(String text, String from, String to,
			boolean learning, boolean google) {

		if (text.indexOf("&nbsp;") > -1) {
			// replace &nbsp; with space
			text = text.replaceAll("&nbsp;", " ");
		}
		// Strip leading and trailing spaces
		String phrase = text.trim();
		if (phrase.length() == 0) {
			return text;
		}

		Map<String, String> translationMap = getLanguageMap().get(
				from + "_to_" + to);
		if (translationMap == null) {
			LANGUAGE_MAPS.putIfAbsent(from + "_to_" + to, new ConcurrentHashMap<String, String>());
			translationMap = LANGUAGE_MAPS.get(from + "_to_" + to);
		}
		String translation = translationMap.get(phrase);
		if (translation == null) {
			// try fully stripped out.
			phrase = unwordWrap(phrase);
			translation = translationMap.get(phrase);
		}

		if (translation == null) {
			translation = text;
			// Learning skips phrases under 20 characters that are at least half digits, and
			// phrases containing markup or quote characters. "12:30" has length 5 and half 2; its
			// first two digits reach that count, so it is returned untouched and not recorded.
			if (google || learning) {
				int length = phrase.length();
				if (length < 20) {
					int half = length / 2;
					int count = 0;
					for (int i = 0; i < length && count < half; i++) {
						if (Character.isDigit(phrase.charAt(i))) {
							count++;
						}
					}
					if (count >= half) {
						return text;
					}
				}
				for (String bad : NON_TRANSLATE) {
					if (phrase.indexOf(bad) > -1) {
						return text;
					}
				}

				if (learning) {
				   translationMap.put(phrase, translation);
				}
			}
		}

		if (Character.isWhitespace(text.charAt(0))) {
			translation = " " + translation;
		}
		if (Character.isWhitespace(text.charAt(text.length() - 1))) {
			translation = translation + " ";
		}
		return translation;

	}

	/**
	 * Any of these characters keeps a phrase out of the learned table.
	 */
	private static final String[] NON_TRANSLATE = new String[] { ">", "<", "\"", "'", "{", "}", "=" }; 
	
	/**
	 * Sends the URL's query string as the body of an HTTP/1.0 POST to the host on port 80. Returns
	 * the whole reply, status line and headers included, decoded as UTF-8.
	 */
	private static String loadPage(String u)
			throws MalformedURLException, IOException {
		String webPage = null;
		InputStream in = null;
		try {
			URL url = new URL(u);
			Socket s = new Socket(url.getHost(), 80);
			OutputStream request = s.getOutputStream();
			request
					.write(new StringBuilder("POST ")
							.append(url.getPath())
							.append(" HTTP/1.0\n")
							.append("HOST: ")
							.append(url.getHost())
							.append("\n")
							.append(
									"Content-Type: application/x-www-form-urlencoded\n")
							.append("Content-Length: ").append(
									url.getQuery().length()).append("\n\n")
							.append(url.getQuery()).append("\n").toString()
							.getBytes());
			request.flush();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in = s.getInputStream();
			CopyStream.copy(in, out);
			in.close();
			request.close();
			in = null;
			out.close();
			webPage = out.toString("UTF-8");
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ex) {
				}
			}
		}
		return webPage;
	}

	/**
	 * Rewrites every table file in the current folder in sorted form, then prints the lookup of
	 * "Good" from en to sv.
	 */
	public static void main(String[] args) {
		try {
			load();
			save();
		} catch (IOException ex) {
		}
		System.err.println(translate("Good", "en", "sv", false));
	}
	
}
