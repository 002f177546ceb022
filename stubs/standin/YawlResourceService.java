/*
 * Stand-in for YAWL's resource service (YAWL is a workflow server that can't be had here).
 * A small HTTP server that answers WorkQueueGatewayClient's requests at /resourceService/workqueuegateway
 * and /resourceService/sync.jsp from an XML data file (sample: stubs/yawl-data.xml), keeping the changes
 * made since: offers accepted, items started.
 * Start: java -cp target/classes standin.YawlResourceService stubs/yawl-data.xml 8090
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class YawlResourceService {
    private static final String[] QUEUES = {"Offered", "Allocated", "Started"};
    private final File file;
    private final Set<String> handles = new HashSet<>();
    private long loaded;
    private Element root;
    private HttpServer server;

    public YawlResourceService(File file) {
        this.file = file;
    }

    public static void main(String[] args) throws Exception {
        YawlResourceService service = new YawlResourceService(new File(args[0]));
        service.load();
        int port = service.start(args.length > 1 ? Integer.parseInt(args[1]) : 8090);
        System.out.println("YAWL resource service stand-in at http://localhost:" + port + "/resourceService");
    }

    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/resourceService/workqueuegateway", exchange -> answer(exchange, gateway(parameters(exchange))));
        server.createContext("/resourceService/sync.jsp", exchange -> answer(exchange, sync()));
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // Reads the data file; the participants' passwords are kept as YAWL keeps them, Base64 of their SHA.
    public synchronized void load() throws Exception {
        loaded = file.lastModified();
        root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
        for (Element participant : children("participant")) {
            Element password = child(participant, "password");
            password.setTextContent(sha(password.getTextContent()));
        }
    }

    private synchronized String sync() {
        try {
            if (file.lastModified() != loaded) {
                load();
            }
            return "<success/>";
        } catch (Exception ex) {
            return failure(ex.toString());
        }
    }

    private synchronized String gateway(Map<String, String> p) {
        String action = p.get("action");
        if ("connect".equals(action)) {
            Element service = children("service").get(0);
            if (service.getAttribute("userid").equals(p.get("userid")) && service.getAttribute("password").equals(p.get("password"))) {
                return newHandle();
            }
            return failure("Invalid user or password");
        }
        if (!handles.contains(p.get("sessionHandle"))) {
            return failure("Invalid or expired session");
        }
        Element participant = find("participant", "id", p.get("participantid"));
        Element item = find("workItemRecord", "id", p.get("itemid"));
        String userid = participant == null ? null : text(participant, "userid");
        switch (String.valueOf(action)) {
            case "disconnect":
                handles.remove(p.get("sessionHandle"));
                return "<success/>";
            case "synchroniseCaches":
                return sync();
            case "userlogin":
                Element user = find("participant", "userid", p.get("userid"));
                String password = "true".equals(p.get("encrypt")) ? sha(p.get("password")) : p.get("password");
                return user != null && text(user, "password").equals(password) ? newHandle() : failure("Invalid user or password");
            case "getAllParticipants":
                StringBuilder all = new StringBuilder("<participants>");
                children("participant").forEach(each -> all.append(xml(each)));
                return all.append("</participants>").toString();
            case "getParticipantFromUserID":
                Element named = find("participant", "userid", p.get("userid"));
                return named == null ? failure("Unknown userid") : xml(named);
            case "getQueuedWorkItems":
                StringBuilder queue = new StringBuilder("<workItemRecords>");
                String status = QUEUES[Integer.parseInt(p.get("queue"))];
                for (Element record : children("workItemRecord")) {
                    String holders = status.equals("Offered") ? record.getAttribute("offeredTo") : record.getAttribute("allocatedTo");
                    if (userid != null && status.equals(text(record, "resourceStatus")) && Arrays.asList(holders.split("\\s+")).contains(userid)) {
                        queue.append(record(record));
                    }
                }
                return queue.append("</workItemRecords>").toString();
            case "getWorkItem":
                return item == null ? failure("Unknown work item") : record(item);
            case "getCaseData":
                Element caseElement = find("case", "id", p.get("caseid"));
                return caseElement == null ? failure("Unknown case") : xml(child(caseElement, "data"));
            case "getSpecData":
                for (Element spec : children("specification")) {
                    if (spec.getAttribute("id").equals(p.get("specidentifier")) && spec.getAttribute("version").equals(p.get("specversion"))) {
                        return xml(spec);
                    }
                }
                return failure("Unknown specification");
            case "acceptOffer":
                if (item == null || userid == null || !"Offered".equals(text(item, "resourceStatus"))
                        || !Arrays.asList(item.getAttribute("offeredTo").split("\\s+")).contains(userid)) {
                    return failure("Work item is not offered to this participant");
                }
                item.setAttribute("offeredTo", "");
                item.setAttribute("allocatedTo", userid);
                child(item, "resourceStatus").setTextContent("Allocated");
                return "<success/>";
            case "startItem":
                if (item == null || userid == null || !"Allocated".equals(text(item, "resourceStatus")) || !userid.equals(item.getAttribute("allocatedTo"))) {
                    return failure("Work item is not allocated to this participant");
                }
                child(item, "resourceStatus").setTextContent("Started");
                child(item, "status").setTextContent("Executing");
                return "<success/>";
            default:
                return failure("Unknown action " + action);
        }
    }

    private String newHandle() {
        String handle = UUID.randomUUID().toString();
        handles.add(handle);
        return handle;
    }

    private static String failure(String reason) {
        return "<failure><reason>" + reason + "</reason></failure>";
    }

    private List<Element> children(String name) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = root.getElementsByTagName(name);
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getParentNode() == root) {
                list.add((Element) nodes.item(i));
            }
        }
        return list;
    }

    // The top-level element called name whose attribute or child element key holds value.
    private Element find(String name, String key, String value) {
        for (Element element : children(name)) {
            if (value != null && (value.equals(element.getAttribute(key)) || value.equals(text(element, key)))) {
                return element;
            }
        }
        return null;
    }

    private static Element child(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagName(name);
        return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
    }

    private static String text(Element parent, String name) {
        Element child = child(parent, name);
        return child == null ? null : child.getTextContent().trim();
    }

    // A work item record as YAWL gives it, without the stand-in's own attributes.
    private static String record(Element item) {
        Element record = (Element) item.cloneNode(true);
        record.removeAttribute("offeredTo");
        record.removeAttribute("allocatedTo");
        return xml(record);
    }

    private static String xml(Element element) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter out = new StringWriter();
            transformer.transform(new DOMSource(element), new StreamResult(out));
            return out.toString();
        } catch (Exception ex) {
            return failure(ex.toString());
        }
    }

    private static String sha(String password) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA").digest(password.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static Map<String, String> parameters(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> parameters = new HashMap<>();
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                parameters.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return parameters;
    }

    private static void answer(HttpExchange exchange, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
