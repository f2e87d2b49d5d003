/*
 * Keeps process-wide tables of which subscribers listen on which channels, and fans incoming
 * messages out to those subscribers; concrete subclasses supply the cross-process transport
 * through deliver and closeConnection. instance reads the messaging.dispatcherImplementer
 * property, creates that class reflectively, and attaches a notify hook and a request context.
 * Both maps and the registered set are static, so every dispatcher instance shares them, and each
 * access locks the class object; the notify hooks run only after that lock is released. A
 * transport that receives a message calls deliverToLocalSubscribers, which gives each matching
 * subscriber one copy built from the channels it shares with the message.
 */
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
 * Abstract class specifying the interface of a Message Dispatcher. Must be
 * instantiated using a concrete implementation specified by the
 * messaging.dispatcherImplementer config property.
 */
public abstract class ISCMessageDispatcher {
	static Config config = Config.getGlobal();
	private static Logger log = new Logger(ISCMessageDispatcher.class.getName());	

	////////////////////////////////////////////////////////////////////////////
	// The following are state tables for tracking channel subscribers.
	// If channel X contains the list[A,B,C,D], then:
	// channelToSubscriberMap[X] = [A,B,C,D]
	// subscriberToChannelMap[A] = [X,...]
	// subscriberToChannelMap[B] = [X,...] ...etc.
	////////////////////////////////////////////////////////////////////////////
	private static final HashMap< String, Set<ISubscriber> > channelToSubscriberMap = new HashMap< String, Set<ISubscriber> >();
	/**
	 * Inverse of channelToSubscriberMap. subscribe, unsubscribe and unregister update both maps
	 * under the same lock so they stay mirrored, and a key is dropped as soon as its set becomes
	 * empty.
	 */
	private static final HashMap< ISubscriber, Set<String> > subscriberToChannelMap = new HashMap< ISubscriber, Set<String> >();
	/**
	 * Holds subscribers that called register. It is kept apart from the channel maps, so a
	 * registered subscriber may have no channels at all.
	 */
	private static final Set<ISubscriber> localSubscribers = new HashSet<ISubscriber>();

    /**
     * Receives onRegister, onSubscribe, onUnsubscribe and onUnregister after each state change.
     * instance puts an ISCDispatchNotify here when none is given.
     */
    public IDispatchNotify dispatchNotify;
		
	public RequestContext context;

	////////////////////////////////////////////////////////////////////////
	// Instance Methods
	public static ISCMessageDispatcher instance(RequestContext ctx) throws Exception {
		return instance(null, ctx);
	}
	
	public static ISCMessageDispatcher instance() throws Exception {
		return instance(null, null);
	}
	
	
	/**
	 * Each call builds a new dispatcher object, but all of them share the static tables. The
	 * configured class must extend this class or the cast throws ClassCastException.
	 */
	public static ISCMessageDispatcher instance(IDispatchNotify dispatchNotify, RequestContext ctx) throws Exception {
		String implementer = config.getString("messaging.dispatcherImplementer");

		ISCMessageDispatcher md = (ISCMessageDispatcher) Reflection.instantiateClass(implementer);

		md.dispatchNotify = dispatchNotify;
		if (md.dispatchNotify == null) {
			md.dispatchNotify = new ISCDispatchNotify();
		}
		
		md.context = ctx;
		return md;
	}

	public static ISCMessageDispatcher instance(IDispatchNotify dispatchNotify) throws Exception {
		return instance(dispatchNotify, null);
	}
	

	/**
	 * Returns a copy so the caller can iterate it after the lock is released, as reconnect does
	 * when it rebinds every channel.
	 */
	protected synchronized static List<String> getAllChannels() {
		return new ArrayList<String>(channelToSubscriberMap.keySet());
	}
	
    /**
     * Returns null rather than an empty list when the subscriber has no channels. The copy lets
     * the caller unsubscribe from each channel while it iterates.
     */
    synchronized static List<String> getChannelsOfSubscriber(ISubscriber s) {
        Set<String> channels = subscriberToChannelMap.get(s);
        return channels == null ? null : new ArrayList<String>(channels);
    }
    
    /**
     * Returns null once a channel has lost its last subscriber, because empty sets are removed
     * from the map.
     */
    synchronized static List<ISubscriber> getSubscribersOfChannel(String channel) {
        Set<ISubscriber> subscribers = channelToSubscriberMap.get(channel);
        return subscribers == null ? null : new ArrayList<ISubscriber>(subscribers);
    }
    
    public void register(ISubscriber s) throws Exception {
    	synchronized (ISCMessageDispatcher.class) {
    		localSubscribers.add(s); 	
    	}
    	
        // The hook runs outside the class lock, so a slow hook does not block other threads from
        // using the tables.
        dispatchNotify.onRegister(s);
    }

    public boolean isRegistered(ISubscriber s) throws Exception {
    	synchronized (ISCMessageDispatcher.class) {
           return localSubscribers.contains(s);    		
       }
    }

    public void unregister(ISubscriber s) throws Exception {
        synchronized (ISCMessageDispatcher.class) {
            // The subscriber's own channel set is removed first, then the subscriber is taken out
            // of each of those channels. Any channel left with no members is dropped, so
            // getAllChannels and getSubscribersOfChannel stop reporting it.
            Set<String> channels = subscriberToChannelMap.remove(s);
            if (channels != null) {
                for (Iterator<String> i = channels.iterator(); i.hasNext(); ) {
                  String channel = i.next();
                  Set<ISubscriber> subscribers = channelToSubscriberMap.get(channel);
                  assert(subscribers != null);
                  assert(subscribers.contains(s));
                  subscribers.remove(s);
                  if (subscribers.isEmpty()) {
                      channelToSubscriberMap.remove(channel);
                  }
                }
              }

            localSubscribers.remove(s);
        }

        // onUnregister fires even when the subscriber was never registered.
        dispatchNotify.onUnregister(s);

    }
    
    /**
     * Both directions are added under one lock. A repeated subscribe to the same channel leaves
     * the tables unchanged because both sides are sets, though onSubscribe still fires each time.
     */
    public void subscribe(ISubscriber s, String channel) throws Exception{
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
            
            channels.add(channel);
            subscribers.add(s);
        }
        dispatchNotify.onSubscribe(s, channel);
    }

	/**
	 * Only the map's keys are used, as channel names, and its values are ignored. A null map
	 * subscribes to nothing.
	 */
	public void subscribe(ISubscriber s, Map<String,?> channels) throws Exception{
	       if (channels != null) {
			    for (Iterator<String> i = channels.keySet().iterator(); i.hasNext();) {
					String channel = i.next();
	                subscribe(s, channel);
				}
			}     
	}

	public void unsubscribe(ISubscriber s, String channel) throws Exception{
		// channelToSubscriberMap.get(c) remove s
		// subscriberToChannelMap.get(s).remove c

        synchronized (ISCMessageDispatcher.class) {
            // The two early returns below skip onUnsubscribe, so the hook fires only when a
            // subscription was actually removed.
            Set<ISubscriber> subscribers = channelToSubscriberMap.get(channel);
            if (subscribers == null) {
                assert(!subscriberToChannelMap.containsKey(s) || !subscriberToChannelMap.get(s).contains(channel));
                return;
            }

            if (!subscribers.remove(s)) {
                Set<String> channels = subscriberToChannelMap.get(s);
                assert(channels == null || !channels.contains(channel));
                return;
            }
            
            // An emptied channel is removed before the reverse side is updated, so both maps lose
            // empty entries in the same locked step.
            if (subscribers.isEmpty()) {
            	channelToSubscriberMap.remove(channel);
            }
            
            Set<String> channels = subscriberToChannelMap.get(s);
            assert(channels != null);
            assert(channels.contains(channel));
            channels.remove(channel);
            if (channels.isEmpty()) {
                subscriberToChannelMap.remove(s);
            }
        }
        dispatchNotify.onUnsubscribe(s, channel);
	}

	public void unsubscribe(ISubscriber s, List<String> channels) throws Exception{
        for (Iterator<String> i = channels.iterator(); i.hasNext();) {
        	String channel = i.next();
        	unsubscribe(s, channel);
        }
	}

    /**
     * Forwards to the transport-specific deliver with no local fan-out of its own.
     */
    public void send(ISCMessage msg) throws Exception{
		deliver(msg);
	}

	abstract public void deliver(ISCMessage msg) throws Exception;

    /** Close a communication channel between client and server. */
    public abstract void closeConnection();


    /**
     * Example: a message targets [A,B]; s is in A and B, t is in B and C. While scanning A, s gets
     * a copy whose channels come from DataTools.setIntersection of [A,B] and s's own channels.
     * While scanning B, s is skipped because it already has a copy, and t gets a copy built from
     * [A,B] and its channels.
     */
    public void deliverToLocalSubscribers(ISCMessage msg) throws Exception {

        List<String> targetChannels = msg.getTargetChannels();
        // A message with no target channels reaches nobody.
        if (targetChannels == null) {
            return;
        }

        // Keyed by subscriber, so a subscriber on several target channels is sent only one
        // message.
        Map<ISubscriber, ISCMessage> targetSubscriberToMessageMap = new HashMap<ISubscriber, ISCMessage>();

        synchronized (ISCMessageDispatcher.class) {
            for (Iterator<String> i = targetChannels.iterator(); i.hasNext();) {
                String channel = i.next();

                log.debug("sending message to channel: "+channel);

                Set<ISubscriber> channelMembers = channelToSubscriberMap.get(channel);
                if (channelMembers == null) {
                    continue;
                }

                for (Iterator<ISubscriber> j = channelMembers.iterator(); j.hasNext();) {
                    ISubscriber s = j.next();
                    if (targetSubscriberToMessageMap.containsKey(s)) {
                        continue;
                    }

                    List<String> channelsIntersection = DataTools.setIntersection(targetChannels, subscriberToChannelMap.get(s));

                    // Each copy keeps the original data and ID; only the channel list is narrowed
                    // for that subscriber.
                    ISCMessage targetedMessage = new ISCMessage(channelsIntersection, msg.getData(), msg.getID());
                    targetSubscriberToMessageMap.put(s, targetedMessage);
                }
            }
        }

        // Sends happen after the lock is released. If one send throws, the exception propagates
        // and the subscribers not yet reached get nothing.
        for (Iterator<Map.Entry<ISubscriber, ISCMessage>> i = targetSubscriberToMessageMap.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry<ISubscriber, ISCMessage> e = i.next();

            ISubscriber s = e.getKey();
            ISCMessage targetedMessage = e.getValue();

            s.send(targetedMessage);
        }
    }

    public boolean isSubscribed(ISubscriber s, String channel) throws Exception {
        synchronized (ISCMessageDispatcher.class) {
            // Only the reverse map is consulted, which is enough because the two maps are kept
            // mirrored.
            Set<String> channels = subscriberToChannelMap.get(s);
            if (channels == null || !channels.contains(channel)) {
                return false;
            }

            return true;
        }
    }

}
