package com.calvatro.mq;

import com.calvatro.mq.common.message.Destination;
import com.calvatro.mq.consumer.Consumer;
import com.calvatro.mq.consumer.ConsumerConfig;
import com.calvatro.mq.producer.Producer;
import com.calvatro.mq.producer.ProducerConfig;

/**
 * What a broker driver offers: consumers and producers bound to a destination.
 */
public interface Driver {

    Consumer createConsumer(Destination dest, String consumerId, ConsumerConfig config);

    Producer createProducer(Destination destination, ProducerConfig config);
}
