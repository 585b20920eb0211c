package com.cydato.core;

import com.cydato.common.config.StreamFlowConfig;

import io.grpc.CallOptions;
import io.grpc.ClientInterceptors;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.stub.ClientCalls;
import io.grpc.stub.MetadataUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Properties;

/** Starts nodes on free loopback ports under a test directory, and calls their JSON gRPC methods. */
public final class NodeTestSupport {

    private NodeTestSupport() {
    }

    public static int freePort() {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Settings for a single node under {@code dir}; extra entries are key, value pairs. */
    public static Properties settings(Path dir, String... extra) {
        Properties p = new Properties();
        p.setProperty("node.id", "node-1");
        p.setProperty("data.dir", dir.toString());
        p.setProperty("engine.shards", "2");
        p.setProperty("storage.segment.bytes", "1048576");
        p.setProperty("storage.index.bytes", "65536");
        p.setProperty("grpc.port", String.valueOf(freePort()));
        p.setProperty("controller.port", String.valueOf(freePort()));
        p.setProperty("acl.rules", "allow client:alice-token * * * *");
        for (int i = 0; i + 1 < extra.length; i += 2) {
            p.setProperty(extra[i], extra[i + 1]);
        }
        return p;
    }

    public static BrokerNode start(Properties settings) throws Exception {
        BrokerNode node = new BrokerNode(new StreamFlowConfig(settings));
        node.start();
        return node;
    }

    public static ManagedChannel channel(Properties settings) {
        return ManagedChannelBuilder.forAddress("127.0.0.1", Integer.parseInt(settings.getProperty("grpc.port")))
                .usePlaintext().build();
    }

    /** A unary call of {@code service/method} with a UTF-8 string body, as the given bearer token. */
    public static String call(ManagedChannel channel, String token, String fullMethod, String body) {
        MethodDescriptor<String, String> md = MethodDescriptor.<String, String>newBuilder()
                .setType(MethodDescriptor.MethodType.UNARY).setFullMethodName(fullMethod)
                .setRequestMarshaller(UTF8).setResponseMarshaller(UTF8).build();
        Metadata headers = new Metadata();
        if (token != null) {
            headers.put(Metadata.Key.of("Authorization", Metadata.ASCII_STRING_MARSHALLER), "Bearer " + token);
        }
        return ClientCalls.blockingUnaryCall(
                ClientInterceptors.intercept(channel, MetadataUtils.newAttachHeadersInterceptor(headers)),
                md, CallOptions.DEFAULT, body);
    }

    private static final MethodDescriptor.Marshaller<String> UTF8 = new MethodDescriptor.Marshaller<>() {
        @Override
        public InputStream stream(String value) {
            return new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public String parse(InputStream stream) {
            try {
                return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    };
}
