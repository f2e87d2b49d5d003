package com.belvenix.messaging;

/**
 * Interface for hooking objects to the messaging framework.
 *
 * An Object must implement an ISubscriber to be able to
 * receive messages.
 * The ISCMessageDispatcher sends messages to objects that have registered themselves
 * as subscribers.
 * Subscriber objects can be registered to receive messages for specific "channels"
 * or groups.
 */
public interface ISubscriber {
    
    /**
     * Called by the dispatcher outside its lock; any exception thrown here is ignored by local
     * delivery.
     */
    public void send(ISCMessage message) throws Exception;
    
    /**
     * Returns null when nothing arrives within timeout milliseconds.
     */
    public ISCMessage nextMessage(long timeout) throws Exception;
}
