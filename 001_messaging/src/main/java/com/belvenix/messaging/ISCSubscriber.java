/*
 * Buffers delivered messages in an unbounded thread-safe queue: send appends, and nextMessage
 * waits up to the given milliseconds for the oldest message, returning null on timeout.
 */
package com.belvenix.messaging;

import com.belvenix.base.Config;
import com.belvenix.log.Logger;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ISCSubscriber implements ISubscriber {

    static Config config = Config.getGlobal();

    private static Logger log = new Logger(ISCSubscriber.class.getName());

    LinkedBlockingQueue<ISCMessage> queue = new LinkedBlockingQueue<ISCMessage>();

    public void send(ISCMessage message) throws Exception {
        queue.add(message);
    }

    public ISCMessage nextMessage(long timeout) throws Exception {
        return queue.poll(timeout, TimeUnit.MILLISECONDS);
    }

}
