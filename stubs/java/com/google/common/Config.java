/*
 * Stand-in for the platform's Google configuration holder, which this machine does not have: it
 * keeps the instance it is given.
 */
package com.google.common;

public class Config {

    private static Config sConfig;

    public static void setConfig(Config config) {
        sConfig = config;
    }
}
