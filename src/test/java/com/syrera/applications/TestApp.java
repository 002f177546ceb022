/*
 * Starts the whole application once per JVM and gives tests helpers to reach it. start publishes
 * test settings as system properties, which Config passes to Hibernate and YAWLClientServlet. It
 * then starts GreenMail, YawlResourceService and a Jetty server on free ports; a non-null url
 * marks the application as started. resetYawl rewrites the data file that YawlResourceService
 * reads and reloads it, while request, body and get make HTTP calls against url.
 */
package com.syrera.applications;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

import standin.YawlResourceService;

/**
 * The application as web.xml joins it, in Jetty, with the YAWL stand-in, an SMTP server and H2 in memory.
 */
public class TestApp {
    public static GreenMail mail;
    public static WebAppContext context;
    public static String url;
    private static YawlResourceService yawl;
    private static File data = new File("yawl-test-data.xml");

    public static synchronized void start() throws Exception {
        // start is synchronized and returns at once when url is already set, so every test can
        // call it before it runs.
        if (url != null) {
            return;
        }
        for (File table : new File(".").listFiles((folder, name) -> name.startsWith("translations_"))) {
            table.delete(); // left by an earlier run: Translator reads its tables from the working directory
        }
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so tests can
        // open the same database by name.
        System.setProperty("hibernate.connection.url", "jdbc:h2:mem:workqueue;DB_CLOSE_DELAY=-1");
        mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort()).withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        mail.start();
        System.setProperty("mail.smtp.port", String.valueOf(mail.getSmtp().getPort()));
        yawl = new YawlResourceService(data);
        // The YAWL prefix is set before the server starts, so each servlet's init already sees it
        // through Config.
        System.setProperty("YAWLClientServlet.YAWL_URL_PREFIX", "http://localhost:" + yawl.start(0));
        Server server = new Server(new InetSocketAddress("localhost", 0));
        context = new WebAppContext(new File(System.getProperty("basedir"), "src/main/webapp").getPath(), "/");
        // Registers the Jasper JSP initializer so the webapp's JSP pages can be compiled under
        // embedded Jetty.
        context.setAttribute("org.eclipse.jetty.containerInitializers", List.of(new ContainerInitializer(new JettyJasperInitializer(), null)));
        context.addBean(new ServletContainerInitializersStarter(context), true);
        server.setHandler(context);
        server.start();
        // Port 0 lets the system choose a free port, so the real port can only be read from the
        // connector after start.
        url = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    // Gives the stand-in its data afresh: every item offered again; changes are pairs of a text and what replaces it.
    public static void resetYawl(String... changes) throws Exception {
        try (InputStream in = TestApp.class.getResourceAsStream("/yawl-test-data.xml")) {
            // Every APP in the data becomes the application url, and then each change pair is
            // applied in order. An odd number of changes fails on the missing replacement.
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("APP", url);
            for (int i = 0; i < changes.length; i += 2) {
                text = text.replace(changes[i], changes[i + 1]);
            }
            Files.writeString(data.toPath(), text);
        }
        yawl.load();
    }

    // A request to the application, with Basic authentication when user is given ("name:password").
    public static HttpURLConnection request(String path, String user) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(path.startsWith("http") ? path : url + path).openConnection();
        // Redirects are not followed, so tests can assert the 302 status and its Location header.
        connection.setInstanceFollowRedirects(false);
        if (user != null) {
            connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
        }
        return connection;
    }

    public static String body(HttpURLConnection connection) throws IOException {
        // Answers of 400 and above are read from the error stream. That stream may be null, which
        // gives empty text.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static String get(String path) throws IOException {
        return body(request(path, null));
    }
}
