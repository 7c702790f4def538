package com.calvatro.mq.consumer;

/**
 * Thrown by a listener that backs out of a message, leaving it queued.
 */
public class BackoutMessageException extends Exception {
}
