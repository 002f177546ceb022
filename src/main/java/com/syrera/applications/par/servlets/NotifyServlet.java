/*
 * Serves links to work items, both from the work queue and from emailed notifications, and keeps
 * one notification daemon per engine URL, user and sender. init merges servlet init parameters
 * with Config overrides into sender, copy and SMTP settings, then checkDaemon finds or starts the
 * shared daemon. doPost routes each request: action=notify only wakes the daemon, a handle goes
 * straight to the form chosen by doFromWorkQueue, and a MAC makes doFromEmail check the signed
 * URL, possibly accept and start the item, and refill the session. Any other request ends on the
 * finished page, and the chosen target is then redirected to or forwarded to.
 */
package com.syrera.applications.par.servlets;

import com.syrera.applications.data.UserLoginInfo;
import com.syrera.applications.par.daemon.NotifyDaemon;
import com.syrera.applications.util.YAWLClientServlet;
import com.syrera.util.Config;
import com.syrera.util.security.RFC2104;
import com.syrera.util.xml.ParserXML;
import com.syrera.util.xml.XMLParseError;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class NotifyServlet extends YAWLClientServlet {
	private NotifyDaemon daemon;
	private String COMPANY_EMAIL_POSTFIX;
	private String EMAIL_SENDER;
	private String EMAIL_PASSWORD;
	private String CC_EMAIL_ACCOUNT;
	private String BCC_EMAIL_ACCOUNT;
	private String FORM_NAME_FILTER;
	private boolean NEED_TO_LOGIN;
	private static Random AUTH_RANDOM = new SecureRandom();
	// The key of links to work items whose data and case data hold no emailAuthToken: a secret drawn at each start.
	public static final String BLANK_AUTH_TOKEN = new BigInteger(160, AUTH_RANDOM).toString(16);
	private static Set<String> ITEM_STATUS_OF_INTREST = new HashSet<String>();
	static {
		ITEM_STATUS_OF_INTREST.add("Enabled");
		ITEM_STATUS_OF_INTREST.add("Executing");
	}
	private Properties SMTP_PROPERTIES;

	/**
	 * Message set as the request's error when the item XML can no longer be found.
	 */
	public static final String COMPLETED_ERROR = "This task may have already been completed or cancelled.";

	/**
	 * Each setting takes its init parameter first and then lets Config override it, so a Config
	 * entry wins; EMAIL_SENDER, for example, falls back through mail.smtp.from, mail.smtp.user and
	 * a literal default before Config is asked.
	 */
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		COMPANY_EMAIL_POSTFIX = config.getInitParameter("COMPANY_EMAIL_POSTFIX");
		if (COMPANY_EMAIL_POSTFIX == null)
			COMPANY_EMAIL_POSTFIX = "";
		COMPANY_EMAIL_POSTFIX = Config.getString("NotifyServlet.COMPANY_EMAIL_POSTFIX", COMPANY_EMAIL_POSTFIX);
		EMAIL_SENDER = config.getInitParameter("EMAIL_SENDER");
		if (EMAIL_SENDER == null)
			EMAIL_SENDER = config.getInitParameter("mail.smtp.from");
		if (EMAIL_SENDER == null)
			EMAIL_SENDER = config.getInitParameter("mail.smtp.user");
		if (EMAIL_SENDER == null)
			EMAIL_SENDER = "yawl";
		EMAIL_SENDER = Config.getString("NotifyServlet.EMAIL_SENDER", EMAIL_SENDER);

		EMAIL_PASSWORD = config.getInitParameter("EMAIL_PASSWORD");
		if (EMAIL_PASSWORD == null)
			EMAIL_PASSWORD = "yawl";
		EMAIL_PASSWORD = Config.getString("NotifyServlet.EMAIL_PASSWORD", EMAIL_PASSWORD);

		if (EMAIL_SENDER.indexOf("@") == -1) {
			EMAIL_SENDER += COMPANY_EMAIL_POSTFIX;
		} else
			if (COMPANY_EMAIL_POSTFIX.length() == 0)
				COMPANY_EMAIL_POSTFIX = EMAIL_SENDER.substring(EMAIL_SENDER.indexOf("@"));

		BCC_EMAIL_ACCOUNT = config.getInitParameter("BCC_EMAIL_ACCOUNT");
		if (BCC_EMAIL_ACCOUNT != null) {
			BCC_EMAIL_ACCOUNT = BCC_EMAIL_ACCOUNT.trim();
			if (BCC_EMAIL_ACCOUNT.length() > 0 && BCC_EMAIL_ACCOUNT.indexOf("@") == -1)
				BCC_EMAIL_ACCOUNT += COMPANY_EMAIL_POSTFIX;
		}
		// The Config value replaces the suffixed one as it stands, so an account given through
		// Config gets no postfix appended; the same holds for CC below.
		BCC_EMAIL_ACCOUNT = Config.getString("NotifyServlet.BCC_EMAIL_ACCOUNT", BCC_EMAIL_ACCOUNT);

		CC_EMAIL_ACCOUNT = config.getInitParameter("CC_EMAIL_ACCOUNT");
		if (CC_EMAIL_ACCOUNT != null) {
			CC_EMAIL_ACCOUNT = CC_EMAIL_ACCOUNT.trim();
			if (CC_EMAIL_ACCOUNT.length() > 0 && CC_EMAIL_ACCOUNT.indexOf("@") == -1)
				CC_EMAIL_ACCOUNT += COMPANY_EMAIL_POSTFIX;
		}

		NEED_TO_LOGIN = "true".equalsIgnoreCase(config.getInitParameter("NEED_TO_LOGIN"));

		// The flag is true only for the text true in any case, and the init value is passed to
		// Config as its default.
		NEED_TO_LOGIN = "true".equalsIgnoreCase(Config.getString("NotifyServlet.NEED_TO_LOGIN", NEED_TO_LOGIN ? "true" : "false"));
		CC_EMAIL_ACCOUNT = Config.getString("NotifyServlet.CC_EMAIL_ACCOUNT", CC_EMAIL_ACCOUNT);

		// Without FORM_NAME_FILTER the servlet's own name is the filter handed to the daemon.
		FORM_NAME_FILTER = config.getInitParameter("FORM_NAME_FILTER");
		if (FORM_NAME_FILTER == null) {
			FORM_NAME_FILTER = config.getServletName();
		}

		// Collects every mail.smtp.* init parameter, then every mail.smtp.* Config name, where
		// Config's value wins and the init parameter is only its default.
		SMTP_PROPERTIES = new Properties();
		Enumeration e = config.getInitParameterNames();
		while (e.hasMoreElements()) {
			String name = (String) e.nextElement();
			if (name.startsWith("mail.smtp.")) {
				SMTP_PROPERTIES.put(name, config.getInitParameter(name));
			}
		}
		Set<String> names = Config.getParameterNames();
		for (String name : names) {
			if (name.startsWith("mail.smtp.")) {
				SMTP_PROPERTIES.put(name, Config.getString(name, config.getInitParameter(name)));
			}
		}

		// The daemon is built from the settings above, so this must come last; an IOException
		// becomes a ServletException and fails init.
		try {
			checkDaemon(config);
		} catch (IOException ex) {
			throw new ServletException(ex.getMessage(), ex);
		}

	}

	/**
	 * The context key joins engine URL prefix, user name and sender, so servlets sharing all three
	 * share one daemon; a missing or dead daemon is replaced by a new one.
	 */
	private void checkDaemon(ServletConfig config) throws IOException {
		String key = "NotifcationServlet_daemon\t" + YAWL_URL_PREFIX + "\t" + USERNAME + "\t" + EMAIL_SENDER;
		ServletContext context = config.getServletContext();
		daemon = (NotifyDaemon) context.getAttribute(key);
		System.err.println("ServletName=" + config.getServletName());

		if (daemon == null || daemon.isAlive() == false) {
			// Checks again under a lock on the class object so two servlets starting together
			// don't both create a daemon for the same key.
			synchronized (NotifyServlet.this.getClass()) {
				daemon = (NotifyDaemon) context.getAttribute(key);
				if (daemon == null || daemon.isAlive() == false) {
					daemon = new NotifyDaemon(YAWL_URL_PREFIX, USERNAME, PASSWORD, SMTP_PROPERTIES, EMAIL_SENDER, EMAIL_PASSWORD, CC_EMAIL_ACCOUNT, BCC_EMAIL_ACCOUNT, URL_FIND, URL_REPLACE, EXTERNAL_URL_REPLACE, COMPANY_EMAIL_POSTFIX,
							FORM_NAME_FILTER, 2);
					config.getServletContext().setAttribute(key, daemon);
				}
			}
		}
	}

	/**
	 * GET and POST are handled alike.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doPost(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		request.setCharacterEncoding("UTF-8");
		String workitem = request.getParameter("workitem");
		String handle = request.getParameter("handle");
		String mac = request.getParameter("MAC");
		String action = request.getParameter("action");
		String complete = request.getParameter("complete");

		// A notify call answers with an empty body and only wakes the daemon.
		if ("notify".equals(action)) {
			response.getOutputStream().close();
			daemon.wakeUp();
			return;
		}
		String target = null;
		//check the URL for incorrect paths
		String uri = request.getRequestURI();
		// A non-JSP path holding /notify/ is redirected with the first /notify/ removed, e.g.
		// /app/notify/task becomes /app/task.
		if (uri.indexOf(".jsp") == -1 && uri.indexOf("/notify/") > -1) {
			response.sendRedirect(response.encodeRedirectURL(uri.replaceFirst("/notify/", "/")));
			return;
		}
		System.err.println("Notify.doPost(" + workitem + "," + handle + "," + mac + "," + action + "," + complete);
		// A handle marks a work-queue request and a MAC an email link; a null target from
		// doFromEmail means login info was missing, so nothing more is done here.
		if (workitem != null && handle != null) {
			HttpSession session = request.getSession();
			session.setAttribute("from_email", "false");
			target = doFromWorkQueue(request);
		} else if (workitem != null && mac != null) {
			HttpSession session = request.getSession();
			session.setAttribute("from_email", "true");
			target = doFromEmail(request, response);
			if (target == null)
				return;
		} else {
			target = doFinish(request);
		}
		if (target.startsWith("http") && target.indexOf("://") > -1) {
			response.sendRedirect(response.encodeRedirectURL(target));
		} else {
			RequestDispatcher dispatcher = request.getRequestDispatcher(target);
			dispatcher.forward(request, response);
			daemon.wakeUp();
		}
	}

	/**
	 * The link's key is the item data's emailAuthToken, else the case data's, else
	 * BLANK_AUTH_TOKEN; on success the session is refilled and doFromWorkQueue picks the form.
	 */
	private String doFromEmail(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String itemid = request.getParameter("workitem");
		String mac = request.getParameter("MAC");
		boolean readonly = "true".equalsIgnoreCase(request.getParameter("READONLY"));
		// The item id must hold a colon, since the part before it is used as the case id.
		if (mac != null && itemid != null && itemid.indexOf(":") > -1) {
			String itemXML = null;
			String data = null;

			try {
				// A read-only view skips this sync and also the login, accept and start steps
				// below.
				if (!readonly)
					util.syncWorkQueues();
				itemXML = util.getExpandedItemXML(itemid);
				// No item XML means the item is gone: a /notify/ URL goes to the page beside it,
				// e.g. /app/notify/x gives /app/task_nolonger_avaliable.jsp.
				if (itemXML == null) {
					request.setAttribute("error", COMPLETED_ERROR);
					String target = request.getRequestURI();
					int index = target.lastIndexOf("/notify/");
					if (index > -1) {
						return target.substring(0, index) + "/task_nolonger_avaliable.jsp";
					}
					return "/system/error.jsp";
				}

				// The id read from the item XML replaces the one from the request.
				itemid = ParserXML.extractPCDataM(ParserXML.extractElement("id", itemXML));
				data = ParserXML.extractPCData(ParserXML.extractElement("data", itemXML));
			} catch (IOException ioe) {
				throw ioe;
			} catch (Exception ex2) {
				ex2.printStackTrace();
				IOException error = new IOException(ex2.getMessage());
				error.initCause(ex2);
				throw error;
			}

			if (data == null) {
				request.setAttribute("error", "task may have been completed");
				String target = request.getRequestURI();
				int index = target.lastIndexOf("/notify/");
				if (index > -1) {
					return target.substring(0, index) + "/task_nolonger_avaliable.jsp";
				}
				return "/system/error.jsp";
			}

			//emailAuthToken			
			String authToken = null;

			try {
				authToken = ParserXML.extractPCData(ParserXML.extractElement("emailAuthToken", data));

				if (authToken == null) {
					// split(":")[0] takes the case id, e.g. 12.1:Task_3 gives 12.1.
					String caseData = util.getCaseData(itemid.split(":")[0]);
					authToken = ParserXML.extractPCData(ParserXML.extractElement("emailAuthToken", caseData));
				}
				if (authToken == null) {
					authToken = BLANK_AUTH_TOKEN;
				}

				RFC2104 auth = new RFC2104(authToken.getBytes());
				// The URL checked is the request URL, a ?, and the raw query string, so the link's
				// query must arrive unchanged.
				StringBuffer buffer = request.getRequestURL();
				buffer.append('?');
				buffer.append(request.getQueryString());
				String url = buffer.toString();
				System.err.println("URL[" + url + "]");

				boolean authOk = auth.isValidURL(url);

				// Login is asked for only once the URL checks out, login is required, the view
				// isn't read-only and noLoginRequired isn't true.
				if (authOk && NEED_TO_LOGIN && !readonly && !"true".equals(request.getParameter("noLoginRequired"))) {
					UserLoginInfo authInfo = authUtils.getLoginInfo(request, response, NEED_TO_LOGIN, false);
					if (authInfo == null)
						return null;
				}

				if (authOk) {
					if (!readonly) {
						String resourceStatus = ParserXML.extractPCDataM(ParserXML.extractElementM("resourceStatus", itemXML));
						System.err.println("ResourceStatus [" + resourceStatus + "]");
						String status = ParserXML.extractPCDataM(ParserXML.extractElementM("status", itemXML));
						System.err.println("Status [" + status + "]");

						// Only a GET for an item not yet Executing tries to claim it, and only an
						// Enabled item is accepted and started, as the participant found for
						// user_id.
						if ("GET".equalsIgnoreCase(request.getMethod()) && !"Executing".equals(status)) {
							//lets acquire handle
							String handle = getWQHandle();
							try {
								if ("Enabled".equals(status)) {
									String userid = request.getParameter("user_id");
									String participant = wqClient.getParticipantFromUserID(userid, handle);
									System.err.println("Participant:" + participant);
									String pid = ParserXML.extractAttributeM("id", participant);
									String result = wqClient.acceptOffer(pid, itemid, handle);

									System.err.println("Result:" + result);
									// After a successful accept, a 200 ms pause comes before the
									// queues are synced; the item is then started whatever the
									// accept result was.
									if (result.startsWith("<success")) {
										try {
											Thread.sleep(200);
										} catch (InterruptedException ex) {
											//ok
										}
										util.syncWorkQueues();
									}

									result = wqClient.startItem(pid, itemid, handle);
									System.err.println("start result:" + result);

									// Reloads the item so the session gets its state after
									// starting.
									itemXML = util.getExpandedItemXML(itemid);
									itemid = ParserXML.extractPCDataM(ParserXML.extractElement("id", itemXML));
								}
							} finally {
								// The handle is given back even when accept or start throws.
								if (handle != null) {
									returnWQHandle(handle);
								}
							}

						}
					}

					HttpSession session = request.getSession();
					// Every session attribute is removed so nothing from an earlier item stays;
					// each value below goes into both session and request.
					clear(session);
					setAttribute(request, "workitem", itemid);
					setAttribute(request, "user_id", request.getParameter("user_id"));
					setAttribute(request, "handle", "from_email");
					setAttribute(request, "itemXML", itemXML);
					setAttribute(request, "from_email", "true");
					setAttribute(request, "source", request.getRequestURL().toString());
					return doFromWorkQueue(request);
				} else {
					request.setAttribute("error", "invalid url");
					return "/system/error.jsp";
				}

			} catch (XMLParseError ex) {
				ex.printStackTrace();
				IOException ioe = new IOException(ex.getMessage());
				ioe.setStackTrace(ex.getStackTrace());
				ioe.initCause(ex);
				throw ioe;
			}

		} else {
			request.setAttribute("error", "invalid request");
			return "/system/error.jsp";
		}
	}

	private void setAttribute(HttpServletRequest request, String name, Object value) {
		HttpSession session = request.getSession();
		session.setAttribute(name, value);
		request.setAttribute(name, value);
	}

	/**
	 * Removes every session attribute, logging each name.
	 */
	private void clear(HttpSession session) {
		Enumeration e = session.getAttributeNames();
		while (e.hasMoreElements()) {
			String name = (String) e.nextElement();
			System.err.println("clearing :" + name);
			session.removeAttribute(name);
		}
	}

	/**
	 * The form is the form parameter, else the path after /notify/, e.g. /app/notify/task.jsp
	 * gives /task.jsp, else the default custom form; the full request URL is stored as
	 * REQUEST_URL.
	 */
	private String doFromWorkQueue(HttpServletRequest request) throws IOException {
		//allow for custom forms, if so use value and continue on.

		String url = request.getRequestURL() + "?" + request.getQueryString();
		request.setAttribute("REQUEST_URL", url);
		String customForm = request.getParameter("form");
		if (customForm == null) {
			customForm = request.getRequestURI();
			String[] parts = customForm.split("/notify/");
			// Two parts only when /notify/ appears once with something after it; /app/notify/
			// gives one part and falls to the default form.
			if (parts.length == 2) {
				customForm = "/" + parts[1];
			} else {
				customForm = "/default_customform.jsp";
			}
		}
		// only a page of this application, outside WEB-INF and META-INF, is shown
		if (!customForm.matches("(?i)(?!/(WEB|META)-INF\\b)(/[\\w-][\\w.;=-]*)+(\\?.*)?")) {
			request.setAttribute("error", "invalid request");
			return "/system/error.jsp";
		}
		return customForm;
	}

	/**
	 * Requests with neither a handle nor a MAC end here.
	 */
	private String doFinish(HttpServletRequest request) throws IOException {
		return "/system/finished.jsp";
	}

}
