package com.calvatro.mq.consumer;

import com.calvatro.mq.common.message.Destination;

import java.net.InetSocketAddress;

/**
 * Receives the messages of one destination and hands them to its listener between start and close.
 */
public interface Consumer {

    void start();

    void setListener(MessageListener messagelistener);

    void close();

    String getRemoteAddress();

    InetSocketAddress getConsumerAddress();

    void restart();

    Destination getDest();
}
