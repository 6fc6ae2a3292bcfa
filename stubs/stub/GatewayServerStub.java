/*
 * Stand-in for the gateway server, which these machines lack: a plain TBGatewayProtoService on a
 * loopback port that answers what the connector sends, with the configurations in
 * stubs/connectors.json, and queues commands for it from lines typed on standard input.
 */
package stub;

import com.alibaba.fastjson.JSONObject;

import io.grpc.Context;
import io.grpc.Contexts;
import io.grpc.Metadata;
import io.grpc.Server;
import io.grpc.ServerInterceptor;
import io.grpc.ServerInterceptors;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import messages.Messages;
import messages.TBGatewayProtoServiceGrpc;

public class GatewayServerStub extends TBGatewayProtoServiceGrpc.TBGatewayProtoServiceImplBase {

    private static final Metadata.Key<String> IDENTIFIER = Metadata.Key.of("identifier", Metadata.ASCII_STRING_MARSHALLER);
    private static final Context.Key<String> CALLER = Context.key("identifier");

    /** A message the connector sent, with the identifier header of its call. */
    public record Received(String identifier, Messages.FromConnectorMessage message) { }

    private final Path connectorsFile;
    private final Queue<Messages.FromServiceMessage> commands = new ConcurrentLinkedQueue<>();
    private final BlockingQueue<Received> received = new LinkedBlockingQueue<>();
    private Server server;

    public GatewayServerStub(Path connectorsFile) {
        this.connectorsFile = connectorsFile;
    }

    public GatewayServerStub start(int port) throws IOException {
        ServerInterceptor identifier = new ServerInterceptor() {
            @Override
            public <ReqT, RespT> io.grpc.ServerCall.Listener<ReqT> interceptCall(io.grpc.ServerCall<ReqT, RespT> call,
                    Metadata headers, io.grpc.ServerCallHandler<ReqT, RespT> next) {
                return Contexts.interceptCall(Context.current().withValue(CALLER, headers.get(IDENTIFIER)), call, headers, next);
            }
        };
        server = NettyServerBuilder.forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), port))
                .addService(ServerInterceptors.intercept(this, identifier)).build().start();
        System.out.println("gateway stand-in listening on " + server.getListenSockets());
        return this;
    }

    public int getPort() {
        return server.getPort();
    }

    public void stop() {
        server.shutdownNow();
    }

    /**
     * Takes received messages, oldest first, up to the first that is wanted, waiting at most 30 s
     * for it; null if none came.
     */
    public Received awaitReceived(Predicate<Messages.FromConnectorMessage> wanted) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        for (Received next; (next = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (wanted.test(next.message())) {
                return next;
            }
        }
        return null;
    }

    /**
     * Queues a command for the connector, in one of the forms:
     * control CONNECTOR_KEY OPERATION | rpc REQUEST_ID DEVICE METHOD PARAMS |
     * attribute DEVICE KEY VALUE | unregister
     */
    public void command(String line) {
        String[] words = line.trim().split("\\s+", 5);
        Messages.FromServiceMessage.Builder command = Messages.FromServiceMessage.newBuilder();
        switch (words[0]) {
            case "control":
                command.setGatewayControlRequestMsg(Messages.GatewayControlRequestMsg.newBuilder()
                        .setConnectorKey(words[1]).setOperation(words[2]));
                break;
            case "rpc":
                command.setGatewayDeviceRpcRequestMsg(Messages.GatewayDeviceRpcRequestMsg.newBuilder()
                        .setDeviceName(words[2]).setRpcRequestMsg(Messages.RpcRequestMsg.newBuilder()
                                .setRequestId(words[1]).setMethodName(words[3]).setParams(words[4])));
                break;
            case "attribute":
                // Each shared attribute update is sent as a single key of type STRING_V, however
                // the value reads, so "attribute pump1 speed 42" arrives as the text "42", not a
                // number; the gateway sends each attribute with a type that matches its value.
                command.setGatewayAttributeUpdateNotificationMsg(Messages.GatewayAttributeUpdateNotificationMsg.newBuilder()
                        .setDeviceName(words[1]).setNotificationMsg(Messages.AttributeUpdateNotificationMsg.newBuilder()
                                .addSharedUpdated(Messages.KeyValueProto.newBuilder().setKey(words[2])
                                        .setType(Messages.KeyValueType.STRING_V).setStringV(words[3]))));
                break;
            case "unregister":
                command.setUnregisterConnectorMsg(Messages.UnregisterConnectorMsg.getDefaultInstance());
                break;
            default:
                throw new IllegalArgumentException("unknown command: " + line);
        }
        commands.add(command.build());
        System.out.println("queued for the connector's next call: " + words[0]);
    }

    @Override
    public void stream(Messages.FromConnectorMessage request, StreamObserver<Messages.FromServiceMessage> responseObserver) {
        String identifier = CALLER.get();
        received.add(new Received(identifier, request));
        Messages.FromServiceMessage.Builder answer = Messages.FromServiceMessage.newBuilder()
                .setResponse(Messages.Response.newBuilder().setStatus(Messages.ResponseStatus.SUCCESS));
        // Registration and configuration requests are answered alone: their callers stop reading
        // at the configuration, so a command sent after it would be lost.
        boolean configurationCall = request.hasRegisterConnectorMsg() || request.hasRequestConnectorConfigurationMsg();
        if (configurationCall) {
            String key = request.hasRegisterConnectorMsg() ? request.getRegisterConnectorMsg().getConnectorKey()
                    : request.getRequestConnectorConfigurationMsg().getConnectorKey();
            String configuration = configurationOf(key);
            System.out.printf("[%s] %s %s: %s%n", identifier, request.hasRegisterConnectorMsg() ? "register" : "configuration request",
                    key, configuration == null ? "unknown key" : configuration);
            if (configuration == null) {
                answer.getResponseBuilder().setStatus(Messages.ResponseStatus.FAILURE);
            } else {
                answer.setConnectorConfigurationMsg(Messages.ConnectorConfigurationMsg.newBuilder().setConfiguration(configuration));
            }
        }
        if (request.hasPingMsg()) {
            System.out.printf("[%s] ping from %s%n", identifier, request.getPingMsg().getConnectorKey());
            answer.setPongMsg(Messages.PongMsg.getDefaultInstance());
        }
        for (Messages.TelemetryMsg telemetry : request.getGatewayTelemetryMsg().getMsgList()) {
            for (Messages.TsKvListProto tsKvList : telemetry.getMsg().getTsKvListList()) {
                StringBuilder line = new StringBuilder(String.format("[%s] telemetry %s ts=%d", identifier, telemetry.getDeviceName(), tsKvList.getTs()));
                for (Messages.KeyValueProto kv : tsKvList.getKvList()) {
                    line.append(String.format(" %s(%s)=%s", kv.getKey(), kv.getType(), valueOf(kv)));
                }
                System.out.println(line);
            }
        }
        if (request.hasGatewayControlResponseMsg()) {
            Messages.GatewayControlResponseMsg response = request.getGatewayControlResponseMsg();
            System.out.printf("[%s] control response: connector %s, operation %s, success %s, msg '%s'%n", identifier,
                    response.getConnectorKey(), response.getOperation(), response.getIsSuccess(), response.getMsg());
        }
        if (request.hasGatewayRpcResponseMsg()) {
            Messages.GatewayRpcResponseMsg response = request.getGatewayRpcResponseMsg();
            System.out.printf("[%s] rpc response: device %s, id %s, data '%s'%n", identifier,
                    response.getDeviceName(), response.getId(), response.getData());
        }
        responseObserver.onNext(answer.build());
        for (Messages.FromServiceMessage command; !configurationCall && (command = commands.poll()) != null; ) {
            responseObserver.onNext(command);
        }
        responseObserver.onCompleted();
    }

    private String configurationOf(String connectorKey) {
        try {
            JSONObject configuration = JSONObject.parseObject(Files.readString(connectorsFile)).getJSONObject(connectorKey);
            return configuration == null ? null : configuration.toJSONString();
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + connectorsFile, e);
        }
    }

    private static Object valueOf(Messages.KeyValueProto kv) {
        switch (kv.getType()) {
            case BOOLEAN_V: return kv.getBoolV();
            case LONG_V: return kv.getLongV();
            case DOUBLE_V: return kv.getDoubleV();
            default: return kv.getStringV();
        }
    }

    /** Arguments: [port, default 9090] [connectors file, default stubs/connectors.json]. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9090;
        Path file = Path.of(args.length > 1 ? args[1] : "stubs/connectors.json");
        GatewayServerStub stub = new GatewayServerStub(file).start(port);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                if (!line.isBlank()) {
                    stub.command(line);
                }
            } catch (RuntimeException e) {
                System.out.println("not queued (" + e + "); forms: control CONNECTOR_KEY OPERATION | "
                        + "rpc REQUEST_ID DEVICE METHOD PARAMS | attribute DEVICE KEY VALUE | unregister");
            }
        }
        stub.server.awaitTermination();
    }
}
