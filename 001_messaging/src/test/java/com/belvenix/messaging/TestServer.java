package com.belvenix.messaging;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Test helper: an embedded Jetty that loads the module's web.xml and finds the WebSocket endpoint
 * by its own scanning, as jetty:run does; and a reader for streamed responses.
 */
public class TestServer {

    /**
     * Set by start, and request, open and the WebSocket URLs build on it. A later start replaces
     * it.
     */
    public static String base;

    /** Starts the web application from the given webapp folder; returns its base URL. */
    public static String start(String webappDir) throws Exception {
        Server server = new Server();
        // No port is set, so a free one is chosen; getLocalPort after start reports it.
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        // Annotation scanning runs before jetty-web.xml processing, so the annotated WebSocket
        // endpoint is found.
        Configuration.ClassList.setServerDefault(server).addBefore(
            "org.eclipse.jetty.webapp.JettyWebXmlConfiguration", AnnotationConfiguration.class.getName());
        WebAppContext webapp = new WebAppContext(webappDir, "/");
        // Scanning is limited to the compiled classes and this module's jar instead of every
        // dependency.
        webapp.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern",
            ".*/classes/.*|.*/001_messaging[^/]*\\.jar$");
        server.setHandler(webapp);
        server.start();
        return base = "http://127.0.0.1:" + connector.getLocalPort();
    }

    public static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    public static HttpURLConnection request(String pathAndQuery) throws Exception {
        return (HttpURLConnection) new URL(base + pathAndQuery).openConnection();
    }

    public static BufferedReader open(String pathAndQuery) throws Exception {
        return new BufferedReader(new InputStreamReader(request(pathAndQuery).getInputStream(), StandardCharsets.UTF_8));
    }

    /** Reads lines up to and including the first that holds the marker, or to the end if marker is null. */
    public static String readUntil(BufferedReader in, String marker) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Without a marker this blocks until the server closes the response.
        for (String line; (line = in.readLine()) != null; ) {
            sb.append(line).append('\n');
            if (marker != null && line.contains(marker)) break;
        }
        return sb.toString();
    }
}
