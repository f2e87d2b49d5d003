/*
 * Tests the dispatcher's publishing and registry. A publish through
 * MessagingConnectionHandler.send must reach each subscriber once, carrying only the channels that
 * subscriber joined. Subscribing, unsubscribing and unregistering must keep the per-subscriber and
 * per-channel views in step and call the notify hook. Registry lookups are static calls on the
 * class, so the two tests use different channel names.
 */
package com.belvenix.messaging;

import static org.junit.Assert.*;

import com.belvenix.js.JSTranslater;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ISCMessageDispatcherTest {

    static class Recorder implements IDispatchNotify {
        List<String> calls = new ArrayList<String>();
        public void onRegister(ISubscriber s) { calls.add("register"); }
        public void onUnregister(ISubscriber s) { calls.add("unregister"); }
        public void onSubscribe(ISubscriber s, String channel) { calls.add("subscribe " + channel); }
        public void onUnsubscribe(ISubscriber s, String channel) { calls.add("unsubscribe " + channel); }
    }

    static Map js(String text) {
        return (Map) JSTranslater.instance().fromJS(text);
    }

    @Test
    public void publishingReachesEachSubscriberOnceWithItsOwnChannels() throws Exception {
        ISCMessageDispatcher d = ISCMessageDispatcher.instance();
        ISCSubscriber s1 = new ISCSubscriber(), s2 = new ISCSubscriber();
        // Throws on every send, so the test shows that one failing subscriber does not keep the
        // message from the others on channel a.
        ISubscriber failing = new ISCSubscriber() {
            public void send(ISCMessage message) throws Exception { throw new Exception("gone"); }
        };
        d.register(failing);
        d.subscribe(failing, "a");
        // A map subscribes to each of its keys; a null value means no selector.
        d.subscribe(s1, js("{a:null, b:null}"));
        d.subscribe(s2, "b");

        // Channel c has no subscriber and is passed over. s1, on a and b, gets one message listing
        // b then a, in the publisher's order, rather than one message per channel.
        new MessagingConnectionHandler().send(null, js("{sendToChannels:['c', 'b', 'a'], data:{n:1}}"));
        ISCMessage m1 = s1.nextMessage(1000), m2 = s2.nextMessage(1000);
        assertEquals(Arrays.asList("b", "a"), m1.getTargetChannels());
        assertEquals(Arrays.asList("b"), m2.getTargetChannels());
        assertEquals(m1.getID(), m2.getID());
        // Whole numbers parsed from JavaScript text come back as Long under the LONG_OR_DOUBLE
        // policy, hence 1L.
        assertEquals(1L, ((Map) m2.getData()).get("n"));
        assertNull(s1.nextMessage(50));

        // Null data arrives as an empty string, and each new ISCMessage gets an ID of its own.
        ISCMessageDispatcher.instance().send(new ISCMessage("b", null));
        ISCMessage m3 = s2.nextMessage(1000);
        assertEquals("", m3.getData());
        assertNotEquals(m1.getID(), m3.getID());
        assertNotEquals(m3.getID(), new ISCMessage("b", "x").getID());
    }

    @Test
    public void registryChangesUpdateBothMapsAndCallTheHook() throws Exception {
        Recorder hooks = new Recorder();
        // This dispatcher reports each registry change to the Recorder, whose list is checked at
        // the end.
        ISCMessageDispatcher d = ISCMessageDispatcher.instance(hooks);
        ISCSubscriber s = new ISCSubscriber();
        d.register(s);
        assertTrue(d.isRegistered(s));
        d.subscribe(s, "r1");
        d.subscribe(s, "r2", "n > 1");
        d.subscribe(s, js("{r3:{selector:'n < 5'}, r4:null}"));
        assertTrue(d.isSubscribed(s, "r3") && d.isSubscribed(s, "r4"));
        assertEquals("n > 1", ISCMessageDispatcher.getAllSelectorsForChannels().get("r2"));
        assertEquals("n < 5", ISCMessageDispatcher.getAllSelectorsForChannels().get("r3"));

        d.unsubscribe(s, "r1");
        // The unknown channel none is ignored and adds no hook call; only r2 is unsubscribed.
        d.unsubscribe(s, Arrays.asList("r2", "none"));
        assertFalse(d.isSubscribed(s, "r1") || d.isSubscribed(s, "r2"));
        // Once a channel's last subscriber leaves, its entry and its selector are removed, so the
        // lookups give null rather than an empty value.
        assertNull(ISCMessageDispatcher.getSubscribersOfChannel("r2"));
        assertNull(ISCMessageDispatcher.getAllSelectorsForChannels().get("r2"));

        d.unregister(s);
        assertFalse(d.isRegistered(s) || d.isSubscribed(s, "r3"));
        assertNull(ISCMessageDispatcher.getSubscribersOfChannel("r3"));
        assertNull(ISCMessageDispatcher.getAllSelectorsForChannels().get("r3"));
        // Unregistering drops r3 and r4 with a single unregister call, without an unsubscribe call
        // for each channel.
        assertEquals(Arrays.asList("register", "subscribe r1", "subscribe r2", "subscribe r3", "subscribe r4",
            "unsubscribe r1", "unsubscribe r2", "unregister"), hooks.calls);
    }
}
