/*
 * Runs a demo connector that reads the gateway server list and connector key from properties and
 * builds a client whose callback only logs events. It retries connect every 5 seconds until
 * connect returns true. Once connected, it loops while isRunning and reports a telemetry message
 * every 5 seconds for device s7-device-1, holding two random double points and the current time.
 */
package com.caldanor.gateway.grpc;

import com.caldanor.gateway.grpc.utils.PropertiesUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The type Gateway grpc client application.
 */
public class GatewayGrpcClientApplication {
    private static final Logger logger = LogManager.getLogger(GatewayGrpcClientApplication.class);

    /**
     * Read before each telemetry round in main; once it is false the loop ends and the completion
     * lines are logged.
     */
    public static Boolean isRunning = true;

    /**
     * Main.
     *
     * @param args the input arguments
     */
    public static void main(String[] args) {
        // 连接到网关服务器
        String addresses = PropertiesUtils.getProperty("grpc.servers");
        String connectorKey = PropertiesUtils.getProperty("grpc.connectorKey");

        GrpcServerMessageCallBack grpcServerMessageCallBack = new GrpcServerMessageCallBackImpl();

        GatewayGrpcClient gatewayGrpcClient = new GatewayGrpcClient(addresses,connectorKey,grpcServerMessageCallBack);
        // A false result means no connection was made. An interrupt during the 5-second wait is
        // only logged and the retry goes on, so this loop exits only after a successful connect.
        while (!gatewayGrpcClient.connect()){
            logger.error("connect to gateway failed, retry after 5 seconds");
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                logger.error(e.getMessage());
            }
        }

        gatewayGrpcClient.connect();
        // The fixed seed 10 gives the same sequence of values on every run, and nextDouble()*10
        // puts each point in [0, 10).
        Random random = new Random(10);
        while (isRunning){
            //发送遥测报文
            try {
                List<TelemetryPoint> telemetryPointList = new ArrayList<>();
                TelemetryPoint telemetryPoint1 = new TelemetryPoint("tag1","double",random.nextDouble()*10);
                TelemetryPoint telemetryPoint2 = new TelemetryPoint("tag2","double",random.nextDouble()*10);
                telemetryPointList.add(telemetryPoint1);
                telemetryPointList.add(telemetryPoint2);
                TelemetryMessage telemetryMessage = new TelemetryMessage("s7-device-1",telemetryPointList,System.currentTimeMillis());
                gatewayGrpcClient.reportTelemetryMsg(telemetryMessage);


                Thread.sleep(5000);
            } catch (InterruptedException e) {
                logger.error(e.getMessage());
            }
        }


        logger.error("##################################");
        logger.info("################complete#############");

    }
}
