/*
 * Starts the whole application while nothing listens on its configured gateway port, then opens a
 * GatewayServerStub on that port two seconds later. It checks that the application then registers
 * with the key s7-connector and reports telemetry for s7-device-1, whose first values are tag1 and
 * tag2 and whose first value is a double. The address is passed through the grpc.servers system
 * property, which PropertiesUtils lets take the place of application.properties.
 */
package com.caldanor.gateway.grpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;

import messages.Messages;

import org.junit.jupiter.api.Test;

import stub.GatewayServerStub;

class GatewayGrpcClientApplicationTest {

    @Test
    void retriesUntilTheServerAnswersThenRegistersAndReportsTelemetry() throws Exception {
        int port;
        // Port 0 makes the system choose a free loopback port; the socket is closed at once so the
        // stub can bind that port later.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        System.setProperty("grpc.servers", "localhost:" + port);
        Thread application = new Thread(() -> GatewayGrpcClientApplication.main(new String[0]));
        application.setDaemon(true);
        application.start();
        // The pause means the application's first attempts find nothing listening on the port.
        Thread.sleep(2000);
        GatewayServerStub stub = new GatewayServerStub(Path.of("stubs/connectors.json")).start(port);
        try {
            // awaitReceived drops earlier messages that do not match, so the telemetry awaited
            // next has to arrive after the registration to be found.
            GatewayServerStub.Received register = stub.awaitReceived(Messages.FromConnectorMessage::hasRegisterConnectorMsg);
            assertNotNull(register);
            assertEquals("s7-connector", register.identifier());
            assertEquals("s7-connector", register.message().getRegisterConnectorMsg().getConnectorKey());

            GatewayServerStub.Received telemetry = stub.awaitReceived(Messages.FromConnectorMessage::hasGatewayTelemetryMsg);
            assertNotNull(telemetry);
            Messages.TelemetryMsg msg = telemetry.message().getGatewayTelemetryMsg().getMsg(0);
            assertEquals("s7-device-1", msg.getDeviceName());
            List<Messages.KeyValueProto> kv = msg.getMsg().getTsKvList(0).getKvList();
            assertEquals(List.of("tag1", "tag2"), kv.stream().map(Messages.KeyValueProto::getKey).toList());
            assertEquals(Messages.KeyValueType.DOUBLE_V, kv.get(0).getType());
        } finally {
            GatewayGrpcClientApplication.isRunning = false;
            // The property is cleared so later tests in the same JVM read application.properties
            // again. The application thread is a daemon, so it cannot keep the JVM alive.
            System.clearProperty("grpc.servers");
            stub.stop();
        }
    }
}
