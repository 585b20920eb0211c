package com.cydato.core.grpc.migration;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cydato.common.event.StreamEvent;
import com.cydato.core.engine.EventLog;
import com.cydato.core.engine.ShardLocalEventLog;
import com.cydato.core.partition.SlotMigrationPlan;
import com.cydato.core.partition.SlotMigrationService;
import com.cydato.core.partition.SlotRange;
import com.cydato.core.partition.SlotTable;
import com.cydato.core.partition.WriteAheadBuffer;

import io.grpc.Server;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class GrpcSlotDataTransportTest {

    @Test
    void migratesSlotEventsToTargetNodeOverGrpc() throws Exception {
        EventLog source = new ShardLocalEventLog();
        for (int i = 0; i < 3; i++) {
            source.append("orders", 5, StreamEvent.builder().topic("orders").payload(("e" + i).getBytes()).build()).join();
        }
        EventLog target = new ShardLocalEventLog();
        Server server = NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", 0))
            .addService(GrpcSlotDataTransport.bindService(target)).build().start();
        SlotTable table = new SlotTable();
        table.initialize(List.of(new SlotRange(0, 16383, "n1", List.of())));
        SlotMigrationService service = new SlotMigrationService(source, table, new WriteAheadBuffer());
        try (GrpcSlotDataTransport transport = new GrpcSlotDataTransport()) {
            service.configureGrpcTransport(transport, Map.of("n2", "127.0.0.1:" + server.getPort()));
            service.executePlan(new SlotMigrationPlan(
                List.of(new SlotMigrationPlan.SlotMigration("n1", "n2", Set.of(5))), 1)).get(30, TimeUnit.SECONDS);
        } finally {
            server.shutdownNow();
        }

        assertEquals(2, target.getLatestOffset("orders", 5));
        assertArrayEquals("e2".getBytes(), target.read("orders", 5, 2, 1).get(0).getPayload());
        assertEquals("n2", table.getOwner(5));
    }
}
