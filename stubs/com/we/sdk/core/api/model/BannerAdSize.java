/*
 * Stand-in for the banner sizes (in dp) of the "we" ad SDK (com.we.sdk), which no package registry
 * serves; the adapters map them to their networks' sizes.
 */
package com.we.sdk.core.api.model;

public enum BannerAdSize {
    BANNER_320_50, BANNER_320_100, BANNER_300_250, BANNER_468_60, BANNER_728_90
}
