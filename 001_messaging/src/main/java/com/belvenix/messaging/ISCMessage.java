/*
 * Holds a message payload, the names of its target channels and an identifier. Null data is logged
 * and replaced with an empty string. When no id is given, one is built from a shared counter plus
 * the current time.
 */
package com.belvenix.messaging;

import com.belvenix.base.Config;
import com.belvenix.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class ISCMessage {

    static Config config = Config.getGlobal();

    private static Logger log = new Logger(ISCMessage.class.getName());

    List<String> targetChannels = new ArrayList<String>();
    Object data;
    String id;

    /**
     * Counter for generated ids, starting at the smallest long; it is read and advanced only under
     * idLock, so concurrent constructors cannot take the same value.
     */
    private static long nextID = Long.MIN_VALUE;
    private static Object idLock = new Object();

    public ISCMessage(List channels, Object data) {

    	if (data==null)
    		log.warn("Ignoring invalid message with null data");

        init(channels, (data == null) ? "" : data, null);
    }

    public ISCMessage(List channels, Object data, String id) {

    	if (data==null)
    		log.warn("Ignoring invalid message with null data");

        init(channels, (data == null) ? "" : data, id);
    }

    public ISCMessage(String channel, Object data) {
        // Null is replaced before delegating, so the delegated constructor does not warn; the
        // check below sees the original argument and logs.
        this(channel, data == null ? "" : data, null);
    	if (data==null)
    		log.warn("Ignoring invalid message with null data");
    }

    public ISCMessage(String channel, Object data, String id) {
    	if (data==null)
    		log.warn("Ignoring invalid message with null data");

        // Adds to the field's initial empty list, which init then assigns back to the same field.
        this.targetChannels.add(channel);
        init(targetChannels, (data == null) ? "" : data, id);
    }

    private void init(List channels, Object data, String id) {
        this.targetChannels = (List<String>) channels;
        this.data = data;
        if (id == null) {
            synchronized (idLock) {
                // Example: the first generated id is -9223372036854775808 followed by an
                // underscore and the current milliseconds.
                this.id = Long.toString(nextID++) + "_" +
                    System.currentTimeMillis();
                // Resets once the increment reaches the largest long, so the counter wraps to the
                // smallest value instead of overflowing.
                if (nextID == Long.MAX_VALUE)
                    nextID = Long.MIN_VALUE;
            }
        } else {
            this.id = id;
        }
    }

    public List<String> getTargetChannels() {
        return this.targetChannels;
    }

    public void setTargetChannels(List<String> targetChannels) {
        this.targetChannels = targetChannels;
    }

    public Object getData() {
        return this.data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String getID() {
        return this.id;
    }

    public void setID(String id) {
        this.id = id;
    }
}
