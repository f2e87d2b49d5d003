package com.belvenix.messaging;

import com.belvenix.base.Config;
import com.belvenix.base.Reflection;
import com.belvenix.log.Logger;
import com.belvenix.servlet.RequestContext;
import com.belvenix.util.DataTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The main entry point to Isomorphic messaging: the interface for anything that wants to
 * publish/send information between web server sessions.
 */
public abstract class ISCMessageDispatcher {

    /**
     * All registry maps below are static, so every dispatcher instance in the process shares one
     * subscription state, guarded by locking on ISCMessageDispatcher.class.
     */
    static Config config = Config.getGlobal();
    private static Logger log = new Logger(ISCMessageDispatcher.class.getName());
    // channelToSubscriberMap is a map between the channel names to which subscribers have
    // subscribed, and the subscriber objects themselves
    private static final Map<String,Set<ISubscriber>> channelToSubscriberMap = new HashMap<String,Set<ISubscriber>>();
    /* SELECTORS SUPPORT - associate the string version of the selector with each channel */
    // Use the channel name as the key the selector associated with that channel name
    /** This map contains contraint strings for use by the Selector mechanism. */
    private static final Map<String,String> selectorForSubscribedChannelMap = new HashMap<String,String>();
    /* END SELECTORS SUPPORT */
    // subscriberToChannelMap is a map between the channel subscribers and the channel names to
    // which they have subscribed
    private static final Map<ISubscriber,Set<String>> subscriberToChannelMap = new HashMap<ISubscriber,Set<String>>();
    // keep track of all the subscribers registered in the application
    private static final Set<ISubscriber> localSubscribers = new HashSet<ISubscriber>();
    public IDispatchNotify dispatchNotify;
    public RequestContext context;

    /**
     * Get an instance of an ISCMessageDispatcher implementation
     *
     * @return an ISCMessageDispatcher instance
     * @throws Exception
     */
    public static ISCMessageDispatcher instance(RequestContext context) throws Exception {
        return instance(null, context);
    }

    public static ISCMessageDispatcher instance() throws Exception {
        return instance(null, null);
    }

    public static ISCMessageDispatcher instance(IDispatchNotify dispatchNotify,
            RequestContext context) throws Exception {
        // The concrete dispatcher class is named by the messaging.dispatcherImplementer config
        // entry and needs a no-argument constructor; each call builds a new instance.
        String implementer = config.getString("messaging.dispatcherImplementer");
        ISCMessageDispatcher md = (ISCMessageDispatcher) Reflection.instantiateClass(implementer);
        md.dispatchNotify = dispatchNotify;
        // A null hook is replaced so later calls on dispatchNotify never need a null check.
        if (md.dispatchNotify == null) {
            md.dispatchNotify = new ISCDispatchNotify();
        }
        md.context = context;
        return md;
    }

    public static ISCMessageDispatcher instance(IDispatchNotify dispatchNotify) throws Exception {
        return instance(dispatchNotify, null);
    }

    /**
     * Returns all of the channels that have any subscribers.
     *
     * Returned value is a copy of the keys from the channelToSubscriberMap.
     *
     * @return a copy of the current channels that have subscribers.
     */
    protected static synchronized List<String> getAllChannels() {
        return new ArrayList<String>(channelToSubscriberMap.keySet());
    }

    /**
     * Return the current selector strings.
     *
     * @return all of the selector strings for the channels
     */
    protected static synchronized Map<String,String> getAllSelectorsForChannels() {
        // Unlike the other getters this returns the live map, so callers reading it outside the
        // class lock can race with subscribe and unsubscribe.
        return selectorForSubscribedChannelMap;
    }

    /**
     * Find all the channels to which a subscriber is subscribed
     *
     * @param s the subscriber in question
     * @return null if none, otherwise return a copy of the list from the subscriberToChannelMap
     */
    static synchronized List<String> getChannelsOfSubscriber(ISubscriber s) {
        Set<String> channels = subscriberToChannelMap.get(s);
        return channels == null ? null : new ArrayList<String>(channels);
    }

    /**
     * Find all the subscribers of a channel
     *
     * @param channel the channel in question
     * @return null if none, otherwise return a copy of the list from the channelToSubscriberMap
     */
    static synchronized List<ISubscriber> getSubscribersOfChannel(String channel) {
        Set<ISubscriber> subscribers = channelToSubscriberMap.get(channel);
        return subscribers == null ? null : new ArrayList<ISubscriber>(subscribers);
    }

    /**
     * Registers an ISubscriber with the dispatcher and notifies the dispatchNotify hook.
     *
     * @param s The subscriber itself
     * @throws Exception
     */
    public void register(ISubscriber s) throws Exception {
        // Only the registry update is locked; the notify hook runs after the lock is released.
        synchronized (ISCMessageDispatcher.class) {
            localSubscribers.add(s);
        }
        dispatchNotify.onRegister(s);
    }

    /**
     * Returns true if an ISubscriber is registered with the dispatcher.
     *
     * @param s ISubscriber instance of interest
     * @return true if it is registered
     * @throws Exception
     */
    public boolean isRegistered(ISubscriber s) throws Exception {
        synchronized (ISCMessageDispatcher.class) {
            return (localSubscribers.contains(s));
        }
    }

    /**
     * Unregisters an ISubscriber, removing it from all the channels it had subscribed to.
     *
     * @param s The subscriber to unregister
     * @throws Exception
     */
    public void unregister(ISubscriber s) throws Exception {
        // Removes the subscriber from every channel it was on, and drops any channel left empty
        // together with its selector, keeping the two maps mirror images of each other.
        synchronized (ISCMessageDispatcher.class) {
            Set<String> channels = subscriberToChannelMap.remove(s);
            if (channels != null) {
                Iterator<String> i = channels.iterator();
                while (i.hasNext()) {
                    String channel = i.next();
                    Set<ISubscriber> subscribers = channelToSubscriberMap.get(channel);
                    assert (subscribers != null);
                    assert (subscribers.contains(s));
                    subscribers.remove(s);

                    if (subscribers.isEmpty()) {
                        channelToSubscriberMap.remove(channel);
                        selectorForSubscribedChannelMap.remove(channel);
                    }
                }
            }
            localSubscribers.remove(s);
        }
        // Called even if the subscriber was never registered or subscribed.
        dispatchNotify.onUnregister(s);
    }

    /**
     * This interface is used to subscribe an ISubscriber object (which is an object that
     * implements the ISubscriber interface) instance to a channel.
     *
     * @param s The subscriber
     * @param channel the channel to subscribe to.
     * @throws Exception
     */
    public void subscribe(ISubscriber s, String channel) throws Exception {
        subscribe(s, channel, null);
    }

    /**
     * This interface is used to subscribe an ISubscriber object (which is an object that
     * implements the ISubscriber interface) instance to a channel.
     *
     * @param s The subscriber
     * @param channel the channel to subscribe to.
     * @param selector string representation of a selector to add constraints on the messages that a subscription can receive
     * @throws Exception
     * @see #subscribe(ISubscriber, String)
     */
    public void subscribe(ISubscriber s, String channel, String selector) throws Exception {
        synchronized (ISCMessageDispatcher.class) {
            Set<String> channels = subscriberToChannelMap.get(s);
            if (channels == null) {
                channels = new HashSet<String>();
                subscriberToChannelMap.put(s, channels);
            }
            Set<ISubscriber> subscribers = channelToSubscriberMap.get(channel);
            if (subscribers == null) {
                subscribers = new HashSet<ISubscriber>();
                channelToSubscriberMap.put(channel, subscribers);
            }
            // Only the first non-null selector given for a channel is kept; later subscribers
            // cannot replace it until the channel empties and is removed.
            if (selectorForSubscribedChannelMap.get(channel) == null && selector != null) {
                selectorForSubscribedChannelMap.put(channel, selector);
            }
            channels.add(channel);
            subscribers.add(s);
        }
        // Called on every subscribe, including a repeat subscribe to a channel the subscriber
        // already has.
        dispatchNotify.onSubscribe(s, channel);
    }

    /**
     * This form of the subscribe interface is used to subscribe an ISubscriber
     * object to a group of channels. The input map of channels is key'd by a string
     * representing the channel name; each value is a map whose "selector" entry holds
     * the selector string.
     *
     * @param s
     *            The subscriber
     * @param channels map of channel names to channel data
     * @throws Exception
     * @see #subscribe(ISubscriber, String)
     * @see #subscribe(ISubscriber, String, String)
     */
    public void subscribe(ISubscriber s, Map<String,?> channels) throws Exception {
        // we process each map entry, which contains a channel name and selector
        if (channels != null) {
            Iterator<String> i = channels.keySet().iterator();
            while (i.hasNext()) {
                String channel = i.next();
                // A null or missing entry value means subscribing without a selector; a non-Map
                // value throws ClassCastException.
                Map dataChannel = channels.get(channel) == null ? null : (Map) channels.get(channel);
                String selector = dataChannel == null || dataChannel.get("selector") == null ? null : (String) dataChannel.get("selector");
                this.subscribe(s, channel, selector);
            }
        }
    }

    /**
     * Allows an ISubscriber to be unsubscribed from a channel which it has previously
     * subscribed to.
     *
     * @param s The subscriber
     * @param channel the channel to unsubscribe from.
     * @throws Exception
     */
    public void unsubscribe(ISubscriber s, String channel) throws Exception {
        synchronized (ISCMessageDispatcher.class) {
            Set<ISubscriber> subscribers = channelToSubscriberMap.get(channel);
            // Nothing to do when the channel has no subscribers, and the hook is not called.
            if (subscribers == null) {
                assert (!subscriberToChannelMap.containsKey(s) || !subscriberToChannelMap.get(s).contains(channel));
                return;
            }
            // The subscriber was not on this channel; return without notifying.
            if (subscribers.remove(s) == false) {
                Set<String> channels = subscriberToChannelMap.get(s);
                assert (channels == null || !channels.contains(channel));
                return;
            }
            if (subscribers.isEmpty()) {
                channelToSubscriberMap.remove(channel);
                selectorForSubscribedChannelMap.remove(channel);
            }
            Set<String> channels = subscriberToChannelMap.get(s);
            assert (channels != null);
            assert (channels.contains(channel));
            channels.remove(channel);
            if (channels.isEmpty())
                subscriberToChannelMap.remove(s);
        }
        dispatchNotify.onUnsubscribe(s, channel);
    }

    /**
     * This form of the unsubscribe interface is used to get unsubscribe an ISubscriber
     * from a group of channels. The input list of channels is simply a list of string
     * representations of channel names to unsubscribe from.
     *
     * @param s
     *            The subscriber
     * @throws Exception
     * @see #unsubscribe(ISubscriber, String)
     */
    public void unsubscribe(ISubscriber s, List<String> channels) throws Exception {
        // we process each list item, which contains a channel name
        Iterator<String> i = channels.iterator();
        // A null list throws NullPointerException, unlike the Map form of subscribe, which ignores
        // null.
        while (i.hasNext())
            unsubscribe(s, i.next());
    }

    /**
     * Send a new message to subscribers for the channels to which the ISCMessage instance is
     * currently bound.
     *
     * @param msg Post the new message
     * @throws Exception
     */
    public void send(ISCMessage msg) throws Exception {
        deliver(msg);
    }

    /**
     * This must be implemented in subclass. To send the message to subscribers that may not be
     * on this workstation, depending on the actual implementation.
     *
     * @param msg to deliver
     */
    public abstract void deliver(ISCMessage msg) throws Exception;

    /**
     * Cleanly close all underlying connections which are dealt with by the
     * implementor of the actual dispatcher.
     */
    public abstract void closeConnection();

    /**
     * Deliver a message to the subscribers in this process, so that
     * different deliver implementations can call it.
     */
    public void deliverToLocalSubscribers(ISCMessage msg) throws Exception {

        // get target channels
        List<String> targetChannels = msg.getTargetChannels();
        if (targetChannels == null)
            return;

        // create a map from ISubscriber to ISCMessage, each targeted for the
        // channels it need to know (channels for this particular subscriber
        // might not match all channels to which the original message was sent)
        Map<ISubscriber,ISCMessage> targetSubscriberToMessageMap = new HashMap<ISubscriber,ISCMessage>();
        // Targeted copies are built under the lock, but delivery happens after it is released, so
        // a slow or blocking subscriber cannot stall registry changes.
        synchronized (ISCMessageDispatcher.class) {
            Iterator<String> i = targetChannels.iterator();
            while (i.hasNext()) {
                String channel = i.next();
                log.debug("sending message to channel: " + channel);

                Set<ISubscriber> channelMembers = channelToSubscriberMap.get(channel);
                if (channelMembers == null)
                    continue;
                Iterator<ISubscriber> j = channelMembers.iterator();
                while (j.hasNext()) {
                    ISubscriber s = j.next();
                    // A subscriber on several target channels gets one message, not one per
                    // channel.
                    if (targetSubscriberToMessageMap.containsKey(s))
                        continue;

                    // when delivering to this particular subscriber, we target
                    // only the intersection between:
                    // a) the target channels specified in the message
                    // b) the channels to which this subscriber has subscribed
                    List<String> channelsIntersection =
                        DataTools.setIntersection(targetChannels,
                                                  subscriberToChannelMap.get(s));
                    // Each copy keeps the original id and data but lists only the channels this
                    // subscriber shares with the message, e.g. target [a,b,c] and subscription
                    // {b,c,d} gives [b,c].
                    ISCMessage targetedMessage =
                        new ISCMessage(channelsIntersection, msg.getData(), msg.getID());
                    targetSubscriberToMessageMap.put(s, targetedMessage);
                }
            }
        }
        Iterator<Map.Entry<ISubscriber,ISCMessage>> i = targetSubscriberToMessageMap.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<ISubscriber,ISCMessage> e = i.next();
            ISubscriber s = e.getKey();
            ISCMessage targetedMessage = e.getValue();
            // A failure in one subscriber is swallowed so the rest still receive the message.
            try {
                s.send(targetedMessage);
            } catch (Exception e1) {
            }
        }
    }

    /**
     * Tells us whether a subscriber is subscribed to a particular channel
     *
     * @param s the subscriber
     * @param channel the channel
     * @return true if the subscriber is currently subscribed to the channel
     * @throws Exception
     */
    public boolean isSubscribed(ISubscriber s, String channel) throws Exception {
        synchronized (ISCMessageDispatcher.class) {
            Set<String> channels = subscriberToChannelMap.get(s);
            if (channels != null && channels.contains(channel))
                return true;
            return false;
        }
    }
}
