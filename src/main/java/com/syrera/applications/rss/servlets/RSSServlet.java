/*
 * Serves a user's work queue as an RSS 2.0 feed, and with action=link sends an authenticated user
 * on to a resource start URL for one work item. doGet picks doLink or doDisplayRSS and then
 * redirects, forwards or stops, depending on the target they return. doDisplayRSS calls getQueues,
 * which reads the offered, allocated and started queues through wqClient. getQueues also logs each
 * item id as a SendLogEntry and reports ids logged in the last four days but absent now as no
 * longer available. Each feed item link is built with query parameters, signed with RFC2104 and
 * escaped for XML.
 */
package com.syrera.applications.rss.servlets;

import com.syrera.applications.data.DatabaseUtil;
import com.syrera.applications.data.SendLogEntry;
import com.syrera.applications.data.UserLoginInfo;
import com.syrera.applications.par.servlets.NotifyServlet;
import com.syrera.applications.util.YAWLClientServlet;
import com.syrera.util.security.RFC2104;
import com.syrera.util.xml.ParserXML;
import com.syrera.util.xml.XMLParseError;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.exception.SQLGrammarException;

public class RSSServlet extends YAWLClientServlet {

    /**
     * Pattern for RSS pubDate values; Locale.ENGLISH keeps day and month names in English whatever
     * the server's default locale.
     */
    private static final SimpleDateFormat rfc822DF = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
    /**
     * Values 0 to 2 are the queue numbers passed to getQueuedWorkItems. All four values are also
     * indexes into QUEUE_NAMES, and NO_LONGER_AVAILABLE is only used as such an index.
     */
    public static final int OFFERED = 0;
    public static final int ALLOCATED = 1;
    public static final int STARTED = 2;
    public static final int NO_LONGER_AVAILABLE = 3;

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }

    public void doGet(HttpServletRequest request,
                      HttpServletResponse response)
            throws ServletException, IOException {
        String action = request.getParameter("action");
        String parts[] = request.getRequestURI().split("/");
        System.err.println("parts.length :" + parts.length);
        // find the path segment following "rss"
        int i = 0;
        while (i < parts.length && !"rss".equals(parts[i]))
            i++;
        i++;
        String option = "";
        if (i < parts.length)
            option = parts[i];
        String target;
        // A null target from either branch means the response has already been written or sent as
        // an error, so doGet must not touch it again.
        if ("link".equals(action))
        {
            target = doLink(request, response);
            if (target == null)
                return;
        }
        else
        {
            target = doDisplayRSS(request, response);
        }

        if (target == null)
            return;
        // Absolute http or https targets go to the browser as a redirect; any other target is
        // treated as a path inside this web application and forwarded.
        if (target.startsWith("http") && target.indexOf("://") > -1) {
            response.sendRedirect(response.encodeRedirectURL(target));
            return;
        }
        RequestDispatcher dispatcher = request.getRequestDispatcher(target);
        dispatcher.forward(request, response);
    }

    /**
     * Returns a redirect URL to RESOURCE_START_URL carrying itemid, user_id, password (the login's
     * getSha value) and a parent URL back to this servlet with action=done. The user_id parameter
     * must equal the authenticated username, otherwise a 401 with a Basic challenge is sent and
     * null is returned.
     */
    private String doLink(HttpServletRequest request, HttpServletResponse response)
            throws MalformedURLException, IOException {
        String username = request.getParameter("user_id");

        if (username == null)
            return "/error.jsp";
        // A null result means getLoginInfo has already handled the response, so null is passed up
        // to stop doGet.
        UserLoginInfo authInfo = authUtils.getLoginInfo(request, response, true, true);
        if (authInfo == null)
            return null;
        if (!username.equals(authInfo.getUsername())) {
            response.setHeader("WWW-Authenticate", "Basic realm=\"Work Queue\"");
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return null;
        }
        RFC2104 rfc2104 = authInfo.getRfC2104();
        String url = request.getRequestURL() + "?" + request.getQueryString();
        System.err.println(url + "\t" + rfc2104.isValidURL(url) + "\t" + authInfo.isValid());

        StringBuilder target = new StringBuilder();
        target.append(RESOURCE_START_URL);
        if (RESOURCE_START_URL.indexOf("?") > -1)
            target.append("&itemid=");
        else
            target.append("?itemid=");
        target.append(request.getParameter("workitem"));
        target.append("&user_id=");
        target.append(authInfo.getUsername());
        target.append("&password=");
        target.append(authInfo.getSha());

        target.append("&parent=");

        StringBuffer parent = request.getRequestURL();
        parent.append("?action=done");
        String u = parent.toString();

        // Encoding the parent URL keeps its '?' and '=' from being read as parameters of the
        // target URL itself.
        target.append(URLEncoder.encode(u, "ASCII"));

        return target.toString();
    }

    /**
     * Order matches the queue constants; the names serve as map keys in getQueues and as category
     * text in the feed.
     */
    public static final String QUEUE_NAMES[] = {"Available Work", "Assigned Work", "Work in Progress",
            "No longer available"};

    /**
     * Returns the queue name mapped to the list of workItemRecord XML strings. When
     * trackNoLongerAvailable is true it also returns the "No longer available" list of ids, and
     * stores a send timestamp for every id seen in this run.
     */
    private Map<String, List<String>> getQueues(String username, boolean trackNoLongerAvailable) {
        Date now = new Date();
        Map<String, List<String>> ans = new HashMap<>();
        Map<String, SendLogEntry> thisRun = new HashMap<>();
        long start = System.currentTimeMillis();
        String wqHandle = null;
        try {
            wqHandle = getWQHandle();
            String participant = wqClient.getParticipantFromUserID(username, wqHandle);
            System.err.println(sync(wqHandle));
            String pid = ParserXML.extractAttributeM("id", participant);
            // Queues 0, 1 and 2 are read; the no-longer-available list is built from the database
            // further down, not from the queue client.
            for (int q = OFFERED; q <= STARTED; q++) {
                List<String> list = new ArrayList<>();
                ans.put(QUEUE_NAMES[q], list);
                String queue = wqClient.getQueuedWorkItems(pid, q, wqHandle);
                int index = 0;
                queue = ParserXML.extractPCData(queue);
                String workItem = ParserXML.extractElement("workItemRecord", queue, index);
                // Walks the records by position: skipElement moves the index past the current
                // record, and the loop ends when extractElement returns null.
                while (workItem != null) {
                    list.add(workItem);
                    String id = ParserXML.extractElementM("id", workItem);
                    // thisRun is keyed by item id, so an id found in more than one queue gets only
                    // one log entry.
                    thisRun.put(id, new SendLogEntry(username, id, "rss", "task"));

                    index = ParserXML.skipElement("workItemRecord", queue, index);
                    workItem = ParserXML.extractElement("workItemRecord", queue, index);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            if (wqHandle != null)
                try {
                    returnWQHandle(wqHandle);
                } catch (IOException ex) {
                }
        }
        if (trackNoLongerAvailable) {
            // Four days is 4 × 24 × 60 × 60 × 1000 = 345,600,000 ms; the long literals keep the
            // product out of int overflow.
            Date fourDaysAgo = new Date(now.getTime() - (1000l * 60l * 60l * 24l * 4l));
            List<String> noLongerAvailableList = new ArrayList<>();
            ans.put(QUEUE_NAMES[NO_LONGER_AVAILABLE], noLongerAvailableList);
            try {
                SessionFactory sessionFactory = DatabaseUtil.getSessionFactory();
                Session session = sessionFactory.openSession();


                Query query = session.createQuery("from com.syrera.applications.data.SendLogEntry " +
                        "where message_protocol = :protocol and " +
                        " message_type = :message_type and " +
                        " username = :username and " +
                        " sent_timestamp > :time "
                );
                query.setString("protocol", "rss");
                query.setString("message_type", "task");
                query.setString("username", username);
                query.setTimestamp("time", fourDaysAgo);


                List list = query.list();
                for (Object obj : list) {
                    SendLogEntry lastSeen = (SendLogEntry) obj;
                    String id = lastSeen.getWorkitemId();
                    // An id logged for this user within the window but not seen in this run has
                    // left the user's queues.
                    if (thisRun.get(id) == null)
                        noLongerAvailableList.add(id);

                }
                session.close();
                // A second session and transaction save the current ids with this run's time, so
                // the next poll's four-day query finds them.
                session = sessionFactory.openSession();
                Set<String> keys = thisRun.keySet();
                Transaction t = session.beginTransaction();
                for (String id : keys) {
                    SendLogEntry entry = thisRun.get(id);
                    entry.setSentTimestamp(now);
                    session.saveOrUpdate(entry);
                }
                t.commit();
                session.close();
            } catch (SQLGrammarException error) {
                System.err.println("SQL:" + error.getSQL());
                error.printStackTrace();
            } catch (Throwable t) {
                System.err.println(t.getClass().getName());
                Throwable cause = t.getCause();
                if (cause != null)
                    System.err.println(cause.getClass().getName());
                t.printStackTrace();
            }
        }
        // Integer division reports whole seconds; e.g. 2,750 ms prints as 2.
        System.err.println("Notify processing time:" + ((System.currentTimeMillis() - start) / 1000) + " sec");
        return ans;
    }

    /**
     * Static, so the 30-second throttle in sync is shared by every instance and request.
     */
    private static long lastTimeSync = 0;

    /**
     * Calls the resource service's sync.jsp only when more than 30 whole seconds have passed. With
     * the last call at 0 ms, a call at 31,000 ms syncs, while one at 30,500 ms gives 30 and does
     * not. The time is recorded before the request, so a failed call also starts a new wait.
     */
    private String sync(String wqHandle) {
        long thisTimeSync = System.currentTimeMillis();
        if ((thisTimeSync - lastTimeSync) / 1000 > 30) {
            lastTimeSync = thisTimeSync;
            try {
                String link = YAWL_URL_PREFIX + "/resourceService/sync.jsp";
                URL url = new URL(link);
                InputStream in = url.openStream();
                byte buffer[] = new byte[1024];
                // Only the first read of up to 1024 bytes is logged; the rest of the reply is not
                // read.
                int amount = in.read(buffer);
                if (amount > 0)
                    System.err.println("sync:" + new String(buffer, 0, amount));
                in.close();
                lastTimeSync = System.currentTimeMillis();
            } catch (IOException ex) {
                return "ERROR:" + ex.getMessage();
            }
        }
        return "no sync called";
    }

    /**
     * Writes the feed straight to the response and always returns null, so doGet neither forwards
     * nor redirects. A user_id in the URL flips the two boolean flags passed to getLoginInfo.
     */
    private String doDisplayRSS(HttpServletRequest request, HttpServletResponse response) throws IOException {
        boolean uid_in_url = null != request.getParameter("user_id");
        UserLoginInfo authInfo = authUtils.getLoginInfo(request, response, !uid_in_url, uid_in_url);
        boolean noLoginRequired = "true".equals(request.getParameter("noLoginRequired"));
        if (authInfo == null)
            return null;
        if (!authInfo.isValid()) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return null;
        }

        String username = authUtils.getUsername(request);
        // Only notAvailable=drop turns off no-longer-available tracking; a missing or other value
        // keeps it on.
        boolean trackNoLongerAvalaible = !"drop".equals(request.getParameter("notAvailable"));
        Map<String, List<String>> queues = getQueues(username, trackNoLongerAvalaible);


        //generate RSS Feed
        response.setContentType("application/rss+xml");
        ServletOutputStream out = response.getOutputStream();
        Date now = new Date();
        Date notAvailableDate = null;


        // The pubDate for no-longer-available items is one year ahead for "future", one year back
        // for "past" and now for any other non-drop value. Without the parameter it stays null and
        // those items get no pubDate.
        if (trackNoLongerAvalaible && null != request.getParameter("notAvailable")) {
            Calendar c = Calendar.getInstance();
            if ("future".equals(request.getParameter("notAvailable")))
                c.add(Calendar.YEAR, 1);
            else if ("past".equals(request.getParameter("notAvailable")))
                c.add(Calendar.YEAR, -1);
            notAvailableDate = c.getTime();
        }


        out.println("<?xml version=\"1.0\"?>");
        out.println("<rss version=\"2.0\">");
        out.println("<channel>");
        out.println("<title>Work queue for:" + username + "</title>");
        out.println("<link>" + getURL(request,"/resourceService") + "</link>");
        out.println("<description>items, parameters: optional notAvailable = {drop,past,future}, noLoginRequired = {true,false}" +
                "  </description>");
        out.println("<language>en-us</language>");
        out.println("<pubDate>" + rfc822DF.format(now) + "</pubDate>");
        out.println("<lastBuildDate>" + rfc822DF.format(now) + "</lastBuildDate>");
        out.println("<generator>SyreRa WorkQueue RSS Feed</generator>");
        out.println("<docs>http://cyber.law.harvard.edu/rss/rss.html</docs>");
        out.println("<ttl>5</ttl>");
        // The list for index 3 is null when tracking is off, so that category is skipped.
        for (int i = 0; i < QUEUE_NAMES.length; i++) {
            List<String> list = queues.get(QUEUE_NAMES[i]);
            if (list != null)
                for (String record : list) {

                    try {
                        StringBuilder item = new StringBuilder();
                        String id = ParserXML.extractPCDataM(ParserXML.extractElementM("id", record));
                        String link;
                        String email_auth_token;
                        String title;
                        String caseid;
                        String caseData;
                        Date date;
                        if (NO_LONGER_AVAILABLE == i) {
                            String[] url = request.getRequestURL().toString().split("/");

                            link = url[0] + "//" + url[2] + "/" + url[3] + "/" + "no_longer_available.html";
                            caseid = "";
                            caseData = "";
                            email_auth_token = "N/A";
                            date = notAvailableDate;
                            title = QUEUE_NAMES[i];
                        } else {
                            date = getPublishDate(record);
                            link = ParserXML.extractPCDataM(ParserXML.extractElementM("customform", record));
                            caseid = ParserXML.extractPCDataM(ParserXML.extractElementM("caseid", record));
                            caseData = util.getCaseData(caseid);
                            // The MAC key comes from the case's emailAuthToken element, or
                            // NotifyServlet.BLANK_AUTH_TOKEN when the case data has none.
                            email_auth_token = ParserXML.extractPCData(ParserXML.extractElement("emailAuthToken", caseData));
                            if (email_auth_token == null)
                                email_auth_token = NotifyServlet.BLANK_AUTH_TOKEN;
                            title = id;
                        }


                        if (NO_LONGER_AVAILABLE == i ||
                                matches(request, record)) {
                            item.append("<item>\n");
                            item.append("<title>" + title + "</title>\n");
                            // With no custom form or token, the item links back to this servlet's
                            // link action, signed with the user's own MAC key.
                            if (link == null || email_auth_token == null) {
                                link = request.getRequestURL().toString();
                                if (link.indexOf("?") == -1)
                                    link = link + "?action=link";
                                else
                                    link = link + "&action=link";
                                email_auth_token = authInfo.getMacKey();
                            }
                            StringBuilder buffer = new StringBuilder(link);
                            if (link.indexOf("?") > -1)
                                buffer.append("&workitem=");
                            else
                                buffer.append("?workitem=");

                            buffer.append(id);
                            buffer.append("&rnd=");
                            // The record's hash changes when the record's content changes, so the
                            // link changes too.
                            buffer.append(record.hashCode());
                            if (noLoginRequired)
                                buffer.append("&noLoginRequired=true");
                            buffer.append("&user_id=");
                            buffer.append(authUtils.getUsername(request));

                            //mac link
                            RFC2104 auth = new RFC2104(email_auth_token);
                            link = buffer.toString();
                            // URL_FIND is replaced only when a replacement is configured, is not
                            // blank and is not the text "null".
                            if (EXTERNAL_URL_REPLACE != null && EXTERNAL_URL_REPLACE.trim().length() > 0 &&
                                    !"null".equalsIgnoreCase(EXTERNAL_URL_REPLACE))
                                link = link.replaceFirst(URL_FIND, EXTERNAL_URL_REPLACE);

                            // Signing comes after the host replacement so the MAC covers the final
                            // URL. Escaping '&' comes last because it must not be part of what is
                            // signed.
                            link = auth.macURL(link);
                            link = link.replaceAll("\\&", "\\&amp;");
                            item.append("<link>" + link + "</link>\n");
                            item.append("<description>" + getDescription(QUEUE_NAMES[i], record) + "</description>\n");
                            item.append("<category>" + QUEUE_NAMES[i] + "</category>\n");

                            if (date != null)
                                item.append("<pubDate>" + rfc822DF.format(date) + "</pubDate>\n");
                            item.append("<guid>" + id + "</guid>\n");
                            item.append("</item>\n");
                            out.println(item.toString());
                        }
                    } catch (XMLParseError error) {
                        String message = error.getMessage();
                        // substring(0, 199) keeps at most 199 characters of a long parse message.
                        if (message.length() > 200)
                            message = message.substring(0, 199);
                        System.err.println(message);
                    }
                }
        }
        out.println("</channel>");
        out.println("</rss>");
        return null;

    }

    private String getURL(HttpServletRequest request,String servicePath) {
        String url = request.getRequestURL() + "/";
        int index = url.indexOf("/", 9);
        return url.substring(0, index) + servicePath;
    }

    /**
     * Starts with the category. If the record has specid and specversion, it adds a <br/> and then
     * the name of the specification task whose id attribute matches the part of the work item id
     * after the first ':'. For example, "12.3:Approve_4" looks for task "Approve_4".
     */
    private String getDescription(String category, String workItemXML) throws XMLParseError, IOException {
        StringBuilder ans = new StringBuilder();
        ans.append(category);
        String specid = ParserXML.extractPCData(ParserXML.extractElement("specid", workItemXML));
        String specversion = ParserXML.extractPCData(ParserXML.extractElement("specversion", workItemXML));
        if (specid != null && specversion != null) {
            String spec = util.getSpec(specid, specversion);
            ans.append("\n<br/>\n");
            int index = 0;
            String task = ParserXML.extractElement("task", spec, index);

            String id = ParserXML.extractPCDataM(ParserXML.extractElementM("id", workItemXML));
            id = id.split(":")[1];

            while (task != null &&
                    !ParserXML.extractAttributeM("id", task).equals(id)) {
                index = ParserXML.skipElement("task", spec, index);
                task = ParserXML.extractElement("task", spec, index);
            }
            // No task line is added when no task in the specification matches the id.
            if (task != null) {
                String name = ParserXML.extractPCDataM(ParserXML.extractElementM("name", task));
                ans.append(name);
            }
        }
        return ans.toString();
    }

    /**
     * Uses the latest of the completion, enablement, start and firing times in milliseconds. Empty
     * or unparsable values are ignored, and if none is positive the current time is used.
     */
    private Date getPublishDate(String workItemXML) throws XMLParseError {
        String times[] = new String[4];
        times[0] = ParserXML.extractPCData(ParserXML.extractElement("completionTimeMs", workItemXML));
        times[1] = ParserXML.extractPCData(ParserXML.extractElement("enablementTimeMs", workItemXML));
        times[2] = ParserXML.extractPCData(ParserXML.extractElement("startTimeMs", workItemXML));
        times[3] = ParserXML.extractPCData(ParserXML.extractElement("firingTimeMs", workItemXML));
        long maxTime = 0;
        for (int i = 0; i < times.length; i++) {
            if (times[i] != null && !"".equals(times[i])) {
                try {
                    long time = Long.parseLong(times[i]);
                    if (time > maxTime)
                        maxTime = time;
                } catch (NumberFormatException error) {
                }
            }
        }
        if (maxTime > 0)
            return new Date(maxTime);
        return new Date();
    }

    /**
     * Lists every item except those whose status is "Is parent".
     */
    private boolean matches(HttpServletRequest request, String workItemXML) throws XMLParseError {
        return !"Is parent".equals(ParserXML.extractPCData(ParserXML.extractElement("status", workItemXML)));
    }

    public void destroy() {

    }


}
