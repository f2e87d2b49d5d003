/*
 * Provides a WebSocket endpoint for realtime messaging and, through ServerApplicationConfig,
 * registers itself at a URI read from config. On open, a connection reads its connectionID and
 * subscribed channels from the query string, registers a subscriber with the shared
 * ISCMessageDispatcher and subscribes it, installs a text handler, and sends a connectCallback.
 * Incoming "send" commands become dispatched ISCMessages, and "keepalive" commands get a keepalive
 * reply. Every outgoing write is synchronized on the endpoint instance, so a dispatcher push and a
 * keepalive reply never write to the basic remote at the same time.
 */
package com.belvenix.messaging;

import com.belvenix.base.Config;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.js.JSTranslater;
import com.belvenix.log.Logger;
import com.belvenix.servlet.ServletTools;
import com.belvenix.util.DataTools;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;
import javax.websocket.server.ServerApplicationConfig;
import javax.websocket.server.ServerEndpointConfig;

public class MessagingWebSocketEndpoint extends Endpoint implements ServerApplicationConfig {

  protected static Config     config = Config.getGlobal();
  protected static Logger     log = new Logger(MessagingWebSocketEndpoint.class.getName());
  protected static JSTranslater jsTrans = JSTranslater.instance();

  /**
   * These four settings are read once when the class loads and are passed to the client in the
   * connectCallback, which gets -1 or 0 when a setting is unset.
   */
  static int keepaliveInterval = config.getInt("messaging.websocket.keepaliveInterval", -1);

  static int connectionTTL = config.getInt("messaging.websocket.connectionTTL", 0);

  static int keepaliveReestablishDelay = config.getInt("messaging.websocket.keepaliveReestablishDelay", -1);

  static int connectTimeout = config.getInt("messaging.websocket.connectTimeout", -1);

  /**
   * Per-connection state, null until onOpen assigns it.
   */
  protected String connectionID = null;

  protected ISCMessageDispatcher dispatcher = null;

  protected ISubscriber subscriber = null;

  protected RemoteEndpoint.Basic remoteEndpoint = null;

  public MessagingWebSocketEndpoint() {

  }

  public void onOpen(final Session session, EndpointConfig endpointConfig) {

    this.remoteEndpoint = session.getBasicRemote();

    try {

      // subscribedChannels arrives as JavaScript-literal text and is parsed into a Map, which goes
      // to the dispatcher as the subscription set.
      Map params = ServletTools.parseQueryString(session.getQueryString());

      this.connectionID = (String)params.get("connectionID");
      Map subscribedChannels = (Map)jsTrans.fromJS((String)params.get("subscribedChannels"));

      subscriber = new ISCWebSocketSubscriber(this);
      dispatcher = ISCMessageDispatcher.instance();
      // The subscriber is registered with the dispatcher before it is subscribed to any channels.
      dispatcher.register(subscriber);
      dispatcher.subscribe(subscriber, subscribedChannels);
      
      session.addMessageHandler(new ISCMessageHandler(this));

      sendConnectCallback();

    } catch (Exception e) {
      log.error("Exception onOpen", e);
    }

  }

  public void onClose(Session session, CloseReason closeReason) {

    try {
      dispatcher.unregister(subscriber);
    } catch (Exception e) {
      log.error("Exception onClose", e);
    }

  }


  /**
   * Push-only adapter: the dispatcher calls send, and polling with nextMessage always throws.
   */
  private static class ISCWebSocketSubscriber implements ISubscriber {

    MessagingWebSocketEndpoint webSocketEndpoint;

    private ISCWebSocketSubscriber(MessagingWebSocketEndpoint webSocketEndpoint) {
      this.webSocketEndpoint = webSocketEndpoint;
    }

    public void send(ISCMessage message) throws Exception {
      try {
        // A failed write, such as one to a closed socket, unregisters this subscriber and is
        // swallowed, so the exception never reaches the dispatcher.
        webSocketEndpoint.sendMessage(message);
      } catch (Exception e) {
        webSocketEndpoint.dispatcher.unregister(this);
      }
    }

    public ISCMessage nextMessage(long timeout) throws Exception {
      throw new Exception("nextMessage() not supported");
    }
  }

  private static class ISCMessageHandler implements MessageHandler.Whole<String> {
    MessagingWebSocketEndpoint webSocketEndpoint;

    private RemoteEndpoint.Basic remoteEndpoint;

    private ISCMessageDispatcher dispatcher;

    private String connectionID;

    private ISCMessageHandler(MessagingWebSocketEndpoint webSocketEndpoint) {
      this.webSocketEndpoint = webSocketEndpoint;

      
    }

    public void onMessage(String messageJavascriptString) {

      try {
        // Example: {command:'send', sendToChannels:['chat'], data:{...}} builds an ISCMessage for
        // the channel list and delivers it to the dispatcher. A missing or unrecognized command is
        // ignored.
        Map envelope = (Map)jsTrans.fromJS(messageJavascriptString);

        String command = (String)envelope.get("command");

        if (command != null) {

          if ("send".equals(command)) {

            List<String> channels = (List<String>)envelope.get("sendToChannels");
            Object data = envelope.get("data");
            ISCMessage msg = new ISCMessage(channels, data);
            webSocketEndpoint.dispatcher.deliver(msg);
          }


          if ("keepalive".equals(command)) {
            webSocketEndpoint.sendKeepalive();
          }
        }

      } catch (Exception e) {
        log.error("Failure in onMessage handler", e);
      }
    }
  }


  /**
   * Hand-built JavaScript object literal with unquoted keys. connectionID is put inside single
   * quotes exactly as the client sent it.
   */
  public synchronized void sendKeepalive() throws Exception {

    String message = "{" +
        "  command: 'keepalive'" +
        "  ,connectionID: '" + connectionID + "'" +
        "}";

    remoteEndpoint.sendText(message);

  }

  public synchronized void sendConnectCallback() throws Exception {

    // With the defaults this sends config {keepaliveInterval: -1, connectionTTL: 0,
    // connectTimeout: -1, keepaliveReestablishDelay: -1}.
    String messageConnCallback = "{" +
        "  command: 'connectCallback'" +
        "  ,connectionID: '" + connectionID + "'" +
        "  ,config: {" +
        "    keepaliveInterval: " + keepaliveInterval + "" +
        "    ,connectionTTL: " + connectionTTL + "" +
        "    ,connectTimeout: " + connectTimeout + "" +
        "    ,keepaliveReestablishDelay: " + keepaliveReestablishDelay + "" +
        "  }" +
        "}";

    remoteEndpoint.sendText(messageConnCallback);

  }


  public synchronized void sendMessage(ISCMessage msg) throws Exception {

    // Unlike the other sends, data messages carry no command key; they are a map of conn,
    // channels, id and data, serialized by the JSTranslater.
    DataTypeMap message = DataTools.buildMap(new Object[] {
        "conn", connectionID
        ,"channels", msg.getTargetChannels()
        ,"id", msg.getID()
        ,"data", msg.getData()
    });


    remoteEndpoint.sendText(jsTrans.toJS(message));

  }

  /**
   * Only tells the client with a serverConnTerminate command; the session itself is not closed
   * here.
   */
  public synchronized void terminateConnection() throws Exception {

    String message = "{" +
        "  command: 'serverConnTerminate'" +
        "  ,connectionID: '" + connectionID + "'" +
        "}";

    remoteEndpoint.sendText(message);

  }

  public Set<ServerEndpointConfig> getEndpointConfigs(Set<Class<? extends Endpoint>> scanned) {
    Set<ServerEndpointConfig> result = new HashSet<ServerEndpointConfig>();

    String endpointURI = config.getString("messaging.websocket.URI");

    log.info("Registering Realtime Messaging endpoint at: " + endpointURI);

    // Registers exactly one programmatic endpoint of this class at the configured URI.
    result.add(
        ServerEndpointConfig.Builder.create(MessagingWebSocketEndpoint.class,
            endpointURI).build());
    return result;
  }

  public Set<Class<?>> getAnnotatedEndpointClasses(Set<Class<?>> scanned) {
    Set<Class<?>> results = new HashSet<Class<?>>();
    // Returning an empty set means no annotated endpoints found by the scan are deployed.
    return results;
  }

}
