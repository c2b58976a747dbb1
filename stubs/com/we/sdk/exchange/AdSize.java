/*
 * Stand-in for the banner sizes (dp) of the "we" ad exchange (com.we.sdk.exchange), which no
 * package registry serves.
 */
package com.we.sdk.exchange;

public enum AdSize {
    Banner_320_50, Banner_300_250
}
