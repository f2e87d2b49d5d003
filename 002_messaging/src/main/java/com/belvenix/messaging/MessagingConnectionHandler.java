/*
 * Serves one long-lived HTTP response per client connection, and also offers a one-shot send.
 * process writes the page preamble, creates a dispatcher, registers a subscriber built from the
 * messaging.subscriberImplementer property and subscribes it to the channels in the
 * subscribedChannels parameter. It then either acknowledges an establish request or loops: it
 * takes queued messages from the subscriber and writes them out, along with keepalives and a
 * termination notice, as script blocks or server events. The timing values are static config read
 * once when the class loads. Cleanup closes the dispatcher connection and unregisters the
 * subscriber whatever happened in the loop.
 */
package com.belvenix.messaging;

import com.belvenix.base.Config;
import com.belvenix.base.Reflection;
import com.belvenix.interfaces.IMessaging;
import com.belvenix.js.JSTranslater;
import com.belvenix.log.Logger;
import com.belvenix.servlet.RequestContext;
import com.belvenix.servlet.ServletTools;
import com.belvenix.util.DataTools;

import java.io.Writer;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles a long-lived server-to-client messaging connection.  Messages to
 * the client are queued server-side in the ISubscriber objects and written
 * to the client as script blocks or server events, with periodic keepalives,
 * until the connection's time-to-live expires.
 */
public class MessagingConnectionHandler implements IMessaging {
	private static Config config = Config.getGlobal();
	private static Logger log = new Logger(MessagingConnectionHandler.class.getName());
	
    /**
     * The loop subtracts elapsed System.currentTimeMillis values from these, so keepaliveInterval,
     * connectionTTL and clientReconnectWindow act as milliseconds. sendConnectCallback also passes
     * several of them to the client.
     */
    static int keepaliveInterval = config.getInt("messaging.keepaliveInterval", -1);
    static int connectionTTL = config.getInt("messaging.connectionTTL", 0);
    static int keepaliveReestablishDelay = config.getInt("messaging.keepaliveReestablishDelay", -1);
    static int clientReconnectWindow = config.getInt("messaging.clientReconnectWindow", -1);
    static int connectTimeout = config.getInt("messaging.connectTimeout", -1);

	RequestContext context;
	HttpServletRequest request;
	HttpServletResponse response;
	Writer out;
	/**
	 * When true, output uses named server events; otherwise it uses an HTML page of script blocks.
	 */
	boolean eventStream = false;
	
    /**
     * When true, the TTL becomes 1 ms, so the first wait is minimal and the connection terminates
     * almost at once.
     */
    boolean disconnectUponConnect = false;

    String sessionID;
	String requestType;
	String connectionID;
	
	ISCMessageDispatcher dispatcher;
	ISubscriber subscriber;
	long registrationTime;
	
	public MessagingConnectionHandler() {}

	/**
	 * One-shot publish from the sendToChannels and data values through a fresh dispatcher, with no
	 * local subscriber registered; close errors are ignored.
	 */
	public void send(RequestContext ctx, Map values) throws Exception {		
		List channels = (List) values.get("sendToChannels");
		Object data = values.get("data");
				
		ISCMessage msg = new ISCMessage(channels, data);
		
		dispatcher = ISCMessageDispatcher.instance(ctx);
		dispatcher.deliver(msg);
        try { 
		dispatcher.closeConnection();
    } catch (Exception e) {
    }
	}

	public MessagingConnectionHandler(RequestContext ctx) {
		context = ctx;
		request = ctx.request;
		response = ctx.response;

		sessionID = request.getSession().getId();
		connectionID = request.getParameter("connectionID");
		requestType = request.getParameter("type");
	}
	
	public void process() throws Exception {
		response.setHeader("Connection", "close");

		RequestContext.setNoCacheHeaders(response);

		out = context.out();
		
		if (!eventStream) {
			ServletTools.sendHTMLStart(out);	
		
			// The following script tag syncs this frame's domain
			// with its parent's domain.  Because our frame will
			// attempt to communicate data up the frame tree, it
			// has to have the same domain set as its ancestors.
			sendSyncDocumentDomain();
		}
		// The dispatcher must be set before registerSubscriber, which registers and subscribes
		// through it.
		dispatcher = ISCMessageDispatcher.instance(context);
		subscriber = registerSubscriber();

        boolean inClientReconnectWindow = false;
		
		try {	        
			// Acknowledge an established connection
        	if ("establishAck".equals(requestType)) {
        		sendEstablishAck();
        	} else {
        	sendConnectCallback();

            // Example: with a TTL of 60000 and a keepalive of 20000, each wait is at most 20000.
            // Empty waits leave 40000, then 20000, each followed by a keepalive; at 0, termination
            // is sent and the clientReconnectWindow countdown starts.
            int ttl = disconnectUponConnect ? 1 : connectionTTL;
            while (true) {
    			long start = System.currentTimeMillis();
    			// The wait is capped at the remaining TTL, so a long keepalive interval cannot
    			// overrun the connection's lifetime.
    			ISCMessage msg = subscriber.nextMessage(Math.min(keepaliveInterval, ttl));
    			long end = System.currentTimeMillis();
    			// Real elapsed time is subtracted, so the time spent receiving messages also
    			// counts against the TTL.
    			ttl = (int) (ttl - (end - start)); 
    			if (msg != null) {
    			    sendMessage(msg);
    			} else if (ttl > 0) { // More time remains in the recycle lifetime
                    sendKeepalive();                    	                	
    			} else if (inClientReconnectWindow) {
    			    break;
    			} else { 
                    // After the termination notice, the loop keeps delivering messages for
                    // clientReconnectWindow; the next empty wait with no time left ends it.
                    terminateConnection();
                    
                    inClientReconnectWindow = true;
                    ttl = clientReconnectWindow;
    			}
    		}
        	}
        } catch (Exception e) {	        
		}
	  
		// Exceptions from the loop, such as write failures on a dropped client, are swallowed
		// above, so this cleanup always runs.
		try {
		  dispatcher.closeConnection();	  
		} catch (Exception e) {
		  
		}
		
		try {
			// Removes the subscriber's channels as well; with the JMS dispatcher, this closes
			// topic subscribers left with no local listeners.
			dispatcher.unregister(subscriber);
		} catch (Exception e) {
		}

		if (!eventStream) {
			try {
				ServletTools.sendHTMLEnd(out);
				response.flushBuffer();
			} catch (Exception e) {
			}
		}
	}
	
	private static String syncDomain = 
		"if (window.top != window && " +
		"!(new RegExp(\"^(\\\\d{1,3}\\\\.){3}\\\\d{1,3}$\").test(document.domain))){" +
		"while (document.domain.indexOf('.') != -1) {" +
		"try {" +
		"if (window.parent.isc) break;" +
		"} catch (e) {" +
		"try {" +
		"document.domain = document.domain.replace(/.*?\\./, '');" +
		"} catch (ee) {" +
		"break;" +
		"}" +
		"}" +
		"}" +
		"}";
	public void sendSyncDocumentDomain() throws Exception {
		ServletTools.sendScriptBlock(syncDomain, out);
		response.flushBuffer();
	}

	// escapes a request value for use inside a single-quoted JavaScript string
	private static String escapeJSString(String value) {
		// A null value becomes the text "null" instead of throwing.
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '"': sb.append("\\\""); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				// Angle brackets become hex escapes, so a value containing a closing script tag
				// cannot end the surrounding script block.
				case '<': sb.append("\\x3C"); break;
				case '>': sb.append("\\x3E"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	public void sendEstablishAck() throws Exception {
		String ackFrameID = context.request.getParameter("ackFrameID");
		
		String ackCallback = 
			"parent.isc.Messaging._establishAck('"+escapeJSString(ackFrameID)+"');";
		
		if (eventStream) {
			synchronized(out) {
				// write the event name and its data together so event fields aren't interleaved
				out.write("event: establishAck\n");
				ServletTools.sendMessageEventWithPadding(ackCallback, out);
			}
		} else {
			ServletTools.sendScriptBlockWithPadding(ackCallback, out);
		}
		
		response.flushBuffer();
	}

	public void sendConnectCallback() throws Exception {
	    String initCallback = 
			  "parent.isc.Messaging._connectCallback("
			+   "'"+escapeJSString(connectionID)+"', {"
	        +       "keepaliveInterval: "+keepaliveInterval+","
	        +       "connectionTTL: "+connectionTTL+","
	        +       "connectTimeout: "+connectTimeout+","
                +       "keepaliveReestablishDelay: "+keepaliveReestablishDelay
	        +   "});";

		if (eventStream) {
			synchronized(out) {
				// write the event name and its data together so event fields aren't interleaved
				out.write("event: connectCallback\n");
				ServletTools.sendMessageEventWithPadding(initCallback, out);
			}
		} else {
			ServletTools.sendScriptBlockWithPadding(initCallback, out);
		}
		
		response.flushBuffer();
	}
	
	public void sendMessage(ISCMessage msg) throws Exception {
		JSTranslater jsTrans = context.jsTrans;
		
		Map messageMap = DataTools.buildMap(
				"conn", connectionID,
				"channels", msg.getTargetChannels(),
				"id", msg.getID(),			
				"data", msg.getData()
		);
		
		String message = jsTrans.toJS(jsTrans.toJS(messageMap));
		
		String update = "parent.isc.Messaging._message("+message+");";
		
		if (eventStream) {
			ServletTools.sendMessageEventWithPadding(update, out);
		} else {
			ServletTools.sendScriptBlockWithPadding(update, out);
		}		
		response.flushBuffer();
	}

	public void sendKeepalive() throws Exception {
		String keepalive = "parent.isc.Messaging._keepalive('"+escapeJSString(connectionID)+"');";
	
		if (eventStream) {
			synchronized(out) {
				// write the event name and its data together so event fields aren't interleaved
				out.write("event: keepalive\n");
				ServletTools.sendMessageEventWithPadding(keepalive, out);
			}
		} else {
			ServletTools.sendScriptBlockWithPadding(keepalive, out);
		}	

		response.flushBuffer();
	}

	public void terminateConnection() throws Exception {
		String connTerminate = "parent.isc.Messaging._serverConnTerminate('"+escapeJSString(connectionID)+"');";
	
		if (eventStream) {
			synchronized(out) {
				// write the event name and its data together so event fields aren't interleaved
				out.write("event: serverConnTerminate\n");
				ServletTools.sendMessageEventWithPadding(connTerminate, out);
			}
		} else {
			ServletTools.sendScriptBlockWithPadding(connTerminate, out);
		}	

		response.flushBuffer();
	}
	
	public ISubscriber registerSubscriber() throws Exception {
		// The parameter is decoded as a map whose keys become channel names. The subscribe
		// overload that takes a Map ignores a null map, so an absent parameter subscribes to
		// nothing.
		Map channels = (Map) context.jsTrans.fromJS(context.request.getParameter("subscribedChannels"));
		
		String subscriberImpl = config.getString("messaging.subscriberImplementer");
		ISubscriber subscriber = (ISubscriber) Reflection.instantiateClass(subscriberImpl);

		dispatcher.register(subscriber);
		dispatcher.subscribe(subscriber, channels);
		
		return subscriber;		
	}
}
