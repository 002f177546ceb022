/*
 * Wraps a WorkQueueGatewayClient with one user's credentials. Each public query opens a gateway
 * session, runs one client call and closes the session again. Instances are pooled by prefix, user
 * and password, so callers with equal settings share one instance.
 */
package com.syrera.applications.util;

import com.syrera.util.xml.ParserXML;
import com.syrera.util.xml.XMLParseError;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.yawlfoundation.yawl.engine.YSpecificationID;
import org.yawlfoundation.yawl.resourcing.rsInterface.WorkQueueGatewayClient;

/**
 * Calls to YAWL's resource service, through its work queue gateway, as one service account.
 */
public class YawlUtils {
    private static final Map<String, YawlUtils> INSTANCES = new HashMap<>();
    private final WorkQueueGatewayClient client;
    private final String username;
    private final String password;

    private YawlUtils(String yawlPrefix, String username, String password) {
        this.client = new WorkQueueGatewayClient(yawlPrefix + "/resourceService/workqueuegateway");
        this.username = username;
        this.password = password;
    }

    public static synchronized YawlUtils get(String yawlPrefix, String username, String password) {
        // The key joins the three values with tabs. The method is synchronized because INSTANCES
        // is a plain HashMap.
        return INSTANCES.computeIfAbsent(yawlPrefix + "\t" + username + "\t" + password, key -> new YawlUtils(yawlPrefix, username, password));
    }

    private interface Call {
        String on(String handle) throws IOException;
    }

    /**
     * Connects, runs the call with the handle, and disconnects in the finally block, so the
     * session is closed even when the call throws.
     */
    private String call(Call call) throws IOException {
        String handle = client.connect(username, password);
        try {
            return call.on(handle);
        } finally {
            client.disconnect(handle);
        }
    }

    public void syncWorkQueues() throws IOException {
        call(client::synchroniseCaches);
    }

    // The work item's record; null when YAWL no longer has it.
    public String getExpandedItemXML(String itemid) throws IOException {
        String item = call(handle -> client.getWorkItem(itemid, handle));
        return item.startsWith("<failure") ? null : item;
    }

    public String getCaseData(String caseid) throws IOException {
        return call(handle -> client.getCaseData(caseid, handle));
    }

    public String getSpec(String specid, String specversion) throws IOException {
        // The specification id is passed both as the identifier and as the URI.
        return call(handle -> client.getSpecData(new YSpecificationID(specid, specversion, specid), handle));
    }

    public String getCustomFormURLForItem(String itemXML) throws XMLParseError {
        // Throws XMLParseError when the item has no customform element, and gives null for an
        // empty <customform/>.
        return ParserXML.extractPCDataM(ParserXML.extractElementM("customform", itemXML));
    }

    // plainText: the password is compared as it is (an encrypted one); else it is encrypted first.
    public boolean checkUsernamePassword(String userid, String password, boolean plainText) throws IOException {
        // Any reply that begins with <failure counts as a refused login.
        return !call(handle -> client.userlogin(userid, password, !plainText, handle)).startsWith("<failure");
    }
}
