package com.caldanor.gateway.grpc;

/**
 * The interface Grpc server message call back.
 */
public interface GrpcServerMessageCallBack {
    /**
     * 网关向设备发起调用请求回调
     * @param requestId   the request id
     * @param deviceKey   the device key
     * @param cmdKey      the cmd key
     * @param paramString the param string
     * @return returns null,currently has no response information
     */
    String gatewayDeviceRpcRequestCallback(String requestId, String deviceKey, String cmdKey, String paramString);

    /**
     * 重连网关成功回调
     */
    void reconnectCallBack();

    /**
     * 网关解注册回调
     */
    void unregisterCallBack();

    /**
     * 网关控制回调（预留）
     * @param connectorKey the connector key
     * @param operation    the operation
     * @return boolean
     */
    boolean gatewayControlCallBack(String connectorKey,String operation);

    /**
     * 下发设备属性回调
     * @param deviceName the device name
     * @param attributeContent the attribute content
     * @return boolean
     */
    boolean gatewayDeviceAttributeUpdateCallback(String deviceName, String attributeContent);
}
