package com.calvatro.mq.common.inner.message;

import com.calvatro.mq.common.ProtocolType;
import com.calvatro.mq.common.protocol.json.JsonBinder;

import java.util.Map;

/**
 * A message as producers send it and listeners receive it. The content is encoded by the protocol:
 * for JSON, it is the JSON text of what the producer sent.
 */
public class MqMessage {
    private String mqMsgId;
    private String messageType;
    private ProtocolType protocolType;
    private Map<String, String> properties;
    private String content;

    /**
     * Reads back a message that JsonBinder wrote.
     */
    public static MqMessage getByString(String message) {
        return JsonBinder.getNonEmptyBinder().fromJson(message, MqMessage.class);
    }

    public String getMqMsgId() {
        return mqMsgId;
    }

    public void setMqMsgId(String mqMsgId) {
        this.mqMsgId = mqMsgId;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public ProtocolType getProtocolType() {
        return protocolType;
    }

    public void setProtocolType(ProtocolType protocolType) {
        this.protocolType = protocolType;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
