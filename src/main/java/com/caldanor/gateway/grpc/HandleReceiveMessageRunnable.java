/*
 * Background task that drains the client's receive queue one message per cycle. When the queue is
 * non-empty it polls the head and passes it to handleReceivedMessage, then sleeps one second. At
 * most one message is handled per second, so a backlog of 5 messages takes about 5 seconds. stop()
 * ends the loop after the current cycle.
 */
package com.caldanor.gateway.grpc;

import messages.Messages;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The type Handle receive message runnable.
 */
public class HandleReceiveMessageRunnable implements Runnable {
    private static final Logger logger = LogManager.getLogger(HandleReceiveMessageRunnable.class);

    private final GatewayGrpcClient gatewayGrpcClient;

    /**
     * Volatile, so a stop() call from another thread is seen by the loop in run().
     */
    private volatile boolean isRunning;

    /**
     * Instantiates a new Handle receive message runnable.
     *
     * @param gatewayGrpcClient the gateway grpc client
     */
    public HandleReceiveMessageRunnable(GatewayGrpcClient gatewayGrpcClient) {
        this.gatewayGrpcClient = gatewayGrpcClient;
        this.isRunning = true;
    }

    @Override
    public void run() {
        logger.info("start handel receive message thread");
        while (isRunning) {
            try {
                if (!gatewayGrpcClient.getReceiveMessageQueue().isEmpty()) {
                    Messages.FromServiceMessage message = gatewayGrpcClient.getReceiveMessageQueue().poll();
                    gatewayGrpcClient.handleReceivedMessage(message);
                }
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                logger.error("handel receive message error:{}", e.getMessage());
            }
        }
    }

    public void stop() {
        this.isRunning = false;
    }
}
