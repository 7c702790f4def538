/*
 * Loads omq.properties from the classpath once, when the class initialises, and answers every
 * lookup from that one Properties object with a caller-given default.
 */
package com.calvatro.mq.common.properties;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings from omq.properties on the classpath, read once.
 */
public class OmqConfigUtil {
    private static final Properties PROPERTIES = load();

    private static Properties load() {
        Properties properties = new Properties();
        try (InputStream in = OmqConfigUtil.class.getClassLoader().getResourceAsStream("omq.properties")) {
            // A missing file leaves the properties empty, so each lookup returns its default; only
            // a read error stops class initialisation.
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException("omq.properties can't be read", e);
        }
        return properties;
    }

    public static String getProperty(String key, String defaultValue) {
        return PROPERTIES.getProperty(key, defaultValue);
    }
}
