package com.calvatro.mq.consumer;

/**
 * Thrown by a listener that wants the message delivered again.
 */
public class NeedResendException extends Exception {
}
