/*
 * No-op implementation of the notification hooks. The dispatcher's factory falls back to it when
 * no hook is supplied, so every callback then does nothing.
 */
package com.belvenix.messaging;

public class ISCDispatchNotify implements com.belvenix.messaging.IDispatchNotify {

	public void onRegister(ISubscriber s) throws Exception {

	}

	public void onUnregister(ISubscriber s) throws Exception {

	}

	public void onSubscribe(ISubscriber s, String channel) throws Exception {

	}

	public void onUnsubscribe(ISubscriber s, String channel) throws Exception {

	}

}
