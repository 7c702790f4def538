package com.calvatro.mq.common.inner.exceptions;

/**
 * A message could not be sent.
 */
public class SendFailedException extends Exception {
}
