/*
 * Connects this dispatcher to JMS through JNDI and bridges each logical channel to a JMS queue or
 * topic. reconnect builds a queue connection and a topic connection from configured factory names,
 * then calls bindToChannel for every channel known to the base class. bindToChannel attaches one
 * consumer per channel, and its listener turns incoming JMS messages into ISCMessage objects for
 * local subscribers. deliver sends outgoing messages the same way: a queue is tried first, and a
 * topic is used only when no queue send happened. Where JNDI has no destination for a channel,
 * temporary destinations are created and stored per channel.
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
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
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

public class JMSMessageDispatcher extends ISCMessageDispatcher implements ExceptionListener {

    private static Logger log = new Logger(JMSMessageDispatcher.class.getName());
    /**
     * These maps are static, so every instance of this class shares them. A channel that already
     * has an entry here is not bound a second time, which keeps each channel to one JMS consumer.
     */
    private static Map<String, TopicSubscriber> topicSubscriberForChannel = Collections.synchronizedMap(new HashMap<String, TopicSubscriber>());
    private static Map<String, QueueReceiver> queueReceiverForChannel = Collections.synchronizedMap(new HashMap<String, QueueReceiver>());

    /**
     * Holds the temporary destinations created for channels that have no JNDI entry, so later
     * binds and sends reuse the same destination.
     */
    private static Map<String, Topic> temporaryTopicForChannel = Collections.synchronizedMap(new HashMap<String, Topic>());
    private static Map<String, Queue> temporaryQueueForChannel = Collections.synchronizedMap(new HashMap<String, Queue>());

    /**
     * Set by reconnect and replaced by the jndiPrefix subcontext when that lookup succeeds; every
     * channel name is looked up relative to it.
     */
    Context jndiContext;

    TopicConnectionFactory topicConnectionFactory;
    TopicConnection topicConnection;
    TopicSession topicSession;
    
    QueueConnectionFactory queueConnectionFactory;
    QueueConnection queueConnection;
    QueueSession queueSession;
    
	public JMSMessageDispatcher() throws Exception {
        super();
    }

    /**
     * These flags say which connection type the last reconnect started. bindToChannel and deliver
     * branch on them, not on whether the fields are null.
     */
    boolean existTopicConnection = false;
    boolean existQueueConnection = false;
    
    /**
     * Closes any current sessions and connections, opens new ones, and rebinds every channel. A
     * failure on one connection type only clears its flag, so the dispatcher can run with queues
     * only, topics only, or neither.
     */
    public void reconnect() throws Exception {
    	// Channel and selector lists are read before taking this object's monitor. That is why
    	// onException can call this method without holding the lock.
    	List<String> channels = ISCMessageDispatcher.getAllChannels();
    	Map<String, String> selectors = ISCMessageDispatcher.getAllSelectorsForChannels();
    	synchronized(this) {
        if (topicSession != null) {
        	try { topicSession.close(); } catch (Throwable e) { }
        }
        if (topicConnection != null) {
            try { topicConnection.close(); } catch (Throwable e) { }
            // Only the connection fields are nulled. ensureConnected checks these fields to decide
            // whether a reconnect is needed.
            topicConnection = null;
        }
        
        if (queueSession != null) {
        	try { queueSession.close(); } catch (Throwable e) { }
        }
        if (queueConnection != null) {
            try { queueConnection.close(); } catch (Throwable e) { }
            queueConnection = null;
        }   
        
        String jmsContext = config.getString("messaging.jms.context", "_container_");
        String jndiPrefix = config.getString("messaging.jms.jndiPrefix", null);
        
        String topicConnectionFactoryName = config.getString("messaging.jms.topicConnectionFactory", "TopicConnectionFactory");
        String queueConnectionFactoryName = config.getString("messaging.jms.queueConnectionFactory", "QueueConnectionFactory");

        jndiContext = JNDI.bindConfiguredContext(jmsContext);
        // An empty or missing prefix keeps the configured context. A prefix that fails lookup is
        // logged and the unprefixed context is kept.
        if (jndiPrefix != null && !jndiPrefix.equals("")) {
        	try {
                jndiContext = (Context) jndiContext.lookup(jndiPrefix);
            } catch (Exception e) {
                log.debug("Unable to find the context defined in 'jndiPrefix': " + e.getMessage());
            }
        }

        // If the factory lookup, the connection, the session or start throws, existQueueConnection
        // becomes false. Failing to set the exception listener is ignored and does not stop the
        // connection.
        try {
            queueConnectionFactory = (QueueConnectionFactory) jndiContext.lookup(queueConnectionFactoryName);
            queueConnection = queueConnectionFactory.createQueueConnection();
            queueSession = queueConnection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);

            try {
                queueConnection.setExceptionListener(this);
            } catch (Exception ex) {       
            }
            queueConnection.start();
            existQueueConnection = true;
            // Temporary queues belong to the connection that created them, so the entries from a
            // previous connection are discarded once the new connection is up.
            temporaryQueueForChannel.clear();
        } catch (Exception ex) {
            existQueueConnection = false;
        }

        try {
        	topicConnectionFactory = (TopicConnectionFactory) jndiContext.lookup(topicConnectionFactoryName);
            topicConnection = topicConnectionFactory.createTopicConnection();
            topicSession = topicConnection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            try {
                topicConnection.setExceptionListener(this);
            } catch (Exception x) {
            }
            topicConnection.start();
            existTopicConnection = true;
            temporaryTopicForChannel.clear();
        } catch (Exception e) {
            existTopicConnection = false;
        	// The unavailability message is logged only when both connection types failed.
        	if (!existQueueConnection) {
        		log.debug("TopicConnectionFactory and QueueConnectionFactory are unavailable. " + e.getMessage());
        	}
        }
        
        // Each channel is rebound with the selector recorded for it; a channel with no recorded
        // selector gets null.
        Iterator<String> i = channels.iterator();
        while (i.hasNext()) {
        	String channel = i.next();
        	String selector = selectors.get(channel);
        	bindToChannel(channel, selector);
        }
    	}
    }

    /**
     * Connects lazily, and only when neither connection field is set.
     */
    private synchronized void ensureConnected() throws Exception {
        if (topicConnection == null && queueConnection == null) reconnect();
    }

    /**
     * Each close is attempted on its own, so a failure closing one object does not stop the others
     * from closing.
     */
    public synchronized void closeConnection() {
        try {
            if (topicConnection != null) topicConnection.close();
        } catch (JMSException e) {
        }
        try {
            if (topicSession != null) topicSession.close();
        } catch (JMSException e) {
        }
        try {
            if (queueConnection != null) queueConnection.close();
        } catch (JMSException e) {
        }
        try {
            if (queueSession != null) queueSession.close();
        } catch (JMSException e) {
        }
    }

    /**
     * Binds a channel to a queue receiver if possible and otherwise to a topic subscriber, and
     * stores the consumer in the matching static map. Failures are swallowed, so a channel can end
     * up with no consumer at all.
     */
    private void bindToChannel(final String channel, String selector) throws Exception {
    	boolean existQueues = false;
    	if (existQueueConnection) {
        	try {
        		boolean isTemporaryQueue = false;
        		Queue queue = null;
        		try {
                    // A JNDI entry that is missing, or that cannot be narrowed to Queue, throws
                    // here and is handled as "no queue".
                    queue = (Queue) PortableRemoteObject.narrow(jndiContext.lookup(channel), Queue.class);
                } catch (Exception e) {
                	// A temporary queue is used only when no topic connection exists. With a topic
                	// connection, queue stays null and the channel falls through to the topic
                	// branch.
                	if (!existTopicConnection) {
                		if (temporaryQueueForChannel.get(channel) == null) {
            				queue = queueSession.createTemporaryQueue();
            				temporaryQueueForChannel.put(channel, queue);
            			} else {
            				queue = temporaryQueueForChannel.get(channel);
            			}        		
            			log.debug("A 'Temporary Queue' is being used by the channel: " + channel); 
            			isTemporaryQueue = true;
                    }
                }

                if (queue != null) {
                	QueueReceiver queueReceiver = null;
                    try {
                    	// Only queue receivers apply the selector. A blank or whitespace-only
                    	// selector counts as none.
                    	if (selector != null && selector.trim().length() > 0) {
                    		queueReceiver = queueSession.createReceiver(queue, selector);
                    	} else {
                    	    queueReceiver = queueSession.createReceiver(queue);
                    	}
                    } catch (Exception e) {
                    	// Only a temporary queue is recreated and retried. For a queue found in
                    	// JNDI, queueReceiver stays null, the next call throws, and the outer
                    	// catch leaves existQueues false, so the topic branch runs.
                    	if (isTemporaryQueue) {
                    		// Something may have gone wrong with the first create, so create a new temporary Queue, again
                    		queue = queueSession.createTemporaryQueue();
                    	    temporaryQueueForChannel.put(channel, queue);
                    		if (selector != null && selector.trim().length() > 0) {
                        		queueReceiver = queueSession.createReceiver(queue, selector);
                        	} else {
                        	    queueReceiver = queueSession.createReceiver(queue);
                        	}
                    	}
                    }
                    
                    // Uses the two-argument iscMessage, so incoming messages keep the logical
                    // channel name rather than the JMS destination name.
                    queueReceiver.setMessageListener(new MessageListener() {
                    	@Override
                        public void onMessage(javax.jms.Message message) {
                        	log.debug("Received message from JMS (Queue)");
                            try {
                                ISCMessage iscMessage = iscMessage(message, channel);
                                deliverToLocalSubscribers(iscMessage);
                            } catch (Exception e) {
                                log.error("Unable to deliver jms message", e);
                            }
                        }
                    });
                    
                    queueReceiverForChannel.put(channel, queueReceiver);
                    existQueues = true;
                } 
            } catch (Exception e) {
    		}
    	}
    	
    	// The topic branch runs only when no queue receiver was attached in this call.
    	if (existTopicConnection && !existQueues) {
            try {
            	Topic topic = null;

            	try {
                    // A failed lookup or narrow leaves topic null, which leads to a temporary
                    // topic being used.
                    topic = (Topic) PortableRemoteObject.narrow(jndiContext.lookup(channel), Topic.class);
                } catch (Exception e) {
    			}
            	
            	if (topic == null) {
            		if (temporaryTopicForChannel.get(channel) == null) {
            			topic =  topicSession.createTemporaryTopic();
            			temporaryTopicForChannel.put(channel, topic);
            		} else {
            			topic = temporaryTopicForChannel.get(channel);
            		}
            		log.debug("A 'Temporary Topic' is being used by the channel: " + channel);
            	}
            	
                TopicSubscriber topicSubscriber = null;

                try {
                	// Topic subscribers are created without the selector. Any failure here creates
                	// a fresh temporary topic, replacing a JNDI topic as well, and subscribes to
                	// that.
                	topicSubscriber = topicSession.createSubscriber(topic);
                } catch (Exception ex) {
                	/**
                	 * Something may have gone wrong with the first subscriber, so create a new temporary topic	
                	 * and subscribe again.
                	 */
                	topic = topicSession.createTemporaryTopic();
        			temporaryTopicForChannel.put(channel, topic);
        			
                	topicSubscriber = topicSession.createSubscriber(topic);
                }

                topicSubscriber.setMessageListener(new MessageListener() {
                    
                    public void onMessage(javax.jms.Message message) {
                        log.debug("Received message from JMS (Topic)");
                        try {
                            ISCMessage iscMessage = iscMessage(message, channel);
                            deliverToLocalSubscribers(iscMessage);
                        } catch (Exception ex) {
                            log.error("Unable to deliver jms message", ex);
                        }
                    }
                });
                topicSubscriberForChannel.put(channel, topicSubscriber);
            } catch (Exception e) {
    		}
    	}
    }

	/**
	 * Only these four exception types trigger a full reconnect. Any other JMSException passed to
	 * the listener is ignored.
	 */
	public void onException(JMSException e) {
		if (e instanceof javax.jms.IllegalStateException || e instanceof InvalidDestinationException || e instanceof MessageEOFException || e instanceof ResourceAllocationException) {
			//we can't recover from these errors directly, so manually reconnect
			log.warn("caught exception", e);
			try {
				reconnect();
			} catch (Exception ee) {
				log.warn("Unable to reconnect to JMS", ee);
			}
		}
	}

	/**
	 * The base class records the subscription first. The JMS binding then happens under this
	 * object's lock, so two subscribers arriving together on a new channel create only one
	 * consumer.
	 */
	public void subscribe(ISubscriber s, String channel, String selector) throws Exception {
		super.subscribe(s, channel, selector);
		synchronized (this) {
			ensureConnected();
			// A channel already bound by any instance is skipped, because the consumer maps are
			// shared.
			if (queueReceiverForChannel.get(channel) != null) return;
			if (topicSubscriberForChannel.get(channel) != null) return;
			
			bindToChannel(channel, selector);
		}
    }
	
	/**
	 * The JMS consumer is closed only when the last local subscriber leaves the channel.
	 */
	public void unsubscribe(ISubscriber s, String channel) throws Exception {
		super.unsubscribe(s, channel);
		List<ISubscriber> subscribers = getSubscribersOfChannel(channel);
		if (subscribers != null && subscribers.size() > 0) return;
		synchronized (this) {
			ensureConnected();
	    	// Removing the temporary destination entry means a later bind of this channel creates
	    	// a new temporary destination instead of reusing the old one.
	    	if (topicSubscriberForChannel.get(channel) != null) {
	    		TopicSubscriber topicSubscriber = topicSubscriberForChannel.get(channel);
				topicSubscriber.close();
				topicSubscriberForChannel.remove(channel);
				temporaryTopicForChannel.remove(channel);
			} else if (queueReceiverForChannel.get(channel) != null) {
				QueueReceiver queueReceiver = queueReceiverForChannel.get(channel);
				queueReceiver.close();
				queueReceiverForChannel.remove(channel);
				temporaryQueueForChannel.remove(channel);
			}
		}
		
	}

    /**
     * The subscriber's channels are read and unsubscribed before the base class unregisters it.
     * The JMS consumer on each channel whose last subscriber this was gets closed.
     */
    public void unregister(ISubscriber s) throws Exception {
    	List<String> channels = getChannelsOfSubscriber(s);
		if (channels != null) {
			Iterator<String> i = channels.iterator();
			while (i.hasNext()) {
				String channel = i.next();
				unsubscribe(s, channel);
			}
		}
		super.unregister(s);
    }
    
    /**
     * Sends the message's data to every target channel. For each channel a queue is tried first,
     * and the topic branch runs only when the queue branch did not send.
     */
    public synchronized void deliver(ISCMessage iscMessage) throws Exception {
        ensureConnected();
        Iterator<String> i = iscMessage.getTargetChannels().iterator();
        while (i.hasNext()) {
            String channel = i.next();
            
            // try first for Queue. if no error occurs don't send to Topic (avoid send twice)
            boolean existQueues = false;
            // In a queue-only setup, a failure here is rethrown and stops delivery to the
            // remaining channels. With a topic connection, the failure is swallowed and the topic
            // branch is tried instead.
            if (existQueueConnection) {
            	try {
            		Queue queue = null;
            		boolean queueIsPresent = false;
            		try {
                        queue = (Queue) PortableRemoteObject.narrow(jndiContext.lookup(channel), Queue.class);                   
                    } catch (Exception e) {
                    }
            		if (queue != null) {
            			queueIsPresent = true;
            		} else if (!existTopicConnection) {
            			Queue previousQueue = temporaryQueueForChannel.get(channel);
            			QueueReceiver previous = queueReceiverForChannel.get(channel);
            			// bindToChannel reuses the stored temporary queue, or creates and stores
            			// one, and stores a new receiver. Because put returns the receiver it
            			// replaces, which is that new receiver, closing the return value leaves
            			// the earlier one in place.
            			bindToChannel(channel, null);
            			queue = temporaryQueueForChannel.get(channel);
            			// the temporary queue was this connection's own: keep its receiver, drop the new one
            			if (queue == previousQueue && previous != null) queueReceiverForChannel.put(channel, previous).close();
            			queueIsPresent = true;
            		}
            		
            		if (queueIsPresent) { 
                		QueueSender queueSender = queueSession.createSender(queue);
                		try {
                			// The message data must be Serializable; anything else makes this cast
                			// throw.
                			Message jmsMessage = jmsMessage((Serializable) iscMessage.getData(), true);
                			queueSender.send(jmsMessage);
                		} finally {
                			queueSender.close();
                		}
                		existQueues = true;
                		log.debug("Delivered message to JMS (Queue)");
            		}
                } catch (Exception e) {
                	// with no topic to fall back on, the message would be lost
                	if (!existTopicConnection) throw e;
        		}
            }
            
            if (existTopicConnection && !existQueues) {
            	Topic topic = null;
            	
            	try {
                    topic = (Topic) PortableRemoteObject.narrow(jndiContext.lookup(channel), Topic.class);                   
                } catch (Exception e) {
                }
            	
            	// Example: a first delivery to a channel with no JNDI topic and no earlier
            	// subscriber creates a temporary topic and keeps the new subscriber. Its listener
            	// then passes this publication to local subscribers.
            	if (topic == null) {
            		Topic previousTopic = temporaryTopicForChannel.get(channel);
            		TopicSubscriber previous = topicSubscriberForChannel.get(channel);
            		bindToChannel(channel, null);
            		topic = temporaryTopicForChannel.get(channel);
            		// the temporary topic was this connection's own: keep its subscriber, drop the new one
            		if (topic == previousTopic && previous != null) topicSubscriberForChannel.put(channel, previous).close();
            	}
            	
            	// A publisher is created and closed for every message.
            	TopicPublisher topicPublisher = topicSession.createPublisher(topic);
            	try {
            		Message jmsMessage = jmsMessage((Serializable) iscMessage.getData(), false);
            		topicPublisher.publish(jmsMessage);
            	} finally {
            		topicPublisher.close();
            	}
            	log.debug("Delivered message to JMS (Topic)");
            }
        }
    }

    /**
     * Takes the channel from the JMS destination's queue or topic name. A map message is copied
     * into a new HashMap, an object message yields its object, and a text message yields its text.
     * A message that matches none of the checked types leaves data null.
     */
    public ISCMessage iscMessage(Message jmsMessage) throws Exception {
        String channel = null;
        if (jmsMessage.getJMSDestination() instanceof Topic) {
        	channel = ((Topic) jmsMessage.getJMSDestination()).getTopicName();
        } else {
        	channel = ((Queue) jmsMessage.getJMSDestination()).getQueueName();
        }
        
        Object data = null;
        if (jmsMessage instanceof BytesMessage) {
            data = "Not Yet Implemented";
        } else if (jmsMessage instanceof MapMessage) {
        	Map map = new HashMap();
        	Enumeration e = ((MapMessage) jmsMessage).getMapNames();
        	while (e.hasMoreElements()) {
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
        
        log.debug("Decoded jmsMessage for channel: " + channel + " data", data);
        return new ISCMessage(channel, data, jmsMessage.getJMSMessageID());
    }

    /**
     * Decodes the body the same way as the one-argument form, but uses the channel supplied by the
     * caller instead of the destination name.
     */
    public ISCMessage iscMessage(Message jmsMessage, String channel) throws Exception {
        Object data = null;
        if (jmsMessage instanceof BytesMessage) {
            data = "Not Yet Implemented";
        } else if (jmsMessage instanceof MapMessage) {
        	Map map = new HashMap();
        	Enumeration e = ((MapMessage) jmsMessage).getMapNames();
        	while (e.hasMoreElements()) {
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
        
        log.debug("Decoded jmsMessage for channel: " + channel + " data", data);
        return new ISCMessage(channel, data, jmsMessage.getJMSMessageID());
    }
    
    /**
     * Always builds the message from the topic session.
     */
    public Message jmsMessage(Serializable payload) throws Exception {
        return topicSession.createObjectMessage(payload);
    }
    
    /**
     * The message has to come from the session that sends it, so deliver passes true for queue
     * sends and false for topic publishes.
     */
    public Message jmsMessage(Serializable payload, boolean isQueue) throws Exception {
    	if (isQueue) {
    		return queueSession.createObjectMessage(payload);
    	} else {
    		return topicSession.createObjectMessage(payload);
    	}
        
    }
}
