/*
 * Starts the embedded server once over the webapp directory, then opens real /messaging streams in
 * HTML and event-stream form. It checks that connection IDs and ack frame IDs are escaped inside
 * JavaScript string literals. A dispatched message must arrive before the terminate call. Once a
 * stream ends, its subscriptions must be gone.
 */
package com.belvenix.messaging;

import static org.junit.Assert.*;

import java.io.BufferedReader;

import org.junit.BeforeClass;
import org.junit.Test;

/** 002's MessagingServlet and MessagingConnectionHandler, as the container runs them. */
public class MessagingConnectionHandlerTest {

    static final String CHAT = MessagingServletTest.CHAT;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start("../001_messaging/src/main/webapp");
    }

    @Test
    public void htmlStreamWritesTheConnectionIdEscaped() throws Exception {
        // The ID "a'b\<>" comes back as a\'b\\\x3C\x3E: the quote gets a backslash, the backslash
        // is doubled, and < and > become hex escapes so they cannot end the script element.
        BufferedReader in = TestServer.open("/messaging?connectionID=" + TestServer.encode("a'b\\<>") + CHAT);
        String head = TestServer.readUntil(in, "_connectCallback");
        assertTrue(head.startsWith("<html><body>"));
        assertTrue(head.contains("<script>parent.isc.Messaging._connectCallback('a\\'b\\\\\\x3C\\x3E', {keepaliveInterval: 200,"));

        ISCMessageDispatcher.instance().send(new ISCMessage("chat", "hello"));
        // With a null stop marker the reader runs to the end of the stream, so everything after
        // the connect callback is captured here.
        String rest = TestServer.readUntil(in, null);
        int message = rest.indexOf("\\\"data\\\":\\\"hello\\\"}\");</script>");
        int terminate = rest.indexOf("_serverConnTerminate('a\\'b\\\\\\x3C\\x3E');");
        // The message must come before the terminate call, proving it was delivered on the open
        // connection.
        assertTrue(message >= 0 && message < terminate);
        assertTrue(rest.indexOf("_keepalive('a\\'b\\\\\\x3C\\x3E');") > message);
        assertTrue(rest.endsWith("</body></html>\n"));
        // After the stream has ended, "chat" has no subscribers left, so closing a connection
        // removes its subscriptions.
        assertNull(ISCMessageDispatcher.getSubscribersOfChannel("chat"));
    }

    @Test
    public void eventStreamDeliversOwnChannelsAndAcksEscaped() throws Exception {
        BufferedReader in = TestServer.open("/messaging?eventStream=true&connectionID=c2" + CHAT);
        assertTrue(TestServer.readUntil(in, "_connectCallback").startsWith("event: connectCallback\n"));

        new MessagingConnectionHandler().send(null, ISCMessageDispatcherTest.js("{sendToChannels:['other', 'chat'], data:'hello'}"));
        String rest = TestServer.readUntil(in, null);
        // The send named both "other" and "chat", yet c2's message lists only "chat", so each
        // connection sees just the channels it holds.
        assertTrue(rest.contains("\ndata: parent.isc.Messaging._message(\"{\\\"conn\\\":\\\"c2\\\",\\\"channels\\\":[\\\"chat\\\"],"));
        assertTrue(rest.contains("event: keepalive\n"));
        assertTrue(rest.contains("event: serverConnTerminate\n"));
        assertNull(ISCMessageDispatcher.getSubscribersOfChannel("chat"));

        // A separate establishAck request gets its own short stream, and it echoes the escaped
        // ackFrameID "<f'1>".
        String ack = TestServer.readUntil(TestServer.open("/messaging?eventStream=true&type=establishAck&connectionID=c3&ackFrameID="
            + TestServer.encode("<f'1>") + CHAT), null);
        assertTrue(ack.startsWith("event: establishAck\n"));
        assertTrue(ack.contains("\ndata: parent.isc.Messaging._establishAck('\\x3Cf\\'1\\x3E');\n"));
    }
}
