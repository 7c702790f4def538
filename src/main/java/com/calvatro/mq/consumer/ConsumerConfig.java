package com.calvatro.mq.consumer;

import com.calvatro.mq.common.consumer.MessageFilter;

/**
 * Which message types a consumer takes, and how many threads run its listener.
 */
public class ConsumerConfig {
    private MessageFilter messageFilter = new MessageFilter(MessageFilter.FilterType.AllMatch, null);
    private int threadCount = 1;

    public MessageFilter getMessageFilter() {
        return messageFilter;
    }

    public void setMessageFilter(MessageFilter messageFilter) {
        this.messageFilter = messageFilter;
    }

    public int getThreadCount() {
        return threadCount;
    }

    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }
}
