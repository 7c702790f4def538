/*
 * Supplies credentials taken from the awssqs.accessKey and awssqs.secretKey properties. Each
 * accessor reads the property again on every call and caches nothing, so refresh() has nothing to
 * do.
 */
package com.calvatro.mq.awssqs;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.calvatro.mq.common.properties.OmqConfigUtil;

public class MyAWSCredentialsProvider implements AWSCredentialsProvider {
    public AWSCredentials getCredentials() {
        return new AWSCredentials() {
            public String getAWSAccessKeyId() {
                return OmqConfigUtil.getProperty(AwsSqsUtils.AWS_SQS_ACCESS_KEY,null);
            }

            public String getAWSSecretKey() {
                return OmqConfigUtil.getProperty(AwsSqsUtils.AWS_SQS_SECRET_KEY, null);
            }
        };
    }

    public void refresh() {
    }
}
