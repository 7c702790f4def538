/*
 * Creates the SQS-backed consumer and producer for a destination. Each call builds a new instance,
 * and each instance makes its own AWS clients. A consumer does no network work until its start()
 * is called.
 */
package com.calvatro.mq;

import com.calvatro.mq.awssqs.AwsSqsConsumerImpl;
import com.calvatro.mq.awssqs.AwsSqsProduerImpl;
import com.calvatro.mq.common.message.Destination;
import com.calvatro.mq.consumer.Consumer;
import com.calvatro.mq.consumer.ConsumerConfig;
import com.calvatro.mq.producer.Producer;
import com.calvatro.mq.producer.ProducerConfig;

public class AwsSqsDriver implements Driver {

    public Consumer createConsumer(Destination dest, String consumerId, ConsumerConfig config) {
        return new AwsSqsConsumerImpl(dest, consumerId, config);
    }

    public Producer createProducer(Destination destination, ProducerConfig config) {
        return new AwsSqsProduerImpl(destination, config);
    }
}
