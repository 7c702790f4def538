/*
 * Drives the driver end to end: start creates an SQS queue and a consumer whose listener pushes
 * each delivery into a blocking queue, the test sends through a producer on the same destination
 * name, then next reads deliveries and timed polls check for silence. Consumers from start are
 * kept so closeConsumers closes them after each test. Several checks rest on timing: the
 * one-second visibility timeout, sleeps and waits longer than that timeout.
 */
package com.calvatro.mq;

import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.model.CreateQueueRequest;
import com.calvatro.mq.awssqs.AwsSqsConsumerImpl;
import com.calvatro.mq.awssqs.AwsSqsUtils;
import com.calvatro.mq.common.ProtocolType;
import com.calvatro.mq.common.consumer.MessageFilter;
import com.calvatro.mq.common.consumer.MessageFilter.FilterType;
import com.calvatro.mq.common.inner.message.MqMessage;
import com.calvatro.mq.common.message.Destination;
import com.calvatro.mq.consumer.BackoutMessageException;
import com.calvatro.mq.consumer.Consumer;
import com.calvatro.mq.consumer.ConsumerConfig;
import com.calvatro.mq.consumer.MessageListener;
import com.calvatro.mq.consumer.NeedResendException;
import com.calvatro.mq.producer.Producer;
import com.calvatro.mq.producer.ProducerConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * Runs the driver against the SNS/SQS stand-in that stubs/with-sns-sqs.sh starts.
 */
public class AwsSqsDriverTest {
    private final Driver driver = new AwsSqsDriver();
    private final List<Consumer> consumers = new ArrayList<>();

    /**
     * Runs after every test, failing ones included, so no consumer keeps polling into the next
     * test.
     */
    @After
    public void closeConsumers() {
        for (Consumer consumer : consumers) {
            consumer.close();
        }
    }

    @Test
    public void publishedMessagesReachTheListenerOnceAndBadOnesNever() throws Exception {
        // With failing at 0 the listener never throws, so each delivery should be taken off the
        // queue.
        BlockingQueue<MqMessage> received = start("e2e", "e2e-queue", null, 0);
        Producer producer = producer("e2e");
        producer.sendMessage("hello", Collections.singletonMap("key", "value"), "A", ProtocolType.JSON, false);
        AmazonSNSClient sns = AwsSqsUtils.getSnsClient();
        // Published straight to the topic, not through the producer, so its body is not an
        // MqMessage; the test expects it never to reach the listener.
        sns.publish(AwsSqsUtils.createTopicIfNeed(sns, "e2e"), "not a message");
        producer.sendMessage(42, null, "B", ProtocolType.JSON, false);

        MqMessage first = next(received);
        assertEquals("A", first.getMessageType());
        // Content is the JSON text of what was sent, so the string arrives quoted and the number
        // 42 as the text 42.
        assertEquals("\"hello\"", first.getContent());
        assertEquals(Collections.singletonMap("key", "value"), first.getProperties());
        assertNotNull(first.getMqMsgId());
        MqMessage second = next(received);
        assertEquals("B", second.getMessageType());
        assertEquals("42", second.getContent());
        assertNotNull(second.getMqMsgId());
        // Waiting 2.5 seconds outlasts the one-second visibility timeout, so a message left on the
        // queue would have come back by now.
        assertNull(received.poll(2500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void filterPassesOnlyTheTypesInItsSet() throws Exception {
        // Three queues on one topic with different filters: only B, an empty InSet set and the
        // default AllMatch; the test expects the empty set to pass both types like AllMatch.
        BlockingQueue<MqMessage> onlyB = start("filter", "filter-b", new MessageFilter(FilterType.InSet, Collections.singleton("B")), 0);
        BlockingQueue<MqMessage> emptySet = start("filter", "filter-empty", new MessageFilter(FilterType.InSet, Collections.<String>emptySet()), 0);
        BlockingQueue<MqMessage> allMatch = start("filter", "filter-all", null, 0);
        Producer producer = producer("filter");
        producer.sendMessage("a", null, "A", ProtocolType.JSON, false);
        producer.sendMessage("b", null, "B", ProtocolType.JSON, false);

        assertEquals("B", next(onlyB).getMessageType());
        for (BlockingQueue<MqMessage> both : Arrays.asList(emptySet, allMatch)) {
            assertEquals("A", next(both).getMessageType());
            assertEquals("B", next(both).getMessageType());
        }
        assertNull(onlyB.poll(1500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void listenerExceptionsLeaveTheMessageQueuedUntilItReturns() throws Exception {
        // failing 2 makes the first delivery throw BackoutMessageException, the second
        // NeedResendException and the third return, so one message arrives three times with one
        // id, then not again.
        BlockingQueue<MqMessage> received = start("resend", "resend-queue", null, 2);
        producer("resend").sendMessage("again", null, "A", ProtocolType.JSON, false);

        String id = next(received).getMqMsgId();
        assertEquals(id, next(received).getMqMsgId());
        assertEquals(id, next(received).getMqMsgId());
        assertNull(received.poll(2500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void pollingGoesOnAfterAReceiveFails() throws Exception {
        BlockingQueue<MqMessage> received = start("recreated", "recreated-queue", null, 0);
        Producer producer = producer("recreated");
        producer.sendMessage("before", null, "A", ProtocolType.JSON, false);
        next(received);
        AmazonSQS sqs = AwsSqsUtils.getSqsClient();
        // Deleting the queue under the running consumer makes its receives fail; the sleep lets
        // the poller hit that before the queue is recreated under the same name.
        sqs.deleteQueue(sqs.getQueueUrl("recreated-queue").getQueueUrl());
        Thread.sleep(1500);
        sqs.createQueue("recreated-queue");
        producer.sendMessage("after", null, "A", ProtocolType.JSON, false);
        // Arriving within ten seconds after recreation shows that polling resumed.
        assertEquals("\"after\"", next(received).getContent());
    }

    @Test
    public void closedConsumerTakesNothingUntilRestarted() throws Exception {
        // Poll threads alive before this test's consumer starts, so only threads started here are
        // counted at the end.
        Set<Thread> before = pollers();
        BlockingQueue<MqMessage> received = start("restart", "restart-queue", new MessageFilter(FilterType.InSet, Collections.singleton("A")), 0);
        Producer producer = producer("restart");
        producer.sendMessage("before", null, "A", ProtocolType.JSON, false);
        assertEquals("\"before\"", next(received).getContent());

        Consumer consumer = consumers.get(0);
        consumer.close();
        // Lets a receive already in flight end, so the message sent while closed stays on the
        // queue.
        Thread.sleep(1500);
        producer.sendMessage("while closed", null, "A", ProtocolType.JSON, false);
        assertNull(received.poll(2, TimeUnit.SECONDS));
        consumer.restart();
        assertEquals("\"while closed\"", next(received).getContent());
        // Restarting a running consumer must not add a second poll thread: of the threads not in
        // before, exactly one may belong to the consumer class.
        consumer.restart();
        Set<Thread> running = pollers();
        running.removeAll(before);
        assertEquals("one poll thread after restarting a running consumer", 1, running.size());
    }

    /**
     * Poll threads are recognised by their class being nested in AwsSqsConsumerImpl.
     */
    private static Set<Thread> pollers() {
        Set<Thread> pollers = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getEnclosingClass() == AwsSqsConsumerImpl.class) {
                pollers.add(thread);
            }
        }
        return pollers;
    }

    private Producer producer(String destination) {
        return driver.createProducer(new Destination(destination), new ProducerConfig());
    }

    private static MqMessage next(BlockingQueue<MqMessage> received) throws InterruptedException {
        MqMessage message = received.poll(10, TimeUnit.SECONDS);
        assertNotNull("no message within 10 seconds", message);
        return message;
    }

    /**
     * Creates the queue with a one-second visibility timeout, so undeleted messages come back
     * quickly, then starts a consumer on it whose listener throws on its first failing calls:
     * BackoutMessageException, then NeedResendException.
     */
    private BlockingQueue<MqMessage> start(String destination, String consumerId, MessageFilter filter, final int failing) {
        AwsSqsUtils.getSqsClient().createQueue(new CreateQueueRequest(consumerId).addAttributesEntry("VisibilityTimeout", "1"));
        ConsumerConfig config = new ConsumerConfig();
        if (filter != null) {
            config.setMessageFilter(filter);
        }
        final BlockingQueue<MqMessage> received = new LinkedBlockingQueue<>();
        // Counts calls across all messages this consumer handles, not per message, so the first
        // failing deliveries fail whichever message they carry.
        final AtomicInteger calls = new AtomicInteger();
        Consumer consumer = driver.createConsumer(new Destination(destination), consumerId, config);
        consumer.setListener(new MessageListener() {
            public void onMessage(MqMessage message) throws BackoutMessageException, NeedResendException {
                // Recorded before any throw, so the test also sees deliveries the listener
                // refuses.
                received.add(message);
                int call = calls.getAndIncrement();
                if (call == 0 && failing > 0) {
                    throw new BackoutMessageException();
                }
                if (call < failing) {
                    throw new NeedResendException();
                }
            }
        });
        consumer.start();
        // Added after start so closeConsumers closes it; the restart test reaches it by index 0,
        // so the order of start calls matters.
        consumers.add(consumer);
        return received;
    }
}
