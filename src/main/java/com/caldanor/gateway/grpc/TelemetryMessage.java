package com.caldanor.gateway.grpc;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The type Telemetry message.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class TelemetryMessage {
    /** The Device code. */
    private String deviceCode;
    /** The Telemetry point list. */
    private List<TelemetryPoint> telemetryPointList;
    /** The Timestamp. */
    private long timestamp;
}
