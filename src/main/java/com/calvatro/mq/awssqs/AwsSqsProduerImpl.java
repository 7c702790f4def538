/*
 * Publishes messages to the SNS topic named by the destination, and subscribed SQS queues carry
 * them on to consumers. Each send looks up or creates the topic, then serialises an MqMessage
 * built from the content to JSON. It tags the message with an omq.type attribute equal to
 * messageType, so subscription filter policies can select it. The SNS message id is returned as
 * the send's id.
 */
package com.calvatro.mq.awssqs;

import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.MessageAttributeValue;
import com.amazonaws.services.sns.model.PublishRequest;
import com.amazonaws.services.sns.model.PublishResult;
import com.calvatro.mq.common.MqUtils;
import com.calvatro.mq.common.ProtocolType;
import com.calvatro.mq.common.inner.exceptions.SendFailedException;
import com.calvatro.mq.common.inner.message.MqMessage;
import com.calvatro.mq.common.message.Destination;
import com.calvatro.mq.common.protocol.json.JsonBinder;
import com.calvatro.mq.producer.AbstractProducerImpl;
import com.calvatro.mq.producer.ProducerConfig;

import java.util.HashMap;
import java.util.Map;

public class AwsSqsProduerImpl extends AbstractProducerImpl {
    /**
     * Each producer builds its own SNS client when it is constructed.
     */
    private AmazonSNSClient snsClient = AwsSqsUtils.getSnsClient();

    public AwsSqsProduerImpl(Destination destination, ProducerConfig producerConfig) {
        super(destination, producerConfig);
    }

    public String sendMessage(Object content, Map<String, String> properties, String messageType, ProtocolType protocolType,Boolean isProducerAck) throws SendFailedException {
        // SNS CreateTopic returns the existing ARN when the name is already in use, so calling it
        // on every send is repeatable.
        String topicArn = AwsSqsUtils.createTopicIfNeed(snsClient, destination.getAssembleName());
        String message = getMessageBody(content, properties, messageType, protocolType);
        PublishRequest publishRequest = new PublishRequest(topicArn, message);
        Map<String, MessageAttributeValue> attributeMap = new HashMap<>();
        // This attribute is what the consumer's InSet filter policy matches against.
        attributeMap.put(AwsSqsUtils.ATTRIBUTE_TYPE, new MessageAttributeValue().withDataType("String").withStringValue(messageType));
        publishRequest.setMessageAttributes(attributeMap);
        PublishResult publishResponse = snsClient.publish(publishRequest);
        return publishResponse.getMessageId();
    }

    private String getMessageBody(Object content, Map<String, String> properties, String messageType, ProtocolType protocolType) {
        MqMessage mqMessage = MqUtils.generateMqMessage(content, properties, messageType, protocolType, producerConfig);
        JsonBinder jsonBinder = JsonBinder.getNonEmptyBinder();
        return jsonBinder.toJson(mqMessage);
    }

    /**
     * Nothing is released here, and the SNS client stays as it is.
     */
    public void close() {

    }
}
