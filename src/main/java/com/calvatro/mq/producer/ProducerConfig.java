package com.calvatro.mq.producer;

/**
 * A producer's settings. This driver reads none, so it holds none.
 */
public class ProducerConfig {
}
