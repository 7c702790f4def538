package com.calvatro.mq.producer;

import com.calvatro.mq.common.message.Destination;

/**
 * Keeps what every driver's producer sends with: where to, and how.
 */
public abstract class AbstractProducerImpl implements Producer {
    protected Destination destination;
    protected ProducerConfig producerConfig;

    public AbstractProducerImpl(Destination destination, ProducerConfig producerConfig) {
        this.destination = destination;
        this.producerConfig = producerConfig;
    }
}
