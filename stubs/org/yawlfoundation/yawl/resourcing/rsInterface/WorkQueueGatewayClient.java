/*
 * Stand-in for YAWL's work queue gateway client (YAWL's client jar is served by no registry):
 * each member POSTs its action and arguments to the gateway URL and returns the answer's body.
 */
package org.yawlfoundation.yawl.resourcing.rsInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.yawlfoundation.yawl.engine.YSpecificationID;

public class WorkQueueGatewayClient {
    private final String url;

    public WorkQueueGatewayClient(String url) {
        this.url = url;
    }

    public String connect(String userid, String password) throws IOException {
        return send("connect", "userid", userid, "password", password);
    }

    public String disconnect(String handle) throws IOException {
        return send("disconnect", "sessionHandle", handle);
    }

    public String userlogin(String userid, String password, boolean encrypt, String handle) throws IOException {
        return send("userlogin", "userid", userid, "password", password, "encrypt", String.valueOf(encrypt), "sessionHandle", handle);
    }

    public String getAllParticipants(String handle) throws IOException {
        return send("getAllParticipants", "sessionHandle", handle);
    }

    public String getParticipantFromUserID(String userid, String handle) throws IOException {
        return send("getParticipantFromUserID", "userid", userid, "sessionHandle", handle);
    }

    public String getQueuedWorkItems(String pid, int queue, String handle) throws IOException {
        return send("getQueuedWorkItems", "participantid", pid, "queue", String.valueOf(queue), "sessionHandle", handle);
    }

    public String getWorkItem(String itemid, String handle) throws IOException {
        return send("getWorkItem", "itemid", itemid, "sessionHandle", handle);
    }

    public String getCaseData(String caseid, String handle) throws IOException {
        return send("getCaseData", "caseid", caseid, "sessionHandle", handle);
    }

    public String getSpecData(YSpecificationID specID, String handle) throws IOException {
        return send("getSpecData", "specidentifier", specID.getIdentifier(), "specversion", specID.getVersion(), "specuri", specID.getUri(), "sessionHandle", handle);
    }

    public String acceptOffer(String pid, String itemid, String handle) throws IOException {
        return send("acceptOffer", "participantid", pid, "itemid", itemid, "sessionHandle", handle);
    }

    public String startItem(String pid, String itemid, String handle) throws IOException {
        return send("startItem", "participantid", pid, "itemid", itemid, "sessionHandle", handle);
    }

    public String synchroniseCaches(String handle) throws IOException {
        return send("synchroniseCaches", "sessionHandle", handle);
    }

    private String send(String action, String... nameValues) throws IOException {
        StringBuilder body = new StringBuilder("action=").append(action);
        for (int i = 0; i < nameValues.length; i += 2) {
            body.append('&').append(nameValues[i]).append('=').append(URLEncoder.encode(String.valueOf(nameValues[i + 1]), StandardCharsets.UTF_8));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
