package com.calvatro.mq.common;

import com.calvatro.mq.common.inner.message.MqMessage;
import com.calvatro.mq.common.protocol.json.JsonBinder;
import com.calvatro.mq.consumer.ConsumerConfig;
import com.calvatro.mq.producer.ProducerConfig;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * What the drivers share: the listener pool and the message a producer sends.
 */
public class MqUtils {

    /**
     * A fixed pool of the config's thread count, on which listeners run.
     */
    public static ThreadPoolExecutor getThreadPoolExecutor(ConsumerConfig config) {
        return (ThreadPoolExecutor) Executors.newFixedThreadPool(config.getThreadCount());
    }

    /**
     * JSON, the one protocol, encodes the content as its JSON text.
     */
    public static MqMessage generateMqMessage(Object content, Map<String, String> properties, String messageType,
                                              ProtocolType protocolType, ProducerConfig producerConfig) {
        MqMessage mqMessage = new MqMessage();
        mqMessage.setContent(JsonBinder.getNonEmptyBinder().toJson(content));
        mqMessage.setProperties(properties);
        mqMessage.setMessageType(messageType);
        mqMessage.setProtocolType(protocolType);
        return mqMessage;
    }
}
