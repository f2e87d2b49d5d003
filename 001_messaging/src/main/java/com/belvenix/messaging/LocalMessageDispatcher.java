/*
 * Delivers each message directly to in-process subscribers and holds no connection to close.
 */
package com.belvenix.messaging;

public class LocalMessageDispatcher extends ISCMessageDispatcher {
	
    public void deliver(ISCMessage msg) throws Exception {
    	this.deliverToLocalSubscribers(msg);
    }
    
    
    public void closeConnection() {
    }
    
}
