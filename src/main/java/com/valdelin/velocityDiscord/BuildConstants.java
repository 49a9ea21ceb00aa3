/*
 * Holds the plugin's version string as a compile-time constant.
 */
package com.valdelin.velocityDiscord;

public class BuildConstants {
    public static final String VERSION = "1.0-SNAPSHOT";
}
