package com.caldanor.gateway.grpc.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Reads the settings in application.properties on the classpath; a system property of the same
 * name takes their place.
 */
public class PropertiesUtils {
    private static final Properties properties = new Properties();

    static {
        try (InputStream in = PropertiesUtils.class.getClassLoader().getResourceAsStream("application.properties")) {
            properties.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String getProperty(String key) {
        return System.getProperty(key, properties.getProperty(key));
    }
}
