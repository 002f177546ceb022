/*
 * In init, this base servlet reads its YAWL connection settings and builds the helpers that
 * subclasses use: a YawlUtils, an HttpAuthUtils over it, and its own work queue gateway client.
 * Each setting is looked up first as the system property YAWLClientServlet.NAME, then as the
 * init-param NAME, and is null when neither is set. Subclasses get a gateway session from
 * getWQHandle and must hand it back through returnWQHandle.
 */
package com.syrera.applications.util;

import com.syrera.util.Config;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.yawlfoundation.yawl.resourcing.rsInterface.WorkQueueGatewayClient;

/**
 * A servlet that talks to YAWL's resource service, set up from its init-params, each overridden by Config "YAWLClientServlet.NAME".
 */
public class YAWLClientServlet extends HttpServlet {
    protected String YAWL_URL_PREFIX;
    protected String USERNAME;
    protected String PASSWORD;
    protected String URL_FIND;
    protected String URL_REPLACE;
    protected String EXTERNAL_URL_REPLACE;
    protected String RESOURCE_START_URL;
    protected YawlUtils util;
    protected HttpAuthUtils authUtils;
    protected WorkQueueGatewayClient wqClient;

    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        YAWL_URL_PREFIX = getSetting(config, "YAWL_URL_PREFIX");
        USERNAME = getSetting(config, "USERNAME");
        PASSWORD = getSetting(config, "PASSWORD");
        URL_FIND = getSetting(config, "URL_FIND");
        // URL_FIND and URL_REPLACE fall back to empty text when neither source sets them, whereas
        // EXTERNAL_URL_REPLACE and RESOURCE_START_URL can stay null.
        if (URL_FIND == null)
            URL_FIND = "";
        URL_REPLACE = getSetting(config, "URL_REPLACE");
        if (URL_REPLACE == null)
            URL_REPLACE = "";
        EXTERNAL_URL_REPLACE = getSetting(config, "EXTERNAL_URL_REPLACE");
        RESOURCE_START_URL = getSetting(config, "RESOURCE_START_URL");
        // Servlets configured with the same prefix, user and password share one YawlUtils
        // instance.
        util = YawlUtils.get(YAWL_URL_PREFIX, USERNAME, PASSWORD);
        authUtils = new HttpAuthUtils(util, "Work Queue");
        wqClient = new WorkQueueGatewayClient(YAWL_URL_PREFIX + "/resourceService/workqueuegateway");
    }

    private String getSetting(ServletConfig config, String name) {
        return Config.getString("YAWLClientServlet." + name, config.getInitParameter(name));
    }

    protected String getWQHandle() throws IOException {
        return wqClient.connect(USERNAME, PASSWORD);
    }

    protected void returnWQHandle(String handle) throws IOException {
        wqClient.disconnect(handle);
    }
}
