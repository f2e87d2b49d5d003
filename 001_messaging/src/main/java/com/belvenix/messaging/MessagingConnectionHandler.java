/*
 * Serves a messaging client over one long-lived HTTP response, written either as HTML script
 * blocks or as an event stream. process registers a subscriber for the requested channels, sends a
 * connect callback, then waits for messages with a timeout. Each message is written out as a
 * script call; when no message arrives, a keepalive is written while the lifetime remains. When
 * the lifetime runs out, the client is told to reconnect, and a grace window passes before the
 * subscriber is unregistered. send is the one-shot path that passes a message to the dispatcher
 * without holding a connection.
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

public class MessagingConnectionHandler implements IMessaging {

    private static Config config = Config.getGlobal();
    private static Logger log = new Logger(MessagingConnectionHandler.class.getName());
    
    /**
     * These settings are read once when the class loads and are shared by every handler;
     * connectionTTL also bounds the wait loop in process.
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
    boolean eventStream = false;
    boolean disconnectUponConnect = false;
    
    String sessionID;
    String requestType;
    String connectionID;

    ISCMessageDispatcher dispatcher;
    ISubscriber subscriber;

    long registrationTime;
    
    public MessagingConnectionHandler() {
    }

    /**
     * Builds a message from the "sendToChannels" list and the "data" value, delivers it, and then
     * closes the dispatcher connection. A failure during that close is ignored.
     */
    public void send(RequestContext context, Map values) throws Exception {
    	List channels = (List)values.get("sendToChannels");
        Object data = values.get("data");
        ISCMessage m = new ISCMessage(channels, data);
        dispatcher = ISCMessageDispatcher.instance(context);
        dispatcher.deliver(m);
        try { dispatcher.closeConnection(); } catch (Exception ignore) { }
    }
    
    /**
     * The connection id is placed inside quoted script strings, so any value that is not an
     * identifier is rejected before output begins.
     */
    public MessagingConnectionHandler(RequestContext context) throws Exception {
        this.context = context;
        this.request = context.request;
        this.response = context.response;
        this.sessionID = request.getSession().getId();
        this.connectionID = request.getParameter("connectionID");
        if (!DataTools.isIdentifier(connectionID)) throw new Exception("connectionID is not a valid identifier: " + DataTools.escapeHTML(connectionID));
        this.requestType = request.getParameter("type");
    }

    /**
     * HTML mode writes the page start and the domain script first, so that the script blocks that
     * follow can reach the parent frame.
     */
    public void process() throws Exception {
        response.setHeader("Connection", "close");
        RequestContext.setNoCacheHeaders(response);
        out = context.out();
        if (!eventStream) {
            ServletTools.sendHTMLStart(out);
            sendSyncDocumentDomain();
        }
        dispatcher = ISCMessageDispatcher.instance(context);
        subscriber = registerSubscriber();
        boolean inClientReconnectWindow = false;
        try {
            if ("establishAck".equals(requestType)) {
                sendEstablishAck();
            } else {
                sendConnectCallback();
                // disconnectUponConnect sets the lifetime to 1 ms, so the first wait used up and
                // no message leads straight to the terminate step.
                int ttl = disconnectUponConnect ? 1 : connectionTTL;
                while (true) {
	                long start = System.currentTimeMillis();
    	            // Example: with keepaliveInterval 3000 and connectionTTL 10000, and each wait
    	            // running its full time, keepalives are sent at ttl 7000, 4000 and 1000. A
    	            // final 1000 ms wait brings ttl to 0, which triggers terminateConnection.
    	            ISCMessage msg = subscriber.nextMessage(Math.min(keepaliveInterval, ttl));
        	        long end = System.currentTimeMillis();
            	    ttl = (int)(ttl - (end - start));
	                if (msg != null) {
    	                sendMessage(msg);
        	            continue;
	                }
    	            if (ttl > 0) {
        	            sendKeepalive();
            	        continue;
    	            }
    	            // After terminating, ttl is reset to clientReconnectWindow and the loop keeps
    	            // delivering. The next time ttl runs out, the loop exits.
    	            if (inClientReconnectWindow) break;
	                terminateConnection();
	                inClientReconnectWindow = true;
	                ttl = clientReconnectWindow;
    	        }
            }
        } catch (Exception e) {
        }
        // Cleanup runs whether the loop ended normally or by an exception, and each step ignores
        // its own failure so the later steps still run.
        try { dispatcher.closeConnection(); } catch (Exception ignore) { }
        try { dispatcher.unregister(subscriber); } catch (Exception ignore) { }
        if (!eventStream) {
            try {
                ServletTools.sendHTMLEnd(out);
                response.flushBuffer();
            } catch (Exception ignore) { }
        }
    }

    /**
     * When the page sits in a frame and the domain is not a dotted IPv4 address, this script
     * strips the leftmost domain label one at a time. It stops when the parent's isc object
     * becomes readable, when no dot is left, or when assigning the domain fails.
     */
    static private String syncDomain =
          "if (window.top != window && !(new RegExp(\"^(\\\\d{1,3}\\\\.){3}\\\\d{1,3}$\").test(document.domain))){"
        + "while (document.domain.indexOf('.') != -1) {"
        + "try {"
        + "if (window.parent.isc) break;"
        + "} catch (e) {"
        + "try {"
        + "document.domain = document.domain.replace(/.*?\\./, '');"
        + "} catch (ee) {"
        + "break;"
        + "}"
        + "}"
        + "}"
        + "}";

    public void sendSyncDocumentDomain() throws Exception {
        ServletTools.sendScriptBlock(syncDomain, out);
        response.flushBuffer();
    }
    
    public void sendEstablishAck() throws Exception {
        String ackFrameID = context.request.getParameter("ackFrameID");
        // The frame id is placed in a quoted script string, so only identifier values are
        // accepted.
        if (!DataTools.isIdentifier(ackFrameID)) throw new Exception("ackFrameID is not a valid identifier: " + DataTools.escapeHTML(ackFrameID));
        String ackCallback = "parent.isc.Messaging._establishAck('" + ackFrameID + "');";
        if (eventStream) {
            // Locking the writer keeps the event-name line directly before its data block.
            synchronized (out) {
            out.write("event: establishAck\n");
            ServletTools.sendMessageEventWithPadding(ackCallback, out);
            }
        } else {
            ServletTools.sendScriptBlockWithPadding(ackCallback, out);
        }
        response.flushBuffer();
    }
    
    public void sendConnectCallback() throws Exception {
        String initCallback = "parent.isc.Messaging._connectCallback('" + connectionID + "', {" +
            "keepaliveInterval: " + keepaliveInterval + "," +
            "connectionTTL: " + connectionTTL + "," +
            "connectTimeout: " + connectTimeout + "," +
            "keepaliveReestablishDelay: " + keepaliveReestablishDelay +
            "});";
        if (eventStream) {
            synchronized (out) {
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
        // The map is converted to script text, and that text is converted a second time before
        // being passed to the client callback.
        String message = jsTrans.toJS(jsTrans.toJS(
            DataTools.buildMap(new Object[] {
            "conn", connectionID,
            "channels", msg.getTargetChannels(),
            "id", msg.getID(),
            "data", msg.getData()
            })));
        String update = "parent.isc.Messaging._message(" + message + ");";
        if (eventStream) {
            ServletTools.sendMessageEventWithPadding(update, out);
        } else {
            ServletTools.sendScriptBlockWithPadding(update, out);
        }
        response.flushBuffer();
    }
    
    public void sendKeepalive() throws Exception {
        String keepalive = "parent.isc.Messaging._keepalive('" + connectionID + "');";
        if (eventStream) {
            synchronized (out) {
            out.write("event: keepalive\n");
            ServletTools.sendMessageEventWithPadding(keepalive, out);
            }
        } else {
            ServletTools.sendScriptBlockWithPadding(keepalive, out);
        }
        response.flushBuffer();
    }

    public void terminateConnection() throws Exception {
        String connTerminate = "parent.isc.Messaging._serverConnTerminate('" + connectionID + "');";
        if (eventStream) {
            synchronized (out) {
            out.write("event: serverConnTerminate\n");
            ServletTools.sendMessageEventWithPadding(connTerminate, out);
            }
        } else {
            ServletTools.sendScriptBlockWithPadding(connTerminate, out);
        }
        response.flushBuffer();
    }
    
    public ISubscriber registerSubscriber() throws Exception {
        // The subscribedChannels parameter is parsed into a map, and a subscriber of the
        // configured class is created. It is registered with the dispatcher before its channels
        // are subscribed.
        Map channels = (Map)context.jsTrans.fromJS(context.request.getParameter("subscribedChannels"));
        String subscriberImpl = config.getString("messaging.subscriberImplementer");
        ISubscriber subscriber = (ISubscriber)Reflection.instantiateClass(subscriberImpl);
        dispatcher.register(subscriber);
        dispatcher.subscribe(subscriber, channels);
        return subscriber;
    }

}
