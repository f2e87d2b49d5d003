/*
 * Callback hooks for subscriber registration and channel subscription changes; each method may
 * throw any exception to its caller.
 */
package com.belvenix.messaging;

public interface IDispatchNotify {

	public void onRegister(ISubscriber s) throws Exception;

	public void onUnregister(ISubscriber s) throws Exception;

	public void onSubscribe(ISubscriber s,String channel) throws Exception;

	public void onUnsubscribe(ISubscriber s,String channel) throws Exception;

}
