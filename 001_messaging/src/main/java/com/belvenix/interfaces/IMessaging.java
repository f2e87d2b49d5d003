package com.belvenix.interfaces;

import com.belvenix.servlet.RequestContext;

import java.util.Map;

/** Publishing to messaging channels from server code. */
public interface IMessaging {

    /**
     * values carries the message fields, for example sendToChannels and data.
     */
    public void send(RequestContext context, Map values) throws Exception;
}
