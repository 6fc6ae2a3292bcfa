/*
 * Minimal callback that logs the name of each server event and ignores every parameter. The device
 * RPC callback returns null, and the control and attribute-update callbacks return false.
 */
package com.caldanor.gateway.grpc;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GrpcServerMessageCallBackImpl implements GrpcServerMessageCallBack {
    private static final Logger logger = LogManager.getLogger(GrpcServerMessageCallBackImpl.class);

    @Override
    public String gatewayDeviceRpcRequestCallback(String requestId, String deviceName, String cmdIdentifier, String param) {
        logger.info("gatewayDeviceRpcRequestCallback");
        // Null matches the interface note that no response information is currently returned.
        return null;
    }

    @Override
    public void reconnectCallBack() {
        logger.info("reconnectCallBack");
    }

    @Override
    public void unregisterCallBack() {
        logger.info("unregisterCallBack");

    }

    @Override
    public boolean gatewayControlCallBack(String connectorKey, String operation) {
        logger.info("gatewayControlCallBack");
        // False is returned without acting on the operation.
        return false;
    }

    @Override
    public boolean gatewayDeviceAttributeUpdateCallback(String deviceName, String content) {
        logger.info("gatewayDeviceAttributeUpdateCallback");
        return false;
    }
}
