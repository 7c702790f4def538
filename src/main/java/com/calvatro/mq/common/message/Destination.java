package com.calvatro.mq.common.message;

/**
 * Where messages go, known to callers by name.
 */
public class Destination {
    private final String name;

    public Destination(String name) {
        this.name = name;
    }

    /**
     * The name the destination has on the broker, such as an SNS topic's name.
     */
    public String getAssembleName() {
        return name;
    }
}
