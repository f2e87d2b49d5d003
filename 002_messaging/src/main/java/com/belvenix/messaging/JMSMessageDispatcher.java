/*
 * Carries messages between processes over JMS topics, with one topic per channel, on top of the
 * shared subscription tables. The first local subscription to a channel creates a JMS topic
 * subscriber; its listener converts each incoming message and passes it to
 * deliverToLocalSubscribers, and the subscriber is closed when the channel's last local subscriber
 * leaves. deliver publishes the message data as an ObjectMessage to each target channel's topic.
 * The JNDI context, connection and session belong to each instance and are created lazily by
 * ensureConnected. reconnect rebuilds them, rebinds every channel in the shared table, and is also
 * triggered by certain connection failures.
 */
package com.belvenix.messaging;

import com.belvenix.log.Logger;
import com.belvenix.naming.JNDI;

import java.io.Serializable;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.ExceptionListener;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageEOFException;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.ResourceAllocationException;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;
import javax.rmi.PortableRemoteObject;

/**
 * JMS-based message receiver/sender
 */
public class JMSMessageDispatcher extends ISCMessageDispatcher implements ExceptionListener { 	

	private static Logger log = new Logger(JMSMessageDispatcher.class.getName());
	
	/**
	 * Static and shared by all instances, so a channel is bound only once in the process whichever
	 * dispatcher instance subscribes. reconnect replaces entries, and unsubscribe removes them.
	 */
	private static Map<String, TopicSubscriber> topicSubscriberForChannel = 
		Collections.synchronizedMap(new HashMap<String, TopicSubscriber>());

	/**
	 * These hold per-instance JMS state and stay null until reconnect runs.
	 */
	Context jndiContext;
    TopicConnectionFactory topicConnectionFactory;
	TopicConnection topicConnection;
	TopicSession topicSession;
	
	//////////////////////////////////////////////////////////////////////////////////
	// Constructors
	//////////////////////////////////////////////////////////////////////////////////
	public JMSMessageDispatcher() throws Exception {
	}

	//////////////////////////////////////////////////////////////////////////////////
	// JMS Connection/Teardown
	public void reconnect() throws Exception {		
		// Takes the snapshot before locking the instance. Every channel any local subscriber holds
		// is then rebound on the new session.
		List<String> channels = ISCMessageDispatcher.getAllChannels();

		synchronized (this) {
			if (topicSession != null) {
                // Close failures are ignored so that a broken session or connection can still be
                // replaced.
                try {
                	topicSession.close();                	
                } catch (Throwable t) {}
			}

			if (topicConnection != null) {
                try {
                	topicConnection.close(); 
                } catch (Throwable t) {}
                // If any later step throws, the connection stays null, and the next
                // ensureConnected call tries reconnect again.
                topicConnection = null;
			}

			String jmsContext = config.getString("messaging.jms.context","_container_");
			String jndiPrefix = config.getString("messaging.jms.jndiPrefix", null);
				
			String topicConnectionFactoryName = config.getString("messaging.jms.topicConnectionFactory", "TopicConnectionFactory");
			jndiContext = JNDI.bindConfiguredContext(jmsContext);
			// A non-empty prefix moves the lookups below into that subcontext of the configured
			// JNDI context.
			if (jndiPrefix != null && !jndiPrefix.equals("")) {
				jndiContext = (Context) jndiContext.lookup(jndiPrefix);
			}
	        
			topicConnectionFactory = (TopicConnectionFactory) jndiContext.lookup(topicConnectionFactoryName);
	        topicConnection = topicConnectionFactory.createTopicConnection();
	        topicSession = topicConnection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE); 

	        try {
	            // Routes connection failures to onException. If registration fails, that failure
	            // is ignored.
	            topicConnection.setExceptionListener(this);
	        } catch (Exception e) {
	        }
	        // The connection is started before channels are rebound, so the listeners attached
	        // below begin receiving messages at once.
	        topicConnection.start();
			
			for (Iterator<String> i = channels.iterator(); i.hasNext(); ) {
				final String channel = i.next();
				
				bindToChannel(channel);				
			}
		}
	}

	private synchronized void ensureConnected() throws Exception {
		if (topicConnection == null) {
			reconnect();
		}
	}
	
    /**
     * Closes the connection but leaves the field set, so ensureConnected on this instance will not
     * reopen it. Any error during close is swallowed.
     */
    public synchronized void closeConnection() {
        try {
        topicConnection.close();
        } catch(Throwable t) {
        }
    }

	private void bindToChannel(final String channel) throws Exception {
		Topic topic = null;
		// Uses a topic bound in JNDI under the channel name when one exists; otherwise it creates
		// a provider topic by that name.
		try { topic = (Topic) PortableRemoteObject.narrow(jndiContext.lookup(channel), Topic.class); } catch (javax.naming.NameNotFoundException e) { }
		if (topic == null) {
			topic = topicSession.createTopic(channel);
		}			
		TopicSubscriber topicSubscriber = topicSession.createSubscriber(topic);
				
		// The listener captures the channel it was bound for, so delivered messages target that
		// channel. Delivery errors are logged and not thrown back into JMS.
		topicSubscriber.setMessageListener(new MessageListener() { 
			public void onMessage(Message message) {
				log.debug("Received message from JMS");
				try {
					ISCMessage iscMessage = iscMessage(message, channel);
					deliverToLocalSubscribers(iscMessage);
				} catch (Exception e) {
					log.error("Unable to deliver jms message", e);
				}
			}
		});
		
		topicSubscriberForChannel.put(channel, topicSubscriber);
	}

	
	/**
	 * Only these four exception types trigger a reconnect; any other JMSException is ignored.
	 */
	public void onException(JMSException e) {
        if (e instanceof javax.jms.IllegalStateException
            || e instanceof InvalidDestinationException
            || e instanceof MessageEOFException
            || e instanceof ResourceAllocationException
                ) {
		log.warn("caught exception", e);
		try {
			reconnect();
		} catch (Exception ee) {
			log.warn("Unable to reconnect to JMS", ee);
		}
        }
	}
	
	/**
	 * The shared tables are updated first. The map check then stops a second JMS subscriber being
	 * created for a channel that is already bound.
	 */
	public void subscribe(ISubscriber s, String channel) throws Exception {
		super.subscribe(s, channel);

		synchronized (this) {
			ensureConnected();

			if (topicSubscriberForChannel.get(channel) != null) {
				return;
			}
			bindToChannel(channel); 
		}
	}
	
	/**
	 * Example: A and B are on "news". When A leaves, the lookup returns [B] and the method returns
	 * early; when B leaves, it returns null and the JMS subscriber is closed.
	 */
	public void unsubscribe(ISubscriber s, String channel) throws Exception {
		super.unsubscribe(s, channel);

		List<ISubscriber> subscribers = ISCMessageDispatcher.getSubscribersOfChannel(channel);
		if (subscribers != null && subscribers.size() > 0) {
			return;
		}
		
		synchronized (this) {
			ensureConnected();
			
			TopicSubscriber topicSubscriber = topicSubscriberForChannel.get(channel);
			if (topicSubscriber != null) topicSubscriber.close();
				
			topicSubscriberForChannel.remove(channel);
		}
	}

	/**
	 * Unsubscribing channel by channel closes the JMS subscriber for each channel this leaves
	 * empty. super.unregister then finds no channels left, so it only removes the subscriber from
	 * the registered set and fires the hook.
	 */
	public void unregister(ISubscriber s) throws Exception {
		List<String> channels = getChannelsOfSubscriber(s);
		if (channels != null) {
			for (Iterator<String> i = channels.iterator(); i.hasNext(); ) {
				String channel = i.next();
				unsubscribe(s, channel);			
			}
		}

		super.unregister(s);
	}	
	
	/**
	 * Creates a publisher for each target channel and closes it in finally even if publishing
	 * fails. The data must be Serializable, or the cast throws ClassCastException.
	 */
	public synchronized void deliver(ISCMessage iscMessage) throws Exception {
		ensureConnected();

		for (Iterator<String> i = iscMessage.getTargetChannels().iterator(); i.hasNext(); ) {
			String channel = i.next();
			Topic topic = null;
			try { topic = (Topic) jndiContext.lookup(channel); } catch (javax.naming.NameNotFoundException e) { }
			if (topic == null) {
				topic = topicSession.createTopic(channel);
			}
			TopicPublisher topicPublisher = topicSession.createPublisher(topic);
			try {
				Message jmsMessage = jmsMessage((Serializable) iscMessage.getData());
				topicPublisher.publish(jmsMessage);
			} finally {
				topicPublisher.close();
			}
		}
	}

	/**
	 * Takes the channel from the JMS destination's topic name. Map messages are copied entry by
	 * entry, and a message type not matched below leaves data null.
	 */
	public ISCMessage iscMessage(Message jmsMessage) throws Exception {
		String channel = ((Topic) jmsMessage.getJMSDestination()).getTopicName();
		
		Object data = null;

		if (jmsMessage instanceof BytesMessage)  {
			data = "Not Yet Implemented";
		} else if (jmsMessage instanceof MapMessage) {
			Map map = new HashMap();
			for (Enumeration e = ((MapMessage) jmsMessage).getMapNames(); e.hasMoreElements(); ) {
				String key = (String) e.nextElement();
				map.put(key, ((MapMessage) jmsMessage).getObject(key));
			}
			data = map;
		} else if (jmsMessage instanceof ObjectMessage) {
			data = ((ObjectMessage) jmsMessage).getObject();
		} else if (jmsMessage instanceof StreamMessage) {
			data = "Not Yet Implemented";
		} else if (jmsMessage instanceof TextMessage) {
			data = ((TextMessage) jmsMessage).getText();
		}
		
		log.debug("Decoded jmsMessage for channel: "+channel+" data", data);

		return new ISCMessage(channel, data, jmsMessage.getJMSMessageID());
	}
	
	/**
	 * Converts the message the same way as the overload above, but uses the channel given by the
	 * caller; the bound listener calls this form.
	 */
	public ISCMessage iscMessage(Message jmsMessage, String channel) throws Exception {
		Object data = null;

		if (jmsMessage instanceof BytesMessage)  {
			data = "Not Yet Implemented";
		} else if (jmsMessage instanceof MapMessage) {
			Map map = new HashMap();
			for (Enumeration e = ((MapMessage) jmsMessage).getMapNames(); e.hasMoreElements(); ) {
				String key = (String) e.nextElement();
				map.put(key, ((MapMessage) jmsMessage).getObject(key));
			}
			data = map;
		} else if (jmsMessage instanceof ObjectMessage) {
			data = ((ObjectMessage) jmsMessage).getObject();
		} else if (jmsMessage instanceof StreamMessage) {
			data = "Not Yet Implemented";
		} else if (jmsMessage instanceof TextMessage) {
			data = ((TextMessage) jmsMessage).getText();
		}
		
		log.debug("Decoded jmsMessage for channel: "+channel+" data", data);

		return new ISCMessage(channel, data, jmsMessage.getJMSMessageID());
	}

	/**
	 * Needs topicSession, which exists only after a connect, so deliver calls ensureConnected
	 * before this is used.
	 */
	public Message jmsMessage(Serializable payload) throws Exception {		
		return topicSession.createObjectMessage(payload);
	}
}
