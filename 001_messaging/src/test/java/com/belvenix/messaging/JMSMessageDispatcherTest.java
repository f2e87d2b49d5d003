/*
 * Runs the dispatcher with messaging.dispatcherImplementer set to JMSMessageDispatcher, so
 * instance() hands back JMS-backed dispatchers, as the cast in the reconnect test needs. The
 * helpers publish through a fresh dispatcher and close it, wait for the next message with a new
 * ID, and register one subscriber on a channel. The tests cover topic fan-out, the jobs and tasks
 * channels with and without a selector, clients leaving, reconnecting after a connection
 * exception, and a channel absent from JNDI. Settings live in the global Config, so tests that
 * change connection factory names clear them again.
 */
package com.belvenix.messaging;

import static org.junit.Assert.*;

import com.belvenix.base.Config;
import com.belvenix.util.DataTools;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** 001's JMSMessageDispatcher against an embedded ActiveMQ broker (vm://, see server.properties). */
public class JMSMessageDispatcherTest {

    /**
     * Runs before any dispatcher is requested in the class. The global Config keeps this setting
     * for the rest of the JVM, and JMSDispatch002Test reuses this method for the same purpose.
     */
    @BeforeClass
    public static void useJms() {
        Config.getGlobal().setProperty("messaging.dispatcherImplementer", JMSMessageDispatcher.class.getName());
    }

    /** Publishes as MessagingConnectionHandler.send does: a new dispatcher, deliver, closeConnection. */
    public static ISCMessage publish(String channel, Object data) throws Exception {
        ISCMessageDispatcher d = ISCMessageDispatcher.instance();
        ISCMessage message = new ISCMessage(channel, data);
        d.deliver(message);
        // Closing right after deliver means each publish opens and releases its own connection.
        d.closeConnection();
        return message;
    }

    /** The next message the subscriber gets, skipping copies of the one before it. */
    public static ISCMessage next(ISCSubscriber s, ISCMessage previous) throws Exception {
        // Messages with the same ID as previous are skipped as copies. Each wait lasts up to 5000
        // ms, and a timeout returns null, which ends the loop.
        for (ISCMessage m; (m = s.nextMessage(5000)) != null; ) {
            if (previous == null || !m.getID().equals(previous.getID())) return m;
        }
        // fail throws AssertionError, so the null return is never reached.
        fail("nothing received");
        return null;
    }

    public static ISCSubscriber subscriber(String channel, String selector) throws Exception {
        ISCSubscriber s = new ISCSubscriber();
        ISCMessageDispatcher d = ISCMessageDispatcher.instance();
        d.register(s);
        d.subscribe(s, channel, selector);
        return s;
    }

    @Test
    public void topicReachesEverySubscriberWithDataIntact() throws Exception {
        ISCSubscriber s1 = subscriber("chat", null), s2 = subscriber("chat", null);
        publish("chat", "hello");
        ISCMessage m = next(s1, null);
        assertEquals("hello", m.getData());
        assertEquals("hello", next(s2, null).getData());
        publish("chat", DataTools.buildMap("a", 1L));
        // Passing m skips any repeat of the hello message, so this read returns the map, whose 1L
        // comes back as a Long.
        assertEquals(1L, ((Map) next(s1, m).getData()).get("a"));
    }

    @Test
    public void queueDeliversEachMessageOnceWithAndWithoutSelector() throws Exception {
        // Each row is a channel and a selector. tasks uses the JMS header selector JMSPriority =
        // 4, which matches messages sent at the default JMS priority of 4.
        for (String[] channel : new String[][] { { "jobs", null }, { "tasks", "JMSPriority = 4" } }) {
            ISCSubscriber s = subscriber(channel[0], channel[1]);
            publish(channel[0], "one");
            publish(channel[0], "two");
            assertEquals("one", s.nextMessage(5000).getData());
            assertEquals("two", s.nextMessage(5000).getData());
            // No third message within 500 ms shows that each message was handed over once.
            assertNull(s.nextMessage(500));
        }
    }

    @Test
    public void leavingClientIsUnregisteredAndNewClientsStillReceive() throws Exception {
        for (int client = 0; client < 2; client++) {
            ISCSubscriber s = new ISCSubscriber();
            ISCMessageDispatcher d = ISCMessageDispatcher.instance();
            d.register(s);
            d.subscribe(s, "news", null);
            ISCMessage m = publish("news", "n" + client);
            assertEquals(m.getData(), next(s, null).getData());
            // A client leaves by closing its connection and then unregistering, after which news
            // has no subscribers. The second pass checks that a new client on the same channel
            // still receives.
            d.closeConnection();
            d.unregister(s);
            assertFalse(d.isRegistered(s));
            assertNull(ISCMessageDispatcher.getSubscribersOfChannel("news"));
        }
    }

    @Test
    public void reconnectsOnExceptionAndDeliveryGoesOn() throws Exception {
        ISCSubscriber s = new ISCSubscriber();
        JMSMessageDispatcher d = (JMSMessageDispatcher) ISCMessageDispatcher.instance();
        d.register(s);
        d.subscribe(s, "alerts");
        d.closeConnection();
        // The connection is closed first and then onException is raised, as on a lost connection;
        // the deliver that follows expects the subscriber to receive again.
        d.onException(new javax.jms.IllegalStateException("connection lost"));
        ISCMessage m = new ISCMessage("alerts", "after");
        d.deliver(m);
        assertEquals("after", next(s, null).getData());

        // a reconnect that finds no connection factory keeps no closed connection: the next use connects again
        factories("none");
        // With both factory names set to none, this reconnect finds no factory; the names are
        // cleared before the next deliver, which must connect again.
        d.onException(new javax.jms.IllegalStateException("connection lost"));
        factories(null);
        d.deliver(new ISCMessage("alerts", "again"));
        assertEquals("again", next(s, m).getData());
    }

    /**
     * Sets both connection factory keys to name, or removes both when name is null.
     */
    static void factories(String name) {
        for (String key : new String[] { "messaging.jms.topicConnectionFactory", "messaging.jms.queueConnectionFactory" }) {
            if (name == null) Config.getGlobal().remove(key); else Config.getGlobal().setProperty(key, name);
        }
    }

    @Test
    public void repeatedDeliveryToChannelNotInJndiGivesOneCopyEach() throws Exception {
        ISCSubscriber s = new ISCSubscriber();
        ISCMessageDispatcher d = ISCMessageDispatcher.instance();
        d.register(s);
        d.subscribe(s, "adhoc", null);
        // adhoc is not bound in JNDI; two deliveries must give exactly one copy each, which the
        // null after 500 ms confirms.
        d.deliver(new ISCMessage("adhoc", "one"));
        d.deliver(new ISCMessage("adhoc", "two"));
        assertEquals("one", s.nextMessage(5000).getData());
        assertEquals("two", s.nextMessage(5000).getData());
        assertNull(s.nextMessage(500));
    }

    @Test
    public void failedQueueSendWithNoTopicToFallBackOnIsReported() throws Exception {
        // Only the topic factory name is broken, and the data is a plain Object. The test expects
        // deliver to throw ClassCastException rather than return as if the message had been sent.
        Config.getGlobal().setProperty("messaging.jms.topicConnectionFactory", "none");
        try {
            ISCMessageDispatcher.instance().deliver(new ISCMessage("jobs", new Object()));
            fail("a message that was not sent was taken as delivered");
        } catch (ClassCastException expected) {
        } finally {
            // Removes both keys so that later tests do not see none.
            factories(null);
        }
    }
}
