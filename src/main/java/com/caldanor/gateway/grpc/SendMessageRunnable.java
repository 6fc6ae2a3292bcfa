/*
 * Background task that forwards outbound connector messages. Each pass polls the client's send
 * queue and, if a message was there, calls sendMessage and logs it. The loop has no sleep, so it
 * checks the queue continuously until stop() is called.
 */
package com.caldanor.gateway.grpc;

import messages.Messages;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The type Send message runnable.
 */
public class SendMessageRunnable implements Runnable {

    private static final Logger logger = LogManager.getLogger(SendMessageRunnable.class);

    private final GatewayGrpcClient client;

    /**
     * Volatile, so the write in stop() from another thread ends the loop.
     */
    private volatile boolean isRunning = true;

    /**
     * Instantiates a new Send message runnable.
     *
     * @param gatewayGrpcClient the gateway grpc client
     */
    public SendMessageRunnable(GatewayGrpcClient gatewayGrpcClient) {
        this.client = gatewayGrpcClient;
    }

    @Override
    public void run() {
        logger.info("start send message thread");
        while (isRunning){
            if(!this.client.getSendMessageQueue().isEmpty()){
                Messages.FromConnectorMessage message = this.client.getSendMessageQueue().poll();
                try {
                    this.client.sendMessage(message);
                    logger.info("grpc client send message: {}",message);
                } catch (InterruptedException e) {
                    logger.error("grpc client send message failed",e);
                }
            }
        }
    }

    public void stop(){
        logger.info("stop send message thread");
        this.isRunning = false;
    }
}
