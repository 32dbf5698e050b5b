// Stand-in for the AWS SDK's com.amazonaws.services.sns.AmazonSNS (push topics and endpoints): the
// calls the app makes.
package com.amazonaws.services.sns;

import com.amazonaws.regions.Region;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.GetSubscriptionAttributesResult;
import com.amazonaws.services.sns.model.ListSubscriptionsByTopicRequest;
import com.amazonaws.services.sns.model.ListSubscriptionsByTopicResult;
import com.amazonaws.services.sns.model.PublishRequest;
import com.amazonaws.services.sns.model.SetSubscriptionAttributesRequest;
import com.amazonaws.services.sns.model.SubscribeRequest;

public interface AmazonSNS {
    void setRegion(Region region);

    CreatePlatformEndpointResult createPlatformEndpoint(CreatePlatformEndpointRequest request);

    ListSubscriptionsByTopicResult listSubscriptionsByTopic(ListSubscriptionsByTopicRequest request);

    void subscribe(SubscribeRequest request);

    GetSubscriptionAttributesResult getSubscriptionAttributes(String subscriptionArn);

    void setSubscriptionAttributes(SetSubscriptionAttributesRequest request);

    void unsubscribe(String subscriptionArn);

    void publish(PublishRequest request);
}
