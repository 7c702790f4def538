package com.calvatro.mq.producer;

import com.calvatro.mq.common.ProtocolType;
import com.calvatro.mq.common.inner.exceptions.SendFailedException;

import java.util.Map;

/**
 * Sends messages to one destination.
 */
public interface Producer {

    /**
     * Returns the id the broker gave the message.
     */
    String sendMessage(Object content, Map<String, String> properties, String messageType, ProtocolType protocolType, Boolean isProducerAck) throws SendFailedException;

    void close();
}
