/*
 * Builds SNS and SQS clients from omq configuration properties and resolves topic ARNs. Each
 * client takes its region, or an endpoint when one is configured, and credentials from
 * MyAWSCredentialsProvider. Every get call builds a new client, and its build time is logged at
 * debug level. ATTRIBUTE_TYPE links the producer's message attribute to the consumer's filter
 * policy.
 */
package com.calvatro.mq.awssqs;

import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.AmazonSNSClientBuilder;
import com.amazonaws.services.sns.model.CreateTopicRequest;
import com.amazonaws.services.sns.model.CreateTopicResult;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClientBuilder;
import com.calvatro.mq.common.properties.OmqConfigUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AwsSqsUtils {
    private static Logger logger = LoggerFactory.getLogger(AwsSqsUtils.class);

    /**
     * Property keys read through OmqConfigUtil; each lookup defaults to null when the key is not
     * set.
     */
    public static final String AWS_SQS_ACCESS_KEY = "awssqs.accessKey";
    public static final String AWS_SQS_SECRET_KEY = "awssqs.secretKey";
    public static final String AWS_SQS_REGION = "awssqs.region";
    public static final String AWS_SQS_ENDPOINT = "awssqs.endpoint";

    /**
     * The producer uses this as the SNS message attribute name and the consumer uses it as the
     * filter policy key, so the two must stay equal.
     */
    public static final String ATTRIBUTE_TYPE = "omq.type";

    public static String getRegion(){
        return OmqConfigUtil.getProperty(AWS_SQS_REGION,null);
    }

    /**
     * A builder takes a region or an endpoint, not both: awssqs.endpoint, when set, sends the calls
     * to that address, such as a stand-in server, in place of the region's AWS one.
     */
    private static <T extends AwsClientBuilder<T, ?>> T withRegionOrEndpoint(T builder) {
        String endpoint = OmqConfigUtil.getProperty(AWS_SQS_ENDPOINT, null);
        if (endpoint == null) {
            return builder.withRegion(getRegion());
        }
        return builder.withEndpointConfiguration(new EndpointConfiguration(endpoint, getRegion()));
    }

    /**
     * Works whether or not the topic exists, because CreateTopic returns the existing ARN for a
     * name already in use.
     */
    public static String createTopicIfNeed(AmazonSNSClient snsClient, String topic) {
        CreateTopicRequest createTopicRequest = new CreateTopicRequest(topic);
        CreateTopicResult createTopicResult = snsClient.createTopic(createTopicRequest);
        return createTopicResult.getTopicArn();
    }


    public static AmazonSNSClient getSnsClient() {
        long time = System.currentTimeMillis();
        try {
            // The builder's build() returns the AmazonSNS interface; the cast holds because the
            // standard builder creates an AmazonSNSClient.
            return (AmazonSNSClient) withRegionOrEndpoint(AmazonSNSClientBuilder.standard())
                    .withCredentials(new MyAWSCredentialsProvider())
                    .build();
        }finally {
            // Inside finally, so the cost is logged even when building the client throws.
            logger.debug("getSnsClient cost:" + (System.currentTimeMillis() - time));
        }
    }

    public static AmazonSQS getSqsClient() {
        long time = System.currentTimeMillis();
        try {
            return withRegionOrEndpoint(AmazonSQSClientBuilder.standard())
                    .withCredentials(new MyAWSCredentialsProvider())
                    .build();
        }finally {
            logger.debug("getSqsClient cost:" + (System.currentTimeMillis() - time));
        }
    }
}
