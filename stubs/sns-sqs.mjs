// Stand-in for Amazon SNS and SQS, for tests and the example only: runs the fauxqs emulator on
// 127.0.0.1:4566, adapted where the aws-java-sdk 1.x clients would otherwise fail against it.
import { buildApp } from "fauxqs";

const { SqsStore } = await import(new URL("./sqs/sqsStore.js", import.meta.resolve("fauxqs")));
const { SnsStore } = await import(new URL("./sns/snsStore.js", import.meta.resolve("fauxqs")));

// Queue URLs name the host the client asked, which the JVM can resolve.
const buildQueueUrl = SqsStore.prototype.buildQueueUrl;
SqsStore.prototype.buildQueueUrl = function (queueName, port, requestHost, region) {
    this.host = "";
    return buildQueueUrl.call(this, queueName, port, requestHost, region);
};

// As on AWS, a Subscribe naming no attributes returns the queue's existing subscription.
const subscribe = SnsStore.prototype.subscribe;
SnsStore.prototype.subscribe = function (topicArn, protocol, endpoint, attributes) {
    const existing = attributes ? undefined : this.listSubscriptionsByTopic(topicArn)
        .find((s) => s.protocol === protocol && s.endpoint === endpoint);
    return existing ?? subscribe.call(this, topicArn, protocol, endpoint, attributes);
};

const app = buildApp({ logger: false });
// The SDK posts SQS calls to the queue URL's path; fauxqs serves SQS at "/" only.
app.server.prependListener("request", (req) => {
    if ((req.headers["content-type"] ?? "").includes("application/x-amz-json-1.0")) {
        req.url = "/";
    }
});
await app.listen({ host: "127.0.0.1", port: 4566 });
