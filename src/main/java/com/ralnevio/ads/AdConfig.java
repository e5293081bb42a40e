package com.ralnevio.ads;

/**
 * The configuration an ad is created with; the SDK reads none of it yet.
 */
public class AdConfig {
}
