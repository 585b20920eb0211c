package com.cydato.stubs;

import com.google.protobuf.Message;

import io.grpc.MethodDescriptor;
import io.grpc.Server;
import io.grpc.ServerServiceDefinition;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.ServerCalls;
import io.opentelemetry.proto.collector.metrics.v1.ExportMetricsServiceRequest;
import io.opentelemetry.proto.collector.metrics.v1.ExportMetricsServiceResponse;
import io.opentelemetry.proto.collector.trace.v1.ExportTraceServiceRequest;
import io.opentelemetry.proto.collector.trace.v1.ExportTraceServiceResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * STAND-IN for an OpenTelemetry collector's OTLP/gRPC receiver, for runs on this machine (no
 * collector is served as a package). It answers {@code TraceService/Export} and
 * {@code MetricsService/Export} on a loopback port, prints the span and metric names it receives,
 * and keeps them. Start: {@code java -cp ... com.cydato.stubs.OtlpReceiver [port, default 4317]}.
 */
public final class OtlpReceiver implements AutoCloseable {

    public final List<String> spanNames = new CopyOnWriteArrayList<>();
    /** Each received span's trace id and span id in hex, as {@code <trace id>-<span id>}. */
    public final List<String> spanIds = new CopyOnWriteArrayList<>();
    public final List<String> metricNames = new CopyOnWriteArrayList<>();
    private final Server server;

    public OtlpReceiver(int port) throws IOException {
        server = NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", port))
                .addService(export("opentelemetry.proto.collector.trace.v1.TraceService",
                        ExportTraceServiceRequest.getDefaultInstance(), ExportTraceServiceResponse.getDefaultInstance(),
                        r -> r.getResourceSpansList().forEach(rs -> rs.getScopeSpansList().forEach(
                                ss -> ss.getSpansList().forEach(s -> {
                                    received(spanNames, "span", s.getName());
                                    spanIds.add(HexFormat.of().formatHex(s.getTraceId().toByteArray()) + "-"
                                            + HexFormat.of().formatHex(s.getSpanId().toByteArray()));
                                })))))
                .addService(export("opentelemetry.proto.collector.metrics.v1.MetricsService",
                        ExportMetricsServiceRequest.getDefaultInstance(), ExportMetricsServiceResponse.getDefaultInstance(),
                        r -> r.getResourceMetricsList().forEach(rm -> rm.getScopeMetricsList().forEach(
                                sm -> sm.getMetricsList().forEach(m -> received(metricNames, "metric", m.getName()))))))
                .build().start();
        System.out.println("OTLP receiver listening on 127.0.0.1:" + server.getPort());
    }

    private static void received(List<String> names, String kind, String name) {
        names.add(name);
        System.out.println("received " + kind + " " + name);
    }

    private static <Q extends Message, R extends Message> ServerServiceDefinition export(
            String service, Q request, R response, Consumer<Q> sink) {
        MethodDescriptor<Q, R> method = MethodDescriptor.<Q, R>newBuilder()
                .setType(MethodDescriptor.MethodType.UNARY).setFullMethodName(service + "/Export")
                .setRequestMarshaller(marshaller(request)).setResponseMarshaller(marshaller(response)).build();
        return ServerServiceDefinition.builder(service).addMethod(method, ServerCalls.asyncUnaryCall((q, out) -> {
            sink.accept(q);
            out.onNext(response);
            out.onCompleted();
        })).build();
    }

    private static <T extends Message> MethodDescriptor.Marshaller<T> marshaller(T type) {
        return new MethodDescriptor.Marshaller<>() {
            @Override
            public InputStream stream(T value) {
                return value.toByteString().newInput();
            }

            @Override
            @SuppressWarnings("unchecked")
            public T parse(InputStream in) {
                try {
                    return (T) type.getParserForType().parseFrom(in);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        };
    }

    @Override
    public void close() {
        server.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        new OtlpReceiver(args.length > 0 ? Integer.parseInt(args[0]) : 4317).server.awaitTermination();
    }
}
