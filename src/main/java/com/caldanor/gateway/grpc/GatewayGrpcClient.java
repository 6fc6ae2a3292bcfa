/*
 * Connects a connector to a gateway service over gRPC, registers it by key, and then moves traffic
 * through two bounded queues: outgoing FromConnectorMessage values wait in sendMessageQueue and
 * server replies land in receiveMessageQueue. connect tries the configured addresses for up to
 * five rounds. On the first successful registration it submits the three runnables, each built
 * around this client, to a three-thread pool; close stops them, shuts the pool and then the
 * channel. Registration, the configuration fetch and each send open a fresh server-streaming call
 * on the blocking stub, with the connector key attached as an "identifier" header.
 * handleReceivedMessage dispatches server messages to the callback and answers control and RPC
 * requests by putting a reply on the send queue.
 */
package com.caldanor.gateway.grpc;

import com.alibaba.fastjson.JSONObject;

import io.grpc.Grpc;
import io.grpc.InsecureChannelCredentials;
import io.grpc.ManagedChannel;
import io.grpc.Metadata;
import io.grpc.stub.MetadataUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;

import messages.Messages;
import messages.TBGatewayProtoServiceGrpc;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Data
public class GatewayGrpcClient {

    private static final Logger logger = LogManager.getLogger(GatewayGrpcClient.class);

    /**
     * Both start at construction time; in this class's own methods only a successful pong in
     * handleReceivedMessage advances lastPongTimestamp, and lastPingTimestamp is not written after
     * construction.
     */
    private long lastPingTimestamp;
    private long lastPongTimestamp;

    /**
     * Comma-separated "host:port" entries, tried in this order by getConnection; e.g.
     * "a:9000,b:9001" gives host a port 9000 first. Spaces are not trimmed, so " b" would keep its
     * leading space.
     */
    private final String[] addresses;

    private final String connectorKey;

    private ManagedChannel managedChannel;

    @Getter
    private TBGatewayProtoServiceGrpc.TBGatewayProtoServiceBlockingStub gatewayProtoServiceBlockingStub;

    /**
     * Static, so the configuration most recently parsed by any instance is the one every instance
     * sees.
     */
    private static Map<String, Object> connectorConfig;
    @Getter
    private String connectorConfigString;
    @Getter
    private final BlockingQueue<Messages.FromConnectorMessage> sendMessageQueue;

    @Getter
    private final BlockingQueue<Messages.FromServiceMessage> receiveMessageQueue;

    @Setter
    @Getter
    private GrpcServerMessageCallBack grpcServerMessageCallBack;

    @Getter
    private final SendMessageRunnable sendMessageRunnable;
    @Getter
    private final SendPingRunnable sendPingRunnable;
    @Getter
    private final HandleReceiveMessageRunnable handleReceiveMessageRunnable;

    @Getter
    private final long pingPeriod = 10000;

    /**
     * Three threads, one for each runnable that connect submits.
     */
    @Getter
    private final ScheduledExecutorService executorService = Executors.newScheduledThreadPool(3);

    public GatewayGrpcClient(String address, String connectorKey, GrpcServerMessageCallBack grpcServerMessageCallBack) {
        this.addresses = address.split(",");
        this.connectorKey = connectorKey;
        // Both queues hold at most 100000 entries; put blocks the producer once a queue is full.
        this.sendMessageQueue = new ArrayBlockingQueue<>(100000);
        this.receiveMessageQueue = new ArrayBlockingQueue<>(100000);
        this.lastPingTimestamp = System.currentTimeMillis();
        this.lastPongTimestamp = System.currentTimeMillis();
        this.grpcServerMessageCallBack = grpcServerMessageCallBack;
        // Each runnable is handed this client before any connection exists; none of them starts
        // until connect succeeds.
        this.sendMessageRunnable = new SendMessageRunnable(this);
        this.sendPingRunnable = new SendPingRunnable(this);
        this.handleReceiveMessageRunnable = new HandleReceiveMessageRunnable(this);
    }

    public boolean connect()  {
        try {
            // Up to five rounds, each calling getConnection, which tries every address once. A
            // failed round sleeps one second, including after the fifth round, so total failure
            // takes at least five seconds.
            for (int i = 0; i < 5; i++) {
                if (getConnection() != null) {
                    // Submitted only after registration succeeds, so the channel and stub are
                    // already set when these tasks start.
                    executorService.submit(sendMessageRunnable);
                    executorService.submit(sendPingRunnable);
                    executorService.submit(handleReceiveMessageRunnable);
                    logger.info("grpc connect success");
                    return true;
                }
                Thread.sleep(1000);
            }
        } catch (Exception e) {
            // An interrupt during the sleep also lands here and ends the attempts with false.
            logger.error("grpc connect failed", e);
            return false;
        }
        return false;
    }

    public void close() {
        // Runnables are told to stop first; shutdown does not interrupt running tasks or wait for
        // them. The channel is shut last, and shutdown lets calls already in flight finish.
        sendPingRunnable.stop();
        sendMessageRunnable.stop();
        handleReceiveMessageRunnable.stop();
        executorService.shutdown();
        if (managedChannel != null) {
            managedChannel.shutdown();
        }
    }




    /**
     * Returns the parsed configuration from the first address whose registration stream yields a
     * successful reply carrying a configuration, or null when every address fails.
     */
    private Map<String, Object> getConnection() {
        for (String address : addresses) {
            try {
                // An entry without a colon throws ArrayIndexOutOfBoundsException and a non-numeric
                // port throws NumberFormatException; both are caught below and the next address is
                // tried.
                String host = address.split(":")[0];
                int port = Integer.parseInt(address.split(":")[1]);

                final Metadata headers = new Metadata();
                // The connector key is sent twice: as this header on every call through the stub,
                // and inside the register message.
                headers.put(Metadata.Key.of("identifier", Metadata.ASCII_STRING_MARSHALLER), connectorKey);

                // the channel of an earlier attempt is let go once its calls end
                if (managedChannel != null) {
                    managedChannel.shutdown();
                }
                managedChannel = Grpc.newChannelBuilderForAddress(host, port,
                        InsecureChannelCredentials.create()).maxInboundMessageSize(Integer.MAX_VALUE).build();
                gatewayProtoServiceBlockingStub = TBGatewayProtoServiceGrpc.newBlockingStub(managedChannel);
                // withInterceptors returns a new stub, so the result must be reassigned or calls
                // would go out without the identifier header.
                gatewayProtoServiceBlockingStub = gatewayProtoServiceBlockingStub.withInterceptors(
                        MetadataUtils.newAttachHeadersInterceptor(headers));
                Messages.RegisterConnectorMsg registerConnectorMsg = Messages.RegisterConnectorMsg.newBuilder()
                        .setConnectorKey(connectorKey).build();
                Messages.FromConnectorMessage fromConnectorMessage = Messages.FromConnectorMessage.newBuilder()
                        .setRegisterConnectorMsg(registerConnectorMsg).build();
                // The blocking stream call returns a lazy iterator; hasNext blocks until the
                // server sends another reply or closes the stream.
                Iterator<Messages.FromServiceMessage> responses = gatewayProtoServiceBlockingStub.stream(fromConnectorMessage);
                //读取连接响应
                while (responses.hasNext()) {
                    Messages.FromServiceMessage response = responses.next();
                    logger.info("connect received: {}", response);
                    // Any other reply is only logged and reading continues; if the stream closes
                    // without a matching reply, the loop falls through to the next address.
                    if (response != null && response.getResponse().getStatus() == Messages.ResponseStatus.SUCCESS && response.hasConnectorConfigurationMsg()) {
                        connectorConfigString = response.getConnectorConfigurationMsg().getConfiguration();
                        // Both the raw string and the parsed map are kept; getConnectorConfigInfo
                        // returns the string and refreshes both.
                        connectorConfig = JSONObject.parseObject(response.getConnectorConfigurationMsg().getConfiguration());
                        logger.info("connect success: {}", address);
                        return connectorConfig;
                    }
                }
            } catch (Exception e) {
                logger.error("grpc connect failed", e);
            }
        }
        return null;
    }


    /**
     * Converts each point with buildKeyValueProto, wraps the values under the device code and
     * timestamp, and blocks on put while the send queue is full. A value that does not parse for
     * its type throws out of this method before anything is queued.
     */
    public void reportTelemetryMsg(TelemetryMessage telemetryMessage) throws InterruptedException {
        List<Messages.KeyValueProto> keyValues = new ArrayList<>();
        for (TelemetryPoint telemetryPoint : telemetryMessage.getTelemetryPointList()) {
            Messages.KeyValueProto keyValueProto = buildKeyValueProto(telemetryPoint);
            keyValues.add(keyValueProto);
        }
        Messages.FromConnectorMessage telemetryMsg = buildGatewayTelemetryMsg(telemetryMessage.getDeviceCode(),
                keyValues, telemetryMessage.getTimestamp());
        sendMessageQueue.put(telemetryMsg);
    }

    private Messages.KeyValueProto buildKeyValueProto(TelemetryPoint telemetryPoint) {
        Messages.KeyValueProto.Builder builder = Messages.KeyValueProto.newBuilder();
        builder.setKey(telemetryPoint.getIdentifier());
        // Type names match case-insensitively; e.g. dataType "INT32" with value "42" becomes
        // LONG_V 42. An unlisted type sets only the key, leaving type and value at their proto
        // defaults.
        switch (telemetryPoint.getDataType().toLowerCase()) {
            case "string":
                builder.setType(Messages.KeyValueType.STRING_V).setStringV(telemetryPoint.getValue().toString());
                break;
            case "boolean":
                // parseBoolean gives true only for "true" in any letter case; every other text
                // becomes false.
                builder.setType(Messages.KeyValueType.BOOLEAN_V).setBoolV(Boolean.parseBoolean(telemetryPoint.getValue().toString()));
                break;
            case "int16":
            case "int32":
            case "int64":
            case "uint8":
            case "uint16":
            case "uint32":
                // Every listed integer kind is stored as a long; even the largest uint32,
                // 4294967295, fits.
                builder.setType(Messages.KeyValueType.LONG_V).setLongV(Long.parseLong(telemetryPoint.getValue().toString()));
                break;
            case "double":
            case "float":
                // float values are widened to double.
                builder.setType(Messages.KeyValueType.DOUBLE_V).setDoubleV(Double.parseDouble(telemetryPoint.getValue().toString()));
                break;
        }
        return builder.build();
    }

    /**
     * Each message goes out as its own server-streaming call, and every reply is put on
     * receiveMessageQueue until the server closes the stream, blocking while that queue is full.
     * Failures, including an interrupt during put, are logged and not rethrown, so the caller is
     * not told the send failed.
     */
    public void sendMessage(Messages.FromConnectorMessage message) throws InterruptedException {
        try {
            Iterator<Messages.FromServiceMessage> responses = gatewayProtoServiceBlockingStub.stream(message);
            //读取响应
            while (responses.hasNext()) {
                Messages.FromServiceMessage response = responses.next();
                logger.info("grpc received: {}", response);
                receiveMessageQueue.put(response);
            }
        } catch (Exception e) {
            logger.error("grpc send message failed: {}", e.getMessage());
        }
    }


    /**
     * Returns true once the message is queued and false if put is interrupted; it still waits
     * while the queue is full.
     */
    public boolean reportTelemetryMsg(String deviceName, List<Messages.KeyValueProto> keyValues, long timestamp) {
        Messages.FromConnectorMessage telemetryMsg = buildGatewayTelemetryMsg(deviceName, keyValues, timestamp);
        try {
            sendMessageQueue.put(telemetryMsg);
            logger.info("queue put message:{}", telemetryMsg);
            return true;
        } catch (Exception e) {
            logger.error("send message error: {}", e.getMessage());
        }
        return false;
    }

    public String getConnectorConfigInfo() {
        return getConnectorConfigInfo(false);
    }

    /**
     * With retrieve false and a non-empty cached string, the server is not contacted. Otherwise a
     * request is streamed, and the first successful configuration reply replaces the cached string
     * and map. If no reply qualifies or the call fails, null is returned. Before connect sets the
     * stub, the call throws, is caught and yields null.
     */
    public String getConnectorConfigInfo(boolean retrieve) {
        if (retrieve || connectorConfigString == null || connectorConfigString.isEmpty()) {
            try {
                Messages.FromConnectorMessage fromConnectorMessage =  buildRequestConnectorConfigMsg();
                Iterator<Messages.FromServiceMessage> responses = gatewayProtoServiceBlockingStub.stream(fromConnectorMessage);
                while (responses.hasNext()) {
                    Messages.FromServiceMessage response = responses.next();

                    if(response != null && response.getResponse().getStatus() == Messages.ResponseStatus.SUCCESS && response.hasConnectorConfigurationMsg()){
                        connectorConfigString = response.getConnectorConfigurationMsg().getConfiguration();
                        connectorConfig = JSONObject.parseObject(connectorConfigString);
                        return connectorConfigString;
                    }
                    logger.info("get connector info received: {}", response);
                }
            }catch (Exception ex){
                logger.error("get connector info failed:{}", ex.getMessage());
            }
            return null;
        } else {
            return connectorConfigString;
        }
    }


    /**
     * 构建ping消息
     * @return Messages.FromConnectorMessage
     */
    public Messages.FromConnectorMessage buildPingMsg(){
        // The ping carries only the connector key.
        Messages.PingMsg pingMsg = Messages.PingMsg.newBuilder().setConnectorKey(connectorKey).build();
        Messages.FromConnectorMessage.Builder builder =Messages.FromConnectorMessage.newBuilder()
                .setPingMsg(pingMsg);
        return builder.build();
    }

    /**
     * 构建网关的遥测消息
     * @return Messages.FromConnectorMessage
     */
    public Messages.FromConnectorMessage buildGatewayTelemetryMsg(String deviceName,List<Messages.KeyValueProto> keyValues,long timestamp){
        // Nests one timestamped key-value list inside one device's telemetry, inside a single
        // gateway batch; e.g. three points for one device give one batch entry holding three
        // values, all at the same timestamp.
        Messages.TsKvListProto tsKvListProto = Messages.TsKvListProto.newBuilder()
                .setTs(timestamp).addAllKv(keyValues).build();
        Messages.PostTelemetryMsg postTelemetryMsg = Messages.PostTelemetryMsg.newBuilder()
                .addTsKvList(tsKvListProto).build();
         Messages.TelemetryMsg telemetryMsg = Messages.TelemetryMsg.newBuilder()
                 .setDeviceName(deviceName).setMsg(postTelemetryMsg).build();
         Messages.GatewayTelemetryMsg gatewayTelemetryMsg = Messages.GatewayTelemetryMsg.newBuilder()
                 .addMsg(telemetryMsg).build();
        return Messages.FromConnectorMessage.newBuilder()
                .setGatewayTelemetryMsg(gatewayTelemetryMsg).build();
    }


    /**
     * 构建请求连接器配置消息
     * @return Messages.FromConnectorMessage
     */
    private Messages.FromConnectorMessage buildRequestConnectorConfigMsg(){
        Messages.RequestConnectorConfigurationMsg request = Messages.RequestConnectorConfigurationMsg
                .newBuilder().setConnectorKey(connectorKey).build();
        return Messages.FromConnectorMessage.newBuilder()
                .setRequestConnectorConfigurationMsg(request).build();
    }

    /**
     * 构建网关的控制响应消息
     * @return Messages.FromConnectorMessage
     */
    private Messages.FromConnectorMessage buildGatewayControlResponseMsg(String connectorKey, String operation,
                                                                         boolean isSuccess, String msg){
        // The reply echoes the operation and the callback's success flag; msg is whatever the
        // caller passes, empty when sent from handleReceivedMessage.
        Messages.GatewayControlResponseMsg gatewayControlResponseMsg = Messages.GatewayControlResponseMsg.newBuilder()
                .setConnectorKey(this.connectorKey).setOperation(operation)
                .setIsSuccess(isSuccess).setMsg(msg).build();
        return Messages.FromConnectorMessage.newBuilder().setGatewayControlResponseMsg(gatewayControlResponseMsg).build();
    }

    /**
     * 构建网关的设备rpc响应消息
     * @return Messages.FromConnectorMessage
     */
    private Messages.FromConnectorMessage buildGatewayDeviceRpcResponseMsg(String deviceName,String id,String data){
        // The request id and device name let the server pair this reply with its RPC request.
        Messages.GatewayRpcResponseMsg gatewayRpcResponseMsg = Messages.GatewayRpcResponseMsg.newBuilder()
                .setDeviceName(deviceName).setId(id).setData(data).build();
        return Messages.FromConnectorMessage.newBuilder().setGatewayRpcResponseMsg(gatewayRpcResponseMsg).build();
    }



    /**
     * Each payload check below is independent, so a message carrying several kinds runs every
     * matching branch in this order. An exception in one branch skips the remaining branches and
     * is only logged.
     */
    public void handleReceivedMessage(Messages.FromServiceMessage message) {
        if (message == null) { return; }
        try {
            //连接器解绑
            if (message.hasUnregisterConnectorMsg()) { grpcServerMessageCallBack.unregisterCallBack();}
            //网关控制请求
            if (message.hasGatewayControlRequestMsg()) {
                Messages.GatewayControlRequestMsg msg = message.getGatewayControlRequestMsg();
                boolean result = grpcServerMessageCallBack.gatewayControlCallBack(msg.getConnectorKey(),msg.getOperation());
                Messages.FromConnectorMessage response = buildGatewayControlResponseMsg(msg.getConnectorKey(),
                        msg.getOperation(), result, "");
                // The reply is queued rather than sent here; put blocks if the send queue is full.
                sendMessageQueue.put(response);
            }
            //Pong消息
            if (message.hasPongMsg() && message.hasResponse() && message.getResponse().getStatus() == Messages.ResponseStatus.SUCCESS) {
                lastPongTimestamp = System.currentTimeMillis();
            }
            //网关设备rpc请求
            if (message.hasGatewayDeviceRpcRequestMsg()) {
                Messages.GatewayDeviceRpcRequestMsg rpcRequestMsg = message.getGatewayDeviceRpcRequestMsg();
                String result = grpcServerMessageCallBack.gatewayDeviceRpcRequestCallback(rpcRequestMsg.getRpcRequestMsg().getRequestId(),
                        rpcRequestMsg.getDeviceName(), rpcRequestMsg.getRpcRequestMsg().getMethodName(), rpcRequestMsg.getRpcRequestMsg().getParams());
                // A null callback result is sent as empty data, since protobuf string setters
                // throw on null.
                sendMessageQueue.put(buildGatewayDeviceRpcResponseMsg(rpcRequestMsg.getDeviceName(),
                        rpcRequestMsg.getRpcRequestMsg().getRequestId(), result == null ? "" : result));
            }
            //网关设备属性更新消息
            if (message.hasGatewayAttributeUpdateNotificationMsg()) {
                Messages.GatewayAttributeUpdateNotificationMsg attributeUpdateNotificationMsg = message.getGatewayAttributeUpdateNotificationMsg();
                String deviceName = attributeUpdateNotificationMsg.getDeviceName();
                // The shared updated attributes reach the callback as the list's toString text,
                // not as structured values.
                String content = attributeUpdateNotificationMsg.getNotificationMsg().getSharedUpdatedList().toString();
                grpcServerMessageCallBack.gatewayDeviceAttributeUpdateCallback(deviceName,content);
            }
        } catch (Exception e) {
            logger.error("处理接收的服务端消息失败："+e.getMessage());
        }
    }

}
