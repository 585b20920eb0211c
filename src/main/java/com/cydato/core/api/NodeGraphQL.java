/*
 * Registers the node's GraphQL fields on a GraphQLHandler, each delegating to AdminOperations or
 * SentinelToolkit. Fields without arguments use registerResolver. Fields with arguments use
 * registerParamResolver, whose resolvers get the arguments as strings and parse numeric ones with
 * Integer.parseInt or Long.parseLong.
 */
package com.cydato.core.api;

import com.cydato.core.admin.AdminOperations;
import com.cydato.core.engine.ai.SentinelToolkit;

/**
 * The node's read-only GraphQL fields: {@code topics}, {@code cluster}, and the
 * {@link SentinelToolkit} monitoring and diagnosis tools. Fields that take arguments read them
 * as strings, e.g. {@code { topicInfo(topic: "orders") partitionOffsets(topic: "orders", partition: "0") }}.
 */
public final class NodeGraphQL {

    /**
     * The class holds no state; only the static register method is used.
     */
    private NodeGraphQL() {}

    /** Registers every field on the handler. */
    public static void register(GraphQLHandler graphql, AdminOperations admin, SentinelToolkit toolkit) {
        graphql.registerResolver("topics", toolkit::listTopics);
        graphql.registerResolver("cluster", admin::describeCluster);
        graphql.registerResolver("clusterOverview", toolkit::clusterOverview);
        // A missing or non-numeric shard makes Integer.parseInt throw NumberFormatException.
        graphql.registerParamResolver("shardMetrics", a -> toolkit.shardMetrics(Integer.parseInt(a.get("shard"))));
        graphql.registerParamResolver("topicInfo", a -> toolkit.topicInfo(a.get("topic")));
        graphql.registerResolver("storageMetrics", toolkit::storageMetrics);
        graphql.registerResolver("jvmMetrics", toolkit::jvmMetrics);
        graphql.registerResolver("replicationStatus", toolkit::replicationStatus);
        graphql.registerParamResolver("partitionOffsets",
                a -> toolkit.partitionOffsets(a.get("topic"), Integer.parseInt(a.get("partition"))));
        // hotPartitions is registered both ways: without arguments it returns the top 10, and with
        // a top argument it returns that many.
        graphql.registerResolver("hotPartitions", () -> toolkit.hotPartitions(10));
        graphql.registerParamResolver("hotPartitions", a -> toolkit.hotPartitions(Integer.parseInt(a.get("top"))));
        graphql.registerResolver("slowShards", toolkit::slowShards);
        graphql.registerResolver("diagnoseGcPressure", toolkit::diagnoseGcPressure);
        graphql.registerResolver("diagnoseMemoryLeaks", toolkit::diagnoseMemoryLeaks);
        graphql.registerResolver("diagnoseReplicationLag", toolkit::diagnoseReplicationLag);
        // topic and partition are both read, and a missing partition fails in Integer.parseInt.
        graphql.registerParamResolver("diagnoseOffsetGaps",
                a -> toolkit.diagnoseOffsetGaps(a.get("topic"), Integer.parseInt(a.get("partition"))));
        graphql.registerResolver("throughput", toolkit::analyzeThroughput);
        graphql.registerResolver("slotHotspots", toolkit::detectSlotHotspots);
        graphql.registerResolver("stuckAgents", toolkit::detectStuckAgents);
        graphql.registerParamResolver("hotKeys", a -> toolkit.detectHotKeys(a.get("topic")));
        // consumerLagSpikes works the same way, using a threshold of 10000 without arguments and
        // the given threshold otherwise.
        graphql.registerResolver("consumerLagSpikes", () -> toolkit.detectConsumerLagSpikes(10000));
        graphql.registerParamResolver("consumerLagSpikes",
                a -> toolkit.detectConsumerLagSpikes(Long.parseLong(a.get("threshold"))));
        graphql.registerResolver("networkPartitions", toolkit::detectNetworkPartitions);
        graphql.registerResolver("hotspotScan", toolkit::runFullHotspotScan);
        graphql.registerResolver("sentinelStatus", toolkit::sentinelStatus);
    }
}
