/*
 * Runs the 002 module's JMS dispatcher against the embedded broker, reusing
 * JMSMessageDispatcherTest's setup and helpers. client registers and subscribes a subscriber
 * through a dispatcher from instance(), and leave closes that dispatcher's connection before
 * unregistering. The tests check topic fan-out, that chat empties when clients leave and still
 * delivers to a new one, and that a channel missing from JNDI leaves the others working. They also
 * check that a reconnect that fails for lack of a connection factory is tried again on the next
 * deliver.
 */
package com.belvenix.messaging;

import static org.junit.Assert.*;

import com.belvenix.util.DataTools;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** 002's JMSMessageDispatcher against the embedded ActiveMQ broker. */
public class JMSDispatch002Test {

    @BeforeClass
    public static void useJms() {
        // Sets the global implementer to JMSMessageDispatcher before any instance() call in this
        // class.
        JMSMessageDispatcherTest.useJms();
    }

    static ISCMessageDispatcher client(ISCSubscriber s, String channel) throws Exception {
        ISCMessageDispatcher d = ISCMessageDispatcher.instance();
        d.register(s);
        d.subscribe(s, channel);
        return d;
    }

    /** Leaves as MessagingConnectionHandler.process does. */
    static void leave(ISCMessageDispatcher d, ISCSubscriber s) throws Exception {
        d.closeConnection();
        d.unregister(s);
        assertFalse(d.isRegistered(s));
    }

    @Test
    public void topicReachesEverySubscriberAndClientsLeaveCleanly() throws Exception {
        ISCSubscriber s1 = new ISCSubscriber(), s2 = new ISCSubscriber(), s3 = new ISCSubscriber();
        ISCMessageDispatcher d1 = client(s1, "chat"), d2 = client(s2, "chat");
        JMSMessageDispatcherTest.publish("chat", "hello");
        ISCMessage m = JMSMessageDispatcherTest.next(s1, null);
        assertEquals("hello", m.getData());
        assertEquals("hello", JMSMessageDispatcherTest.next(s2, null).getData());
        JMSMessageDispatcherTest.publish("chat", DataTools.buildMap("a", 1L));
        assertEquals(1L, ((Map) JMSMessageDispatcherTest.next(s1, m).getData()).get("a"));

        leave(d1, s1);
        leave(d2, s2);
        // With both clients gone, chat has no subscribers; s3 then checks that the channel still
        // delivers.
        assertNull(ISCMessageDispatcher.getSubscribersOfChannel("chat"));
        client(s3, "chat");
        JMSMessageDispatcherTest.publish("chat", "again");
        assertEquals("again", JMSMessageDispatcherTest.next(s3, null).getData());
    }

    @Test
    public void channelNotInJndiLeavesOtherChannelsWorking() throws Exception {
        ISCSubscriber adhoc = new ISCSubscriber(), news = new ISCSubscriber();
        ISCMessageDispatcher d = client(adhoc, "adhoc");
        client(news, "news");
        JMSMessageDispatcherTest.publish("news", "still");
        assertEquals("still", JMSMessageDispatcherTest.next(news, null).getData());
        JMSMessageDispatcherTest.publish("adhoc", "here");
        assertEquals("here", JMSMessageDispatcherTest.next(adhoc, null).getData());
        // Unsubscribing from a channel never joined must not throw or disturb the adhoc
        // subscription before leave.
        d.unsubscribe(adhoc, "never");
        leave(d, adhoc);
    }

    @Test
    public void failedReconnectIsRetriedOnNextUse() throws Exception {
        ISCSubscriber s = new ISCSubscriber();
        ISCMessageDispatcher d = client(s, "alerts");
        // Both factory names set to none make the reconnect in onException fail; clearing them
        // lets the next deliver connect afresh.
        JMSMessageDispatcherTest.factories("none");
        ((JMSMessageDispatcher) d).onException(new javax.jms.IllegalStateException("connection lost"));
        JMSMessageDispatcherTest.factories(null);
        d.deliver(new ISCMessage("alerts", "after"));
        assertEquals("after", JMSMessageDispatcherTest.next(s, null).getData());
    }
}
