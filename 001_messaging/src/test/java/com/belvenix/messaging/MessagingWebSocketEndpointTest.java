/*
 * Exercises the WebSocket endpoint at /messaging/websocket next to an HTML stream on the same chat
 * channel. A JSR 356 client puts each text frame into a blocking queue, and next waits up to 5
 * seconds for one. The test checks the connect reply, that a send command reaches both the
 * WebSocket and the HTML stream, the keepalive reply, that concurrent publishers all get through,
 * and that closing the socket takes its subscriber off chat.
 */
package com.belvenix.messaging;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.net.URI;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import org.junit.Test;

public class MessagingWebSocketEndpointTest {

    /** Connects a WebSocket client subscribed to chat; what it receives lands in the queue. */
    public static Session connect(String connectionID, final LinkedBlockingQueue<String> received) throws Exception {
        // Same host and port as the HTTP server, with ws: in place of http:; TestServer.start must
        // already have set base.
        String url = TestServer.base.replace("http:", "ws:") + "/messaging/websocket?connectionID=" + connectionID
            + "&subscribedChannels=" + TestServer.encode("{chat:null}");
        return ContainerProvider.getWebSocketContainer().connectToServer(new Endpoint() {
            public void onOpen(Session session, EndpointConfig config) {
                // LinkedBlockingQueue lets the container's thread add frames while the test thread
                // polls for them.
                session.addMessageHandler(new MessageHandler.Whole<String>() {
                    public void onMessage(String text) { received.add(text); }
                });
            }
        }, ClientEndpointConfig.Builder.create().build(), URI.create(url));
    }

    public static String next(LinkedBlockingQueue<String> received) throws Exception {
        String text = received.poll(5, TimeUnit.SECONDS);
        assertNotNull("nothing received", text);
        return text;
    }

    @Test
    public void connectSendKeepaliveAndConcurrentDelivery() throws Exception {
        // Starts a server and sets TestServer.base, which connect reads.
        TestServer.start("src/main/webapp");
        // An HTML stream on chat, so the test can check that a message sent over the WebSocket
        // also reaches the other transport.
        BufferedReader stream = TestServer.open("/messaging?connectionID=h1&subscribedChannels=" + TestServer.encode("{chat:null}"));
        TestServer.readUntil(stream, "_connectCallback");
        LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();
        Session session = connect("w1", received);
        // The timings here (250, 1100, 450, 150) differ from the HTML test's; the reply is
        // compared literally, spacing included.
        assertEquals("{  command: 'connectCallback'  ,connectionID: 'w1'  ,config: {    keepaliveInterval: 250"
            + "    ,connectionTTL: 1100    ,connectTimeout: 450    ,keepaliveReestablishDelay: 150  }}", next(received));

        // Commands are JavaScript object literals with unquoted names and single-quoted strings,
        // which fromJS accepts.
        session.getBasicRemote().sendText("{command:'send', sendToChannels:['chat'], data:'hi'}");
        String message = next(received);
        assertTrue(message, message.startsWith("{\"conn\":\"w1\",\"channels\":[\"chat\"],\"id\":"));
        assertTrue(message.endsWith(",\"data\":\"hi\"}"));
        // The same message reaches the HTML stream, escaped into a JavaScript string.
        assertTrue(TestServer.readUntil(stream, "_message").contains("\\\"data\\\":\\\"hi\\\"}\");</script>"));

        session.getBasicRemote().sendText("{command:'keepalive'}");
        assertEquals("{  command: 'keepalive'  ,connectionID: 'w1'}", next(received));

        // two publishers at once must both reach the one WebSocket subscriber
        Thread[] publishers = new Thread[2];
        // 2 threads sending 50 messages each make 100, and all of them must reach the one session.
        for (int t = 0; t < publishers.length; t++) {
            publishers[t] = new Thread(() -> {
                try {
                    for (int i = 0; i < 50; i++) ISCMessageDispatcher.instance().send(new ISCMessage("chat", "x"));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            publishers[t].start();
        }
        for (Thread publisher : publishers) publisher.join();
        for (int i = 0; i < 100; i++) assertTrue(next(received).endsWith(",\"data\":\"x\"}"));
        session.close();
        // closing the WebSocket takes its subscriber off the channel
        for (int i = 0; i < 50 && webSocketSubscriberOnChat(); i++) Thread.sleep(100);
        assertFalse(webSocketSubscriberOnChat());
    }

    static boolean webSocketSubscriberOnChat() {
        // Matches on the text of the subscriber list, so it relies on the class name appearing in
        // each subscriber's toString; a null list becomes "null" and gives false.
        return String.valueOf(ISCMessageDispatcher.getSubscribersOfChannel("chat")).contains("ISCWebSocketSubscriber");
    }
}
