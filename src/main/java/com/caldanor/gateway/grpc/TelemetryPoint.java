package com.caldanor.gateway.grpc;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The type Telemetry point.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class TelemetryPoint {
    /** The Identifier. */
    private String identifier;
    /** The Data type. */
    private String dataType;
    /** The Value. */
    private Object value;
}
