/*
 * Checks the dispatcher registry end to end with a hook recorder attached. Two subscribers
 * register and subscribe by plain name and by a JS object, and a send through
 * MessagingConnectionHandler then delivers to them. Unsubscribing and unregistering must leave the
 * registry with no channels, and the hooks must fire in a fixed order.
 */
package com.belvenix.messaging;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** 002's dispatcher registry, with 001's LocalMessageDispatcher running on it. */
public class LocalDispatchTest {

    @Test
    public void registryHooksAndOneCopyPerSubscriber() throws Exception {
        // The recorder collects one entry per registry hook call, and the final assertion compares
        // that list.
        ISCMessageDispatcherTest.Recorder hooks = new ISCMessageDispatcherTest.Recorder();
        ISCMessageDispatcher d = ISCMessageDispatcher.instance(hooks);
        assertTrue(d instanceof LocalMessageDispatcher);
        ISCSubscriber s1 = new ISCSubscriber(), s2 = new ISCSubscriber();
        d.register(s1);
        d.register(s2);
        assertTrue(d.isRegistered(s1));
        d.subscribe(s1, "a");
        // Each key of the object becomes its own channel whatever its value, so this adds b and c,
        // and the hooks record one subscribe each.
        d.subscribe(s1, ISCMessageDispatcherTest.js("{b:null, c:{selector:'x'}}"));
        d.subscribe(s2, "b");
        assertTrue(d.isSubscribed(s1, "c") && !d.isSubscribed(s2, "c"));

        new MessagingConnectionHandler().send(null, ISCMessageDispatcherTest.js("{sendToChannels:['b', 'a'], data:'m'}"));
        // s1 holds both channels but gets a single message whose channel list keeps the send order
        // b, a; the 50 ms wait below confirms no second copy.
        assertEquals(Arrays.asList("b", "a"), s1.nextMessage(1000).getTargetChannels());
        assertEquals(Arrays.asList("b"), s2.nextMessage(1000).getTargetChannels());
        assertNull(s1.nextMessage(50));

        d.unsubscribe(s1, "a");
        // "none" was never subscribed, and the hook list shows only "unsubscribe b", so unknown
        // channels fire no hook.
        d.unsubscribe(s1, Arrays.asList("b", "none"));
        assertFalse(d.isSubscribed(s1, "a") || d.isSubscribed(s1, "b"));
        // A channel left without subscribers reads as null, not as an empty set.
        assertNull(ISCMessageDispatcher.getSubscribersOfChannel("a"));
        d.unregister(s1);
        d.unregister(s2);
        assertFalse(d.isRegistered(s1) || d.isRegistered(s2));
        assertTrue(ISCMessageDispatcher.getAllChannels().isEmpty());
        assertEquals(Arrays.asList("register", "register", "subscribe a", "subscribe b", "subscribe c", "subscribe b",
            "unsubscribe a", "unsubscribe b", "unregister", "unregister"), hooks.calls);
    }
}
