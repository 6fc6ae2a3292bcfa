/*
 * Keeps one bidirectional gRPC stream open to a gateway server and moves messages through it.
 * Outbound messages built by the report and build methods go into sendMessageQueue, and server
 * messages arriving on GrpcStreamObserver go into receiveMessageQueue. handleReceivedMessage turns
 * each server message into a call on GrpcServerMessageCallBack and, for control, RPC and attribute
 * requests, queues a reply on sendMessageQueue. connect tries each comma-separated address in
 * turn, opening a channel and registering the connector; registration succeeds once a
 * configuration message sets connectorConfig within 15 seconds. A non-OK call close seen by
 * ReconnectInterceptor clears isConnected and runs reconnect, and close() shuts the pool so that
 * loop stops.
 */
package com.caldanor.dandelion.gateway.grpc;

import com.alibaba.fastjson.JSONObject;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ForwardingClientCall;
import io.grpc.ForwardingClientCallListener;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.Status;
import io.grpc.stub.MetadataUtils;
import io.grpc.stub.StreamObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Data;

import messages.Messages.ConnectorStatusReportMsg;
import messages.Messages.FromConnectorMessage;
import messages.Messages.FromServiceMessage;
import messages.Messages.GatewayAttributeUpdateNotificationMsg;
import messages.Messages.GatewayAttributeUpdateNotificationResponseMsg;
import messages.Messages.GatewayControlRequestMsg;
import messages.Messages.GatewayControlResponseMsg;
import messages.Messages.GatewayDeviceRpcRequestMsg;
import messages.Messages.GatewayRpcResponseMsg;
import messages.Messages.GatewayTelemetryMsg;
import messages.Messages.KeyValueProto;
import messages.Messages.KeyValueType;
import messages.Messages.PingMsg;
import messages.Messages.PostTelemetryMsg;
import messages.Messages.RegisterConnectorMsg;
import messages.Messages.RequestConnectorConfigurationMsg;
import messages.Messages.TelemetryMsg;
import messages.Messages.TsKvListProto;
import messages.TBGatewayProtoServiceGrpc;
import messages.TBGatewayProtoServiceGrpc.TBGatewayProtoServiceStub;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Lombok generates getters for every field and setters for the non-final ones.
 */
@Data
public class GatewayGrpcClient {
    private static final Logger log = LogManager.getLogger(GatewayGrpcClient.class);

    // 服务端地址
    private final String[] addresses;
    // 通道名称
    private final String connectorKey;
    // 主实例通道配置
    private volatile Map<String, Object> connectorConfig;
    // 主实例通道配置字符串
    private String connectorConfigString;
    // 待发送消息队列
    private final BlockingQueue<FromConnectorMessage> sendMessageQueue;
    // 接收消息队列
    private final BlockingQueue<FromServiceMessage> receiveMessageQueue;
    // 消息处理回调类的实例
    private GrpcServerMessageCallBack grpcServerMessageCallBack;
    // 发送消息任务
    private final SendMessageRunnable sendMessageRunnable;
    // 消息处理任务
    private final HandleReceiveMessageRunnable handleReceiveMessageRunnable;
    // 线程执行器
    private final ScheduledExecutorService executorService = Executors.newScheduledThreadPool(3);
    // 通道
    private ManagedChannel channel;
    // 异步
    private TBGatewayProtoServiceStub stub;
    // 连接状态
    private final AtomicBoolean isConnected = new AtomicBoolean(false);
    // 重连状态
    private final AtomicBoolean isReconnecting = new AtomicBoolean(false);

    /**
     * Request side of the current stream; each registerConnector replaces it, and it is null until
     * the first one runs.
     */
    private StreamObserver<FromConnectorMessage> requestStreamObserver;
    private StreamObserver<FromServiceMessage> responseStreamObserver;

    /**
     * Splits address on commas, so "a:1,b:2" yields two targets that connect() tries in that
     * order. Both queues are bounded at 100000 entries. No connection is made here, and the two
     * runnables start on the pool at once, before connect() is called.
     */
    public GatewayGrpcClient(String address, String connectorKey, GrpcServerMessageCallBack grpcServerMessageCallBack) {
        log.info("init grpc client, address:{}", address);
        addresses = address.split(",");
        this.connectorKey = connectorKey;

        this.sendMessageQueue = new ArrayBlockingQueue<>(100000);
        this.receiveMessageQueue = new ArrayBlockingQueue<>(100000);
        this.grpcServerMessageCallBack = grpcServerMessageCallBack;

        sendMessageRunnable = new SendMessageRunnable(this);
        handleReceiveMessageRunnable = new HandleReceiveMessageRunnable(this);

        executorService.submit(sendMessageRunnable);
        executorService.submit(handleReceiveMessageRunnable);
    }

    /**
     * Returns true at the first address whose connect(String) succeeds, so a later address is
     * tried only after an earlier one fails to open or register; returns false when every one
     * fails.
     */
    public boolean connect() {
        for (String address : addresses) {
            if (connect(address)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the result of registerConnector, so true means the server sent a configuration; any
     * exception while building is logged and yields false.
     */
    public boolean connect(String serverAddress) {
        try {
            // build() does not open a connection. Transport failures show up later through onError
            // and onClose, not as an exception here. The channel of an earlier attempt is let go
            // once its call ends.
            if (channel != null) {
                channel.shutdown();
            }
            // Inbound messages may be up to 1024 * 1024 * 1024 = 1073741824 bytes. Keepalive pings
            // go out every 10 s even with no active call, and a ping unanswered within 5 s fails
            // the transport, which reaches ReconnectInterceptor as a non-OK onClose.
            channel = ManagedChannelBuilder.forTarget(serverAddress)
                    .usePlaintext()
                    .intercept(new ReconnectInterceptor())  // 添加拦截器
                    .maxInboundMessageSize(1024 * 1024 * 1024)
                    .keepAliveTime(10, TimeUnit.SECONDS)
                    .keepAliveTimeout(5, TimeUnit.SECONDS)
                    .keepAliveWithoutCalls(true)
                    .build();
            Metadata headers = new Metadata();

            headers.put(Metadata.Key.of("identifier", Metadata.ASCII_STRING_MARSHALLER), connectorKey);

            stub = TBGatewayProtoServiceGrpc.newStub(channel);
            stub = stub.withInterceptors(MetadataUtils.newAttachHeadersInterceptor(headers));
            // isConnected turns true as soon as the channel and stub exist, before the server has
            // answered the registration.
            isConnected.set(true);
            // A fresh observer for each attempt, handed to the stream that registerConnector
            // opens.
            responseStreamObserver = new GrpcStreamObserver();
            return registerConnector();
        } catch (Exception e) {
            log.error("connect error:{}", e.getMessage());
            return false;
        }
    }

    /**
     * Needs stub and responseStreamObserver from connect(String). Opens a new stream, replacing
     * requestStreamObserver, sends the register message, then polls once a second for up to 15 s
     * until handleReceivedMessage stores a parsed configuration. Clearing connectorConfig first
     * means only a configuration received after this call counts.
     */
    public boolean registerConnector() {
        connectorConfig = null;
        RegisterConnectorMsg registerMessage = RegisterConnectorMsg.newBuilder()
                .setConnectorKey(connectorKey)
                .build();

        FromConnectorMessage fromConnectorMessage = FromConnectorMessage.newBuilder()
                .setRegisterConnectorMsg(registerMessage)
                .build();

        requestStreamObserver = stub.stream(responseStreamObserver);

        requestStreamObserver.onNext(fromConnectorMessage);
        // 等待服务端下发通道配置，最多 15 秒
        int num = 0;
        while (num < 15) {
            num++;
            try {
                // If the thread is interrupted, the restored flag makes each later sleep throw at
                // once, so the remaining polls run without waiting and the method returns false
                // unless a configuration has already arrived.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt(); // 重新设置中断状态
            }
            if (connectorConfig != null) {
                log.info("registerConnector success, config:{}", connectorConfig);
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on the gRPC callback thread that called it, blocking that thread until the link is back
     * or close() is called.
     * Work is done only when isConnected was cleared, which only onClose does.
     */
    private void reconnect() {
        // Set first, so onError and onClose callbacks that check it while this loop runs skip
        // their own call to reconnect.
        isReconnecting.set(true);

        // Leaves the loop once a connect attempt has set isConnected again or close() has shut the
        // pool.
        while (!isConnected.get() && !executorService.isShutdown()) {
            log.info("Attempting to reconnect...");
            try {
                try {
                    // Forces the dropped channel down, waiting at most 1 s; any error here is
                    // ignored so the attempt goes on.
                    channel.shutdownNow().awaitTermination(1, TimeUnit.SECONDS);
                } catch (Exception ignored) {
                }

                if (connect()) {
                    log.info("reconnect success");
                    // Lets the callback owner react to the new stream.
                    grpcServerMessageCallBack.reconnectCallBack();
                } else {
                    // After a failed attempt this waits 10 s and tries again while the link is
                    // down and close() has not been called.
                    Thread.sleep(10000);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt(); // 重新设置中断状态
                break;
            }
        }
        // Cleared after the loop ends, whether normally or by interruption.
        isReconnecting.set(false);
    }

    /**
     * Writes straight onto the current request stream rather than the queue. Before
     * registerConnector has opened a stream, requestStreamObserver is null, and the resulting
     * exception is caught and only logged.
     */
    public void sendMessage(FromConnectorMessage request) {
        log.info("发送消息: {}", request);
        try {
            requestStreamObserver.onNext(request);
        } catch (Exception e) {
            log.error("send message error:{}", e.getMessage());
        }
    }

    public void close() {
        try {
            sendMessageRunnable.stop();
            handleReceiveMessageRunnable.stop();
            // The pool is shut down before the channel. shutdownNow below cancels the open call,
            // whose non-OK onClose then calls reconnect, and the loop there sees isShutdown and
            // returns at once instead of reconnecting. If no channel was ever built, the null
            // channel throws and the error is only logged.
            executorService.shutdown();
            channel.shutdownNow().awaitTermination(1, TimeUnit.SECONDS);
        } catch (Exception e) {
            log.error("close error:{}", e.getMessage());
        }
    }

    /**
     * Each point becomes one key-value under the message's device code and timestamp, and
     * conversion errors reach the caller. add() throws IllegalStateException when the queue
     * already holds 100000 messages rather than waiting, unlike the list overload below, which
     * blocks in put().
     */
    public void reportTelemetryMsg(TelemetryMessage telemetryMessage) {
        List<KeyValueProto> keyValues = new ArrayList<>();
        for (TelemetryPoint telemetryPoint : telemetryMessage.getTelemetryPointList()) {
            KeyValueProto keyValueProto = buildKeyValueProto(telemetryPoint);
            keyValues.add(keyValueProto);
        }
        FromConnectorMessage telemetryMsg = buildGatewayTelemetryMsg(telemetryMessage.getDeviceCode(), keyValues, telemetryMessage.getTimestamp());
        sendMessageQueue.add(telemetryMsg);
    }

    /**
     * The code is sent as its decimal string, so 2 becomes "2". As above, add() throws when the
     * queue is full.
     */
    public void reportConnectorStatus(int statusCode, String msg) {
        ConnectorStatusReportMsg connectorStatusReportMsg = ConnectorStatusReportMsg.newBuilder()
                .setStatus(String.valueOf(statusCode))
                .setMsg(msg)
                .build();
        FromConnectorMessage message = FromConnectorMessage.newBuilder()
                .setConnectorStatusReportMsg(connectorStatusReportMsg)
                .build();
        sendMessageQueue.add(message);
    }

    /**
     * Chooses the proto type from dataType without regard to case and converts the value through
     * its toString(). Boolean uses Boolean.parseBoolean, so only "true" in any case gives true and
     * "1" gives false. All six integer kinds go through Long.parseLong, so an int32 value 42
     * becomes 42L, while "42.5" throws NumberFormatException to the caller. A type outside the
     * list, such as "date", leaves only the key set.
     */
    public static KeyValueProto buildKeyValueProto(TelemetryPoint telemetryPoint) {
        KeyValueProto.Builder builder = KeyValueProto.newBuilder();
        builder.setKey(telemetryPoint.getIdentifier());
        switch (telemetryPoint.getDataType().toLowerCase()) {
            case "string":
                builder.setType(KeyValueType.STRING_V)
                        .setStringV(telemetryPoint.getValue().toString());
                break;
            case "boolean":
                builder.setType(KeyValueType.BOOLEAN_V)
                        .setBoolV(Boolean.parseBoolean(telemetryPoint.getValue().toString()));
                break;
            case "int16":
            case "int32":
            case "int64":
            case "uint8":
            case "uint16":
            case "uint32":
                builder.setType(KeyValueType.LONG_V)
                        .setLongV(Long.parseLong(telemetryPoint.getValue().toString()));
                break;
            case "double":
            case "float":
                builder.setType(KeyValueType.DOUBLE_V)
                        .setDoubleV(Double.parseDouble(telemetryPoint.getValue().toString()));
                break;
            default:
                break;
        }
        return builder.build();
    }

    /**
     * put() waits for space while the queue is full. If the wait is interrupted, the error is
     * logged and false is returned, so true means the message is queued, not that it was sent.
     */
    public boolean reportTelemetryMsg(String deviceName, List<KeyValueProto> keyValues, long timestamp) {
        FromConnectorMessage telemetryMsg = buildGatewayTelemetryMsg(deviceName, keyValues, timestamp);
        try {
            sendMessageQueue.put(telemetryMsg);
            log.info("queue put message:{}", telemetryMsg);
            return true;
        } catch (Exception e) {
            log.error("send message error: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Raw configuration text from the last configuration message; null until one arrives.
     */
    public String getConnectorConfigInfo() {
        return connectorConfigString;
    }

    /**
     * Only builds the ping; nothing here queues or sends it.
     */
    public FromConnectorMessage buildPingMsg() {
        PingMsg pingMsg = PingMsg.newBuilder()
                .setConnectorKey(connectorKey)
                .build();
        FromConnectorMessage.Builder builder = FromConnectorMessage.newBuilder().setPingMsg(pingMsg);
        return builder.build();
    }

    /**
     * Nests one timestamped list holding all keyValues inside a single device entry, so each
     * message covers one device at one timestamp. It is static, so it can be used without a
     * client.
     */
    public static FromConnectorMessage buildGatewayTelemetryMsg(String deviceName, List<KeyValueProto> keyValues, long timestamp) {
        TsKvListProto tsKvListProto = TsKvListProto.newBuilder()
                .setTs(timestamp)
                .addAllKv(keyValues)
                .build();
        PostTelemetryMsg postTelemetryMsg = PostTelemetryMsg.newBuilder()
                .addTsKvList(tsKvListProto)
                .build();

        TelemetryMsg telemetryMsg = TelemetryMsg.newBuilder()
                .setDeviceName(deviceName)
                .setMsg(postTelemetryMsg)
                .build();

        GatewayTelemetryMsg gatewayTelemetryMsg = GatewayTelemetryMsg.newBuilder()
                .addMsg(telemetryMsg)
                .build();

        return FromConnectorMessage.newBuilder()
                .setGatewayTelemetryMsg(gatewayTelemetryMsg)
                .build();
    }

    private FromConnectorMessage buildRequestConnectorConfigMsg() {
        RequestConnectorConfigurationMsg request = RequestConnectorConfigurationMsg.newBuilder()
                .setConnectorKey(connectorKey)
                .build();
        return FromConnectorMessage.newBuilder()
                .setRequestConnectorConfigurationMsg(request)
                .build();
    }

    /**
     * The key written into the response is this client's connectorKey field, not the parameter of
     * the same name.
     */
    private FromConnectorMessage buildGatewayControlResponseMsg(String connectorKey, String operation, boolean isSuccess, String msg) {
        GatewayControlResponseMsg gatewayControlResponseMsg = GatewayControlResponseMsg.newBuilder()
                .setConnectorKey(this.connectorKey)
                .setOperation(operation)
                .setIsSuccess(isSuccess)
                .setMsg(msg)
                .build();

        return FromConnectorMessage.newBuilder()
                .setGatewayControlResponseMsg(gatewayControlResponseMsg)
                .build();
    }

    /**
     * data is the JSON text from buildCallBackResult, paired with the request id taken from the
     * incoming RPC request.
     */
    private FromConnectorMessage buildGatewayDeviceRpcResponseMsg(String deviceName, String id, String data) {
        GatewayRpcResponseMsg gatewayRpcResponseMsg = GatewayRpcResponseMsg.newBuilder()
                .setDeviceName(deviceName)
                .setId(id)
                .setData(data)
                .build();

        return FromConnectorMessage.newBuilder()
                .setGatewayRpcResponseMsg(gatewayRpcResponseMsg)
                .build();
    }

    /**
     * Callers pass a non-null msg, since generated protobuf string setters reject null with a
     * NullPointerException.
     */
    private FromConnectorMessage buildAttributeUpdateNotificationResponseMsg(String requestId, boolean success, String msg) {
        GatewayAttributeUpdateNotificationResponseMsg responseMsg = GatewayAttributeUpdateNotificationResponseMsg.newBuilder()
                .setRequestId(requestId)
                .setIsSuccess(success)
                .setMsg(msg)
                .build();

        return FromConnectorMessage.newBuilder()
                .setGatewayAttributeUpdateNotificationResponseMsg(responseMsg)
                .build();
    }

    /**
     * Each kind of payload is checked in its own if, and the local msg and success are shared by
     * all of them. Replies are queued with put(), which blocks while the queue is full. An
     * interruption there, a JSON parse error or any other failure is caught by the outer handler
     * and only logged, and no reply is queued from that point on.
     */
    public void handleReceivedMessage(FromServiceMessage response) {
        if (response == null) {
            return;
        }
        try {
            String msg = "";
            boolean success = false;
            if (response.hasConnectorConfigurationMsg()) {
                log.info("处理通道配置消息");
                // The raw string is stored before the volatile connectorConfig is written, so a
                // registerConnector poll that sees the map also sees the string. If parsing fails,
                // the string is kept while connectorConfig stays null, and a pending registration
                // keeps waiting.
                connectorConfigString = response.getConnectorConfigurationMsg().getConfiguration();
                connectorConfig = JSONObject.parseObject(response.getConnectorConfigurationMsg().getConfiguration());
            }

            if (response.hasUnregisterConnectorMsg()) {
                // No reply is queued for an unregister request.
                grpcServerMessageCallBack.unregisterCallBack();
            }

            if (response.hasGatewayControlRequestMsg()) {
                GatewayControlRequestMsg requestMsg = response.getGatewayControlRequestMsg();
                try {
                    // A throwing callback leaves success false; msg stays empty, so the reply
                    // carries no error text.
                    success = grpcServerMessageCallBack.gatewayControlCallBack(requestMsg.getConnectorKey(), requestMsg.getOperation());
                } catch (Exception e) {
                    log.error("处理控制采集启停消息失败: {}", e.getMessage());
                }
                FromConnectorMessage result = buildGatewayControlResponseMsg(requestMsg.getConnectorKey(), requestMsg.getOperation(), success, msg);
                sendMessageQueue.put(result);
            }

            if (response.hasGatewayDeviceRpcRequestMsg()) {
                String data = null;
                GatewayDeviceRpcRequestMsg gatewayDeviceRpcRequestMsg = response.getGatewayDeviceRpcRequestMsg();
                try {
                    // A null data returned here still counts as success.
                    data = grpcServerMessageCallBack.gatewayDeviceRpcRequestCallback(
                            gatewayDeviceRpcRequestMsg.getRpcRequestMsg().getRequestId(),
                            gatewayDeviceRpcRequestMsg.getDeviceName(),
                            gatewayDeviceRpcRequestMsg.getRpcRequestMsg().getMethodName(),
                            gatewayDeviceRpcRequestMsg.getRpcRequestMsg().getParams());
                    success = true;
                } catch (Exception e) {
                    log.error("处理命令下发消息失败: {}", e.getMessage());
                    msg = e.getMessage();
                    success = false;
                }
                String result = buildCallBackResult(success, data, msg);
                FromConnectorMessage message = buildGatewayDeviceRpcResponseMsg(gatewayDeviceRpcRequestMsg.getDeviceName(), gatewayDeviceRpcRequestMsg.getRpcRequestMsg().getRequestId(), result);
                sendMessageQueue.put(message);
            }

            if (response.hasGatewayAttributeUpdateNotificationMsg()) {
                GatewayAttributeUpdateNotificationMsg attributeUpdateNotificationMsg = response.getGatewayAttributeUpdateNotificationMsg();
                String requestId = attributeUpdateNotificationMsg.getRequestId();
                String deviceName = attributeUpdateNotificationMsg.getDeviceName();
                String content = attributeUpdateNotificationMsg.getContent();
                try {
                    success = grpcServerMessageCallBack.gatewayDeviceAttributeUpdateCallback(deviceName, content);
                } catch (Exception e) {
                    log.error("处理设备属性更新消息失败：{}", e.getMessage());
                    msg = e.getMessage();
                }
                // e.getMessage() can be null, so it is turned into "" before it reaches the proto
                // setter.
                FromConnectorMessage message = buildAttributeUpdateNotificationResponseMsg(requestId, success, msg == null ? "" : msg);
                sendMessageQueue.put(message);
            }
        } catch (Exception e) {
            log.error("处理接收的服务端消息失败：{}", e.getMessage());
        }
    }

    /**
     * Builds a JSON object with code 0 for success or 1 for failure, plus data and msg. For
     * example, a success with data "ok" and msg "" gives code 0, data "ok" and msg "". fastjson
     * leaves out null entries by default, so a failure whose exception had no message, where data
     * is also null, gives only code 1.
     */
    private String buildCallBackResult(boolean success, String data, String msg) {
        Map<String, Object> result = new HashMap<>();
        if (success) {
            result.put("code", 0);
        } else {
            result.put("code", 1);
        }
        result.put("data", data);
        result.put("msg", msg);


        return JSONObject.toJSONString(result);
    }

    /**
     * Receives the server side of the stream opened in registerConnector; connect(String) makes a
     * new instance for each attempt.
     */
    class GrpcStreamObserver implements StreamObserver<FromServiceMessage> {
        @Override
        public void onNext(FromServiceMessage fromServiceMessage) {
            log.info("流状态: active");
            log.info("receive: {}", fromServiceMessage);
            // add() throws IllegalStateException once 100000 messages are waiting, instead of
            // blocking the gRPC callback thread.
            receiveMessageQueue.add(fromServiceMessage);
        }

        @Override
        public void onError(Throwable throwable) {
            log.info("流状态: error");
            log.error("receive error: {}", throwable.getMessage());
            // When the reconnect run from onClose has succeeded, isConnected is true again and a
            // reconnect started here returns at once.
            if (!isReconnecting.get()) {
                reconnect();
            }
        }

        @Override
        public void onCompleted() {
            // A normal end of the stream from the server only logs; the interceptor's onClose
            // ignores an OK status, so no reconnect follows.
            log.info("流状态: 服务器终止");
            log.info("onCompleted");
        }
    }

    /**
     * Installed on every channel built in connect(String), so each call, including the stream
     * opened after every reconnect, gets the identifier header and the close watch below.
     */
    private class ReconnectInterceptor implements ClientInterceptor {
        @Override
        public <ReqT, RespT> ClientCall<ReqT, RespT> interceptCall(
                MethodDescriptor<ReqT, RespT> method,
                CallOptions callOptions,
                Channel next) {
            return new ForwardingClientCall.SimpleForwardingClientCall<ReqT, RespT>(
                    next.newCall(method, callOptions)) {
                @Override
                public void start(ClientCall.Listener<RespT> responseListener, Metadata headers) {
                    // Null headers are replaced by an empty set so the put below has a target.
                    if (headers == null) {
                        headers = new Metadata();
                    }
                    headers.put(Metadata.Key.of("identifier", Metadata.ASCII_STRING_MARSHALLER), connectorKey);
                    super.start(
                            new ForwardingClientCallListener.SimpleForwardingClientCallListener<RespT>(responseListener) {
                                @Override
                                public void onClose(Status status, Metadata trailers) {
                                    // Only a non-OK status, such as a lost transport, a failed
                                    // keepalive or a cancellation from shutdownNow, counts as a
                                    // drop.
                                    if (!status.isOk()) {
                                        log.error("connection close,status: {}", status);
                                        GatewayGrpcClient.this.isConnected.set(false);
                                        if (!isReconnecting.get()) {
                                            // reconnect blocks this callback thread for the whole
                                            // retry loop, so the close reaches the wrapped
                                            // listener, and through it the stream observer's
                                            // onError, only after reconnect returns.
                                            reconnect();
                                        }
                                    }
                                    super.onClose(status, trailers);
                                }
                            },
                            headers);
                }
            };
        }
    }
}
