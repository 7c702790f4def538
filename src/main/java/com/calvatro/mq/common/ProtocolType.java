package com.calvatro.mq.common;

/**
 * How a message's content is encoded.
 */
public enum ProtocolType {
    JSON
}
