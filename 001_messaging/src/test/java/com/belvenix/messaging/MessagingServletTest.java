/*
 * Drives the messaging servlet over real HTTP on the embedded server. Each streaming test
 * subscribes to chat, reads up to a marker, publishes through ISCMessageDispatcher, then reads to
 * the end of the body. It checks the order of the parts: connect callback, message, keepalives,
 * and a terminate call once the time-to-live runs out, after which the subscriber must be gone.
 * The same flow is checked as Server-Sent Events, and the file also covers an establishAck sent by
 * POST, disconnectUponConnect, and a connectionID that fails the identifier check.
 */
package com.belvenix.messaging;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

public class MessagingServletTest {

    /**
     * Query suffix that subscribes the connection to chat with no selector, URL-encoded because of
     * the braces and colon.
     */
    static final String CHAT = "&subscribedChannels=" + TestServer.encode("{chat:null}");

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start("src/main/webapp");
    }

    @Test
    public void htmlStreamDeliversKeepsAliveTerminatesAndUnregisters() throws Exception {
        BufferedReader in = TestServer.open("/messaging?connectionID=c1" + CHAT);
        String head = TestServer.readUntil(in, "_connectCallback");
        assertTrue(head.startsWith("<html><body>"));
        assertTrue(head.contains("document.domain"));
        // The expected timings, a 200 ms keepalive and a 1000 ms TTL, are short, so the stream
        // ends by itself and the read to the end returns.
        assertTrue(head.contains("<script>parent.isc.Messaging._connectCallback('c1', {keepaliveInterval: 200,"
            + "connectionTTL: 1000,connectTimeout: 400,keepaliveReestablishDelay: 100});</script>"));

        ISCMessageDispatcher.instance().send(new ISCMessage("chat", "hello"));
        // A null marker reads to end of stream, which comes only once the server closes the
        // response.
        String rest = TestServer.readUntil(in, null);
        // The message is JSON text passed as a JavaScript string literal, which is why the quotes
        // are escaped twice over here.
        int message = rest.indexOf("<script>parent.isc.Messaging._message(\"{\\\"conn\\\":\\\"c1\\\","
            + "\\\"channels\\\":[\\\"chat\\\"],\\\"id\\\":");
        int terminate = rest.indexOf("_serverConnTerminate('c1');");
        assertTrue(message >= 0 && message < terminate);
        assertTrue(rest.contains("\\\"data\\\":\\\"hello\\\"}\");</script>"));
        assertTrue(rest.indexOf("_keepalive('c1');") < terminate);
        // Keepalives are expected both before and after the terminate call.
        assertTrue(rest.indexOf("_keepalive('c1');", terminate) > terminate);
        assertTrue(rest.endsWith("</body></html>\n"));
        // When the stream ends, the subscriber must leave chat; with no one else on it, the
        // channel lookup gives null.
        assertNull(ISCMessageDispatcher.getSubscribersOfChannel("chat"));
    }

    @Test
    public void eventStreamSendsEvents() throws Exception {
        HttpURLConnection c = TestServer.request("/messaging?eventStream=true&connectionID=c2" + CHAT);
        // eventStream=true switches the content type and the framing: each call becomes a named
        // event with data lines, and there is no HTML wrapper.
        assertEquals("text/event-stream;charset=UTF-8", c.getContentType());
        BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
        String head = TestServer.readUntil(in, "_connectCallback");
        assertTrue(head.startsWith("event: connectCallback\n"));
        assertTrue(head.contains("data: parent.isc.Messaging._connectCallback('c2', {"));

        ISCMessageDispatcher.instance().send(new ISCMessage("chat", "hello"));
        String rest = TestServer.readUntil(in, null);
        assertTrue(rest.contains("\ndata: parent.isc.Messaging._message(\"{\\\"conn\\\":\\\"c2\\\""));
        assertTrue(rest.contains("event: keepalive\n"));
        assertTrue(rest.contains("event: serverConnTerminate\n"));
        assertFalse(rest.contains("<html>") || rest.contains("</html>"));
    }

    @Test
    public void establishAckByPostAndDisconnectUponConnect() throws Exception {
        HttpURLConnection c = TestServer.request("/messaging");
        // Writing to the connection makes it a POST with the parameters in the body. An
        // establishAck is answered with the ack script only, not a new stream.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("connectionID=c3&type=establishAck&ackFrameID=f1" + CHAT).getBytes(StandardCharsets.UTF_8));
        }
        String ack = TestServer.readUntil(new BufferedReader(new InputStreamReader(c.getInputStream())), null);
        assertTrue(ack.contains("<script>parent.isc.Messaging._establishAck('f1');</script>"));
        assertFalse(ack.contains("_connectCallback"));
        assertTrue(ack.endsWith("</body></html>\n"));

        long start = System.currentTimeMillis();
        String body = TestServer.readUntil(TestServer.open("/messaging?disconnectUponConnect=true&connectionID=c4" + CHAT), null);
        // disconnectUponConnect must end the response at once, well inside the 1000 ms TTL, with
        // no keepalive before the terminate call.
        assertTrue(System.currentTimeMillis() - start < 1000);
        int terminate = body.indexOf("_serverConnTerminate('c4')");
        assertTrue(body.indexOf("_connectCallback('c4'") < terminate);
        assertEquals(-1, body.lastIndexOf("_keepalive", terminate));
    }

    @Test
    public void invalidConnectionIdIsRefusedEscaped() throws Exception {
        // a'b< is not an identifier. The 500 body is the error message with ' and < escaped, as
        // &#39; and &lt;, plus the newline that readUntil adds.
        HttpURLConnection c = TestServer.request("/messaging?connectionID=" + TestServer.encode("a'b<") + CHAT);
        assertEquals(500, c.getResponseCode());
        String body = TestServer.readUntil(new BufferedReader(new InputStreamReader(c.getErrorStream())), null);
        assertEquals("connectionID is not a valid identifier: a&#39;b&lt;\n", body);
    }
}
