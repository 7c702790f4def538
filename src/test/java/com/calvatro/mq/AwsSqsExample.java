/*
 * Command-line demo: builds the consumer's filter from TYPES, starts a listener that prints each
 * message, then sends each TYPE=CONTENT argument through a producer on the same destination and
 * prints the returned id. The consumer starts before any send, and the program waits three seconds
 * before closing, so only messages delivered in that time are printed.
 */
package com.calvatro.mq;

import com.calvatro.mq.common.ProtocolType;
import com.calvatro.mq.common.consumer.MessageFilter;
import com.calvatro.mq.common.inner.message.MqMessage;
import com.calvatro.mq.common.message.Destination;
import com.calvatro.mq.consumer.Consumer;
import com.calvatro.mq.consumer.ConsumerConfig;
import com.calvatro.mq.consumer.MessageListener;
import com.calvatro.mq.producer.Producer;
import com.calvatro.mq.producer.ProducerConfig;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Publishes and consumes through the driver: AwsSqsExample DESTINATION CONSUMER_ID TYPES TYPE=CONTENT...
 * TYPES is * for every type, else a comma-separated list of the types the consumer takes.
 */
public class AwsSqsExample {

    public static void main(String[] args) throws Exception {
        Driver driver = new AwsSqsDriver();
        Destination destination = new Destination(args[0]);
        ConsumerConfig config = new ConsumerConfig();
        // * keeps the default AllMatch filter; an empty TYPES gives an empty set, since splitting
        // an empty string yields one empty type.
        if (!"*".equals(args[2])) {
            config.setMessageFilter(new MessageFilter(MessageFilter.FilterType.InSet,
                    new HashSet<>(args[2].isEmpty() ? Arrays.<String>asList() : Arrays.asList(args[2].split(",")))));
        }
        Consumer consumer = driver.createConsumer(destination, args[1], config);
        consumer.setListener(new MessageListener() {
            public void onMessage(MqMessage message) {
                System.out.println("received " + message.getMqMsgId() + " " + message.getMessageType() + " " + message.getContent());
            }
        });
        consumer.start();
        Producer producer = driver.createProducer(destination, new ProducerConfig());
        for (String message : Arrays.copyOfRange(args, 3, args.length)) {
            // The limit of 2 lets content contain =, so A=x=y gives type A and content x=y; an
            // argument with no = has no second element, so reading it throws.
            String[] typeAndContent = message.split("=", 2);
            String id = producer.sendMessage(typeAndContent[1], null, typeAndContent[0], ProtocolType.JSON, false);
            System.out.println("sent " + typeAndContent[0] + " " + id);
        }
        Thread.sleep(3000);
        consumer.close();
        producer.close();
        // the listener pool's threads would keep the JVM alive
        System.exit(0);
    }
}
