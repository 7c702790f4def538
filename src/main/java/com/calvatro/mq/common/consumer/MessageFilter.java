package com.calvatro.mq.common.consumer;

import java.util.Set;

/**
 * Chooses the message types a consumer receives: all of them, or those in a set.
 */
public class MessageFilter {
    private final FilterType type;
    private final Set<String> param;

    public MessageFilter(FilterType type, Set<String> param) {
        this.type = type;
        this.param = param;
    }

    public FilterType getType() {
        return type;
    }

    public Set<String> getParam() {
        return param;
    }

    public enum FilterType {
        AllMatch, InSet
    }
}
