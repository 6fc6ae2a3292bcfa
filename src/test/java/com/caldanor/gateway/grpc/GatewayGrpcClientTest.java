/*
 * Tests GatewayGrpcClient against a GatewayServerStub on a free loopback port, with a fresh stub
 * and a fresh connectors file for each test. The tests cover connecting with known, unknown and
 * unreachable addresses, caching of the connector configuration, turning telemetry points into
 * typed key-values, ping and pong, shutting down the client's executor, and handing server
 * commands to the callbacks and answering them. Each test makes its client through client(...), so
 * the after-each method can close it. The stub records everything the client sends, and
 * awaitReceived looks it up in arrival order.
 */
package com.caldanor.gateway.grpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import messages.Messages;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.GatewayServerStub;

class GatewayGrpcClientTest {

    @TempDir
    Path dir;
    private Path connectors;
    private GatewayServerStub stub;
    private GatewayGrpcClient client;

    @BeforeEach
    void startServer() throws Exception {
        // The file is copied into the temporary directory because one test rewrites it. The stub
        // reads the file again each time it answers with a configuration.
        connectors = Files.copy(Path.of("stubs/connectors.json"), dir.resolve("connectors.json"));
        // Port 0 lets the stub's server pick a free port, which getPort reads back.
        stub = new GatewayServerStub(connectors).start(0);
    }

    @AfterEach
    void stop() {
        // The field stays null if a test fails before it creates a client.
        if (client != null) {
            client.close();
        }
        stub.stop();
    }

    /**
     * The client is kept in the field as well as returned, so stop() closes it even when an
     * assertion fails.
     */
    private GatewayGrpcClient client(String connectorKey, GrpcServerMessageCallBack callBack) {
        client = new GatewayGrpcClient("localhost:" + stub.getPort(), connectorKey, callBack);
        return client;
    }

    @Test
    void anUnknownKeyGetsNoConnection() {
        // The stub answers a registration whose key has no entry in connectors.json with status
        // FAILURE and no configuration, and connect must then return false.
        assertFalse(client("no-such-connector", new GrpcServerMessageCallBackImpl()).connect());
    }

    @Test
    void aServerThatIsDownIsPassedOverForTheNextAddress() throws Exception {
        // The port was bound and then released, so nothing should listen on it. The first address
        // in the list then refuses the connection, and the client has to go on to the stub's
        // address.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        client = new GatewayGrpcClient("localhost:" + closedPort + ",localhost:" + stub.getPort(), "s7-connector",
                new GrpcServerMessageCallBackImpl());
        assertTrue(client.connect());
    }

    @Test
    void configurationIsKeptFromRegistrationUntilAskedAgain() throws Exception {
        assertTrue(client("s7-connector", new GrpcServerMessageCallBackImpl()).connect());
        // The stub answers registration with the s7-connector entry of the copied file, whose
        // pollPeriod the test expects to be 5000.
        assertEquals(5000, JSONObject.parseObject(client.getConnectorConfigInfo()).getIntValue("pollPeriod"));

        // Rewriting the file changes what the stub would answer, but not the client's cached copy.
        // Without an argument the getter keeps returning the configuration from registration; with
        // true it asks the server again and keeps the new answer, as the next line shows.
        Files.writeString(connectors, "{\"s7-connector\": {\"pollPeriod\": 1000}}");
        assertEquals(5000, JSONObject.parseObject(client.getConnectorConfigInfo()).getIntValue("pollPeriod"));
        // The stub re-serializes the entry with fastjson, so the new configuration comes back
        // compact, without the spaces written to the file.
        assertEquals("{\"pollPeriod\":1000}", client.getConnectorConfigInfo(true));
        assertEquals("{\"pollPeriod\":1000}", client.getConnectorConfigInfo());
        // awaitReceived skips the earlier messages, such as the registration, until it reaches the
        // configuration request.
        assertNotNull(stub.awaitReceived(Messages.FromConnectorMessage::hasRequestConnectorConfigurationMsg));
    }

    @Test
    void telemetryPointsBecomeTypedKeyValues() throws Exception {
        // The client is never connected here; the test reads the built message straight from the
        // client's send queue.
        client("s7-connector", new GrpcServerMessageCallBackImpl());
        // The expected mapping goes by the declared type, whether the value is text or a number.
        // "String" pump gives STRING_V, "boolean" with the text "true" gives BOOLEAN_V true,
        // "uint16" with the Integer 7 gives LONG_V 7, and "float" with the text "2.5" gives
        // DOUBLE_V 2.5.
        client.reportTelemetryMsg(new TelemetryMessage("s7-device-1", List.of(
                new TelemetryPoint("name", "String", "pump"),
                new TelemetryPoint("on", "boolean", "true"),
                new TelemetryPoint("count", "uint16", 7),
                new TelemetryPoint("level", "float", "2.5")), 1000L));
        Messages.FromConnectorMessage sent = client.getSendMessageQueue().poll();
        Messages.TsKvListProto tsKv = sent.getGatewayTelemetryMsg().getMsg(0).getMsg().getTsKvList(0);
        assertEquals(1000L, tsKv.getTs());
        assertEquals(List.of(
                Messages.KeyValueProto.newBuilder().setKey("name").setType(Messages.KeyValueType.STRING_V).setStringV("pump").build(),
                Messages.KeyValueProto.newBuilder().setKey("on").setType(Messages.KeyValueType.BOOLEAN_V).setBoolV(true).build(),
                Messages.KeyValueProto.newBuilder().setKey("count").setType(Messages.KeyValueType.LONG_V).setLongV(7).build(),
                Messages.KeyValueProto.newBuilder().setKey("level").setType(Messages.KeyValueType.DOUBLE_V).setDoubleV(2.5).build()),
                tsKv.getKvList());

        // The overload that takes ready key-values must build a message equal to the one built
        // from the points, with the same device, timestamp and values.
        assertTrue(client.reportTelemetryMsg("s7-device-1", tsKv.getKvList(), 1000L));
        assertEquals(sent, client.getSendMessageQueue().poll());
    }

    @Test
    void aPingReachesTheServerAndItsPongIsRecorded() throws Exception {
        // The start time is taken before connecting, so it lies below any time the client can
        // record for the pong.
        long start = System.currentTimeMillis();
        assertTrue(client("s7-connector", new GrpcServerMessageCallBackImpl()).connect());
        // The stub answers every ping with a PongMsg in the same reply.
        GatewayServerStub.Received ping = stub.awaitReceived(Messages.FromConnectorMessage::hasPingMsg);
        assertNotNull(ping);
        assertEquals("s7-connector", ping.message().getPingMsg().getConnectorKey());
        // After the ping is seen, the loop waits at most 30 × 200 ms = 6 s for the recorded pong
        // time to reach one ping period past start.
        for (int i = 0; i < 30 && client.getLastPongTimestamp() < start + client.getPingPeriod(); i++) {
            Thread.sleep(200);
        }
        assertTrue(client.getLastPongTimestamp() >= start + client.getPingPeriod());
    }

    @Test
    void closeStopsTheWorkers() throws Exception {
        assertTrue(client("s7-connector", new GrpcServerMessageCallBackImpl()).connect());
        // long enough for the workers' loops to be compiled, short of the first ping
        Thread.sleep(4000);
        // awaitTermination returns false if the executor's tasks are still running 3 s after
        // close.
        client.close();
        assertTrue(client.getExecutorService().awaitTermination(3, TimeUnit.SECONDS));
    }

    @Test
    void serverCommandsReachTheCallbacksAndAreAnswered() throws Exception {
        BlockingQueue<String> calls = new LinkedBlockingQueue<>();
        // The callback records every call in order in a blocking queue, so the test can wait for
        // each one with a timeout. It answers the rpc method read with 42 and any other method
        // with null.
        client("s7-connector", new GrpcServerMessageCallBack() {
            @Override
            public String gatewayDeviceRpcRequestCallback(String requestId, String deviceKey, String cmdKey, String paramString) {
                calls.add("rpc " + requestId + " " + deviceKey + " " + cmdKey + " " + paramString);
                return cmdKey.equals("read") ? "42" : null;
            }

            @Override
            public void reconnectCallBack() {
            }

            @Override
            public void unregisterCallBack() {
                calls.add("unregister");
            }

            @Override
            public boolean gatewayControlCallBack(String connectorKey, String operation) {
                calls.add("control " + connectorKey + " " + operation);
                return true;
            }

            @Override
            public boolean gatewayDeviceAttributeUpdateCallback(String deviceName, String attributeContent) {
                calls.add("attribute " + deviceName + " " + attributeContent);
                return true;
            }
        });
        assertTrue(client.connect());
        // The stub only queues these commands. It sends them in order, after the success response,
        // on its answer to the next call that is not a registration or a configuration request.
        stub.command("control s7-connector stop");
        stub.command("rpc 7 s7-device-1 read {\"tag\": \"tag1\"}");
        stub.command("rpc 8 s7-device-1 write {\"tag1\": 3}");
        stub.command("attribute s7-device-1 mode auto");
        stub.command("unregister");
        // the commands go out on the answer to the connector's next call
        client.reportTelemetryMsg("s7-device-1", List.of(), 1000L);

        // Calls must reach the callbacks in the order the commands were queued; each one is
        // awaited for at most 10 s.
        assertEquals("control s7-connector stop", calls.poll(10, TimeUnit.SECONDS));
        assertEquals("rpc 7 s7-device-1 read {\"tag\": \"tag1\"}", calls.poll(10, TimeUnit.SECONDS));
        assertEquals("rpc 8 s7-device-1 write {\"tag1\": 3}", calls.poll(10, TimeUnit.SECONDS));
        // The attribute update reaches the callback as protobuf text format, so the check looks
        // only for the key "mode" and the string value "auto", not for the whole text.
        String attribute = calls.poll(10, TimeUnit.SECONDS);
        assertTrue(attribute.startsWith("attribute s7-device-1 ") && attribute.contains("key: \"mode\"")
                && attribute.contains("string_v: \"auto\""), attribute);
        assertEquals("unregister", calls.poll(10, TimeUnit.SECONDS));

        // The control reply must carry the operation and the true result that
        // gatewayControlCallBack returned.
        Messages.GatewayControlResponseMsg control = stub.awaitReceived(Messages.FromConnectorMessage::hasGatewayControlResponseMsg)
                .message().getGatewayControlResponseMsg();
        assertEquals("stop", control.getOperation());
        assertTrue(control.getIsSuccess());
        Messages.GatewayRpcResponseMsg answered = stub.awaitReceived(Messages.FromConnectorMessage::hasGatewayRpcResponseMsg)
                .message().getGatewayRpcResponseMsg();
        assertEquals(List.of("s7-device-1", "7", "42"), List.of(answered.getDeviceName(), answered.getId(), answered.getData()));
        // Each awaitReceived only looks past the previous match, so the reply for request 7 must
        // arrive before the one for 8. The null answer to write comes back as empty data, because
        // a protobuf string field holds no null.
        Messages.GatewayRpcResponseMsg unanswered = stub.awaitReceived(Messages.FromConnectorMessage::hasGatewayRpcResponseMsg)
                .message().getGatewayRpcResponseMsg();
        assertEquals(List.of("s7-device-1", "8", ""), List.of(unanswered.getDeviceName(), unanswered.getId(), unanswered.getData()));
    }
}
