/*
 * Receives messages that were published to an SNS topic, through an SQS queue named by the
 * consumer id. start() gets the topic's ARN and makes sure the queue exists. It then subscribes
 * the queue with a filter policy taken from the config and starts a poll thread. The poll thread
 * unwraps each SNS envelope into an MqMessage and hands it to the listener on the shared thread
 * pool. The pool task deletes the SQS message only when the listener returns normally, so a failed
 * message comes back later. close() sets the flag the poll loop checks, and restart() waits for
 * the old thread before polling again.
 */
package com.calvatro.mq.awssqs;

import com.alibaba.fastjson.JSONObject;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.SetSubscriptionAttributesRequest;
import com.amazonaws.services.sns.util.Topics;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.QueueDoesNotExistException;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.calvatro.mq.common.MqUtils;
import com.calvatro.mq.common.consumer.MessageFilter;
import com.calvatro.mq.common.inner.message.MqMessage;
import com.calvatro.mq.common.message.Destination;
import com.calvatro.mq.consumer.BackoutMessageException;
import com.calvatro.mq.consumer.Consumer;
import com.calvatro.mq.consumer.ConsumerConfig;
import com.calvatro.mq.consumer.MessageListener;
import com.calvatro.mq.consumer.NeedResendException;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AwsSqsConsumerImpl implements Consumer {
    private volatile Destination dest;
    private volatile String consumerId;
    private volatile ConsumerConfig config;
    private volatile MessageListener messagelistener;
    /**
     * Read by the poll loop before every receive; start() sets it back to false so a closed
     * consumer can poll again.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);
    /**
     * The current poll thread, replaced on every receiveMessage call; restart() joins it.
     */
    private Thread thread;
    private volatile AmazonSNSClient snsClient;
    /**
     * Listener calls run on this pool, not on the poll thread, so onMessage may run for several
     * messages at once.
     */
    private volatile ThreadPoolExecutor threadPoolExecutor;
    private volatile Logger logger = LoggerFactory.getLogger(this.getClass());

    public AwsSqsConsumerImpl(Destination dest,String consumerId, ConsumerConfig config) {
        this.dest = dest;
        this.consumerId = consumerId;
        this.config = config;
        this.threadPoolExecutor = MqUtils.getThreadPoolExecutor(config);
        this.snsClient = AwsSqsUtils.getSnsClient();
    }

    /**
     * Looks the queue up first and creates it only on QueueDoesNotExistException, so repeated
     * starts reuse the same queue.
     */
    private void subscribeSQS(AmazonSNSClient snsClient, String queueName, String topicArn) {
        AmazonSQS sqs = AwsSqsUtils.getSqsClient();
        String queueUrl = null;
        try {
            queueUrl = sqs.getQueueUrl(queueName).getQueueUrl();
        } catch (QueueDoesNotExistException e) {
            sqs.createQueue(queueName);
            queueUrl = sqs.getQueueUrl(queueName).getQueueUrl();
        }
        // The SDK helper subscribes the queue to the topic and also grants the topic permission to
        // send to the queue.
        String subscriptionArn = Topics.subscribeQueue(snsClient, sqs, topicArn, queueUrl);
        String filterPolicy = getFilterPolicy(config);
        // With a filter policy set, SNS delivers to this queue only the messages whose attributes
        // match it.
        snsClient.setSubscriptionAttributes(new SetSubscriptionAttributesRequest(subscriptionArn, "FilterPolicy", filterPolicy  ));
    }

    /**
     * Builds the SNS filter policy JSON from the config's filter. AllMatch, and InSet with no
     * params, leave the result at "{}". InSet with params {"a","b"} gives {"omq.type":["a","b"]},
     * which matches the attribute the producer sets. Any other type throws, so start() fails
     * before polling begins.
     */
    private String getFilterPolicy(ConsumerConfig config) {
        String result = "{}";
        MessageFilter messageFilter = config.getMessageFilter();
        MessageFilter.FilterType filterType = messageFilter.getType();
        switch (filterType) {
            case AllMatch:

                break;
            case InSet:
                Map<String, Object> expression = new HashMap<>();
                Set params = messageFilter.getParam();
                if (!CollectionUtils.isEmpty(params)) {
                    expression.put(AwsSqsUtils.ATTRIBUTE_TYPE,params);
                    result = JSONObject.toJSONString(expression);
                }
                break;
            default:
                throw new RuntimeException("不支持的消息过滤类型:" + filterType);
        }
        return result;
    }

    /**
     * Polls until close() sets the flag. The one-second wait bounds how long a close takes to be
     * noticed. A failed receive or hand-off is logged and polling goes on.
     */
    public void receiveMessage(final String queueName) {
        thread = new Thread() {
            @Override
            public void run() {
                AmazonSQS sqs = AwsSqsUtils.getSqsClient();
                // The queue URL is resolved once per thread and reused for every receive and
                // delete.
                String queueUrl = sqs.getQueueUrl(queueName).getQueueUrl();
                while (closed.get() == false) {
                    try {
                        // A one-second long poll; when nothing arrives it returns an empty list
                        // and the loop checks the flag again.
                        List<Message> messages = sqs.receiveMessage(new ReceiveMessageRequest().
                                withQueueUrl(queueUrl).withWaitTimeSeconds(1)).getMessages();
                        logger.info("receive:" + messages.size() + ":" + messages);
                        for (Message message : messages) {
                            MqMessage mqMessage = null;
                            try {
                                String body = message.getBody();
                                // The SQS body is the SNS envelope JSON, and its "Message" field
                                // holds the JSON the producer published. If that field is missing
                                // or the parse fails, the error is caught here and mqMessage stays
                                // null.
                                JSONObject bodyObj = JSONObject.parseObject(body);
                                String realMessage = bodyObj.get("Message").toString();
                                mqMessage = MqMessage.getByString(realMessage);
                                // The SQS message id replaces whatever id the parsed message
                                // carried.
                                mqMessage.setMqMsgId(message.getMessageId());
                            } catch (Exception e) {
                                logger.error("getMqMessage error",e);
                            }
                            // A message that failed to parse, or that arrives with no listener
                            // set, is not deleted, so SQS delivers it again after its visibility
                            // timeout.
                            if (mqMessage != null && messagelistener != null) {
                            	fireOnMessage(sqs, queueUrl, message, mqMessage);
                            } 
                        }
                    } catch (Exception e) {
                        // the next receive tries again, after a pause so a lasting error can't spin
                        logger.error("receiveMessage error", e);
                        LockSupport.parkNanos(TimeUnit.SECONDS.toNanos(1));
                    }
                }
            }
        };
        thread.start();
    }

	/**
	 * submit returns at once, so the poll loop goes on receiving while listeners still run. Only a
	 * normal return leads to the delete; a back-out, a resend request or any other
	 * RuntimeException leaves the message on the queue.
	 */
	private void fireOnMessage(final AmazonSQS sqs, final String queueUrl, final Message message, final MqMessage mqMessage) {
		threadPoolExecutor.submit(new Runnable() {
			public void run() {
			    boolean needResend = false;
			    try {
                    messagelistener.onMessage(mqMessage);
                } catch (BackoutMessageException e) {
                    needResend = true;
                } catch (NeedResendException e) {
                    needResend = true;
                } catch (RuntimeException e) {
                    logger.error("onMessage error", e);
                    needResend = true;
                }
			    // messages left undeleted become visible again and are redelivered by SQS
			    if (!needResend) {
                    // The receipt handle comes from this particular receive, which is why the SQS
                    // message is passed along with the parsed one.
                    sqs.deleteMessage(queueUrl, message.getReceiptHandle());
                }
			}
		});
	}

    /**
     * The order matters: the topic ARN is needed for the subscription, and the queue must be
     * subscribed before polling is useful.
     */
    public void start() {
        closed.set(false);
        String topicArn = AwsSqsUtils.createTopicIfNeed(snsClient, dest.getAssembleName());
        subscribeSQS(snsClient, consumerId, topicArn);
        receiveMessage(consumerId);
    }

    public void setListener(MessageListener messagelistener) {
        this.messagelistener = messagelistener;
    }

    /**
     * Sets the flag only. The loop stops after its current receive returns, within about a second,
     * and tasks already submitted to the pool still run.
     */
    public void close() {
        closed.set(true);
    }

    /**
     * No single remote address is tracked for this transport, so null is returned.
     */
    public String getRemoteAddress() {
        return null;
    }

    public InetSocketAddress getConsumerAddress() {
        return null;
    }

    /**
     * Waits for the old poll thread to stop, so the new one is the only poller.
     */
    public void restart() {
        close();
        try {
            if (thread != null) {
                thread.join();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        start();
    }

    public Destination getDest() {
        return dest;
    }
}
