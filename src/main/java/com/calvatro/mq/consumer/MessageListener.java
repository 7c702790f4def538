package com.calvatro.mq.consumer;

import com.calvatro.mq.common.inner.message.MqMessage;

/**
 * Handles one message. Throwing leaves the message queued, so the broker delivers it again.
 */
public interface MessageListener {

    void onMessage(MqMessage message) throws BackoutMessageException, NeedResendException;
}
