/*
 * Runs the WebSocket endpoint against the dispatcher through a live client session with connection
 * ID w2. It checks the connectCallback frame, the return of a message sent on chat, and the
 * keepalive reply. It also checks that "chat" is a known channel while the session is open.
 */
package com.belvenix.messaging;

import static org.junit.Assert.*;

import java.util.concurrent.LinkedBlockingQueue;

import javax.websocket.Session;

import org.junit.Test;

/** 001's WebSocket endpoint running on 002's dispatcher. */
public class WebSocketOn002Test {

    @Test
    public void connectSendAndKeepalive() throws Exception {
        TestServer.start("../001_messaging/src/main/webapp");
        LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();
        Session session = MessagingWebSocketEndpointTest.connect("w2", received);
        assertTrue(MessagingWebSocketEndpointTest.next(received).startsWith("{  command: 'connectCallback'  ,connectionID: 'w2'"));
        session.getBasicRemote().sendText("{command:'send', sendToChannels:['chat'], data:'hi'}");
        // The session gets back its own send on "chat", so the connection is subscribed to that
        // channel.
        assertTrue(MessagingWebSocketEndpointTest.next(received).endsWith(",\"data\":\"hi\"}"));
        session.getBasicRemote().sendText("{command:'keepalive'}");
        assertEquals("{  command: 'keepalive'  ,connectionID: 'w2'}", MessagingWebSocketEndpointTest.next(received));
        // This check runs before close, while w2 still holds its subscription.
        assertTrue(ISCMessageDispatcher.getAllChannels().contains("chat"));
        session.close();
    }
}
