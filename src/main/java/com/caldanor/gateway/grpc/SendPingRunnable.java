/*
 * Background task that schedules heartbeats. It compares the current time with the client's last
 * ping timestamp, and once more than the ping period has passed, it builds a ping, adds it to the
 * shared send queue that SendMessageRunnable drains, and records the time. It runs until stop()
 * clears the flag.
 */
package com.caldanor.gateway.grpc;

import messages.Messages;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The type Send ping runnable.
 */
public class SendPingRunnable implements Runnable{

    private static final Logger logger = LogManager.getLogger(SendPingRunnable.class);
    private final GatewayGrpcClient gatewayGrpcClient;

    private volatile boolean isRunning;

    /**
     * Instantiates a new Send ping runnable.
     *
     * @param gatewayGrpcClient the gateway grpc client
     */
    public SendPingRunnable(GatewayGrpcClient gatewayGrpcClient) {
        this.gatewayGrpcClient = gatewayGrpcClient;
        this.isRunning = true;
    }

    @Override
    public void run() {
        logger.info("start send ping msg thread");
        while(isRunning) {
            long currentTime = System.currentTimeMillis();
            // Example: with a period of 30000 ms and a last ping at t=0, the first ping is queued
            // at t=30001 or later.
            if (currentTime - this.gatewayGrpcClient.getLastPingTimestamp() > this.gatewayGrpcClient.getPingPeriod()) {
                try {
                    Messages.FromConnectorMessage pingMsg = this.gatewayGrpcClient.buildPingMsg();
                    this.gatewayGrpcClient.getSendMessageQueue().add(pingMsg);
                    // Storing the time of this check makes the next interval count from the moment
                    // the ping was queued.
                    this.gatewayGrpcClient.setLastPingTimestamp(currentTime);
                    // The one-second sleep happens only after a ping is queued; when no ping is
                    // due, the loop checks again at once.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    logger.error("send ping msg error:{}", e.getMessage());
                }
            }
        }
    }

    public void stop(){
        this.isRunning = false;
    }
}
