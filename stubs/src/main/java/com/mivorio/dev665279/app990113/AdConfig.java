package com.mivorio.dev665279.app990113;

/**
 * Stand-in for the ad network's configuration: only the placements the screens name.
 */
public class AdConfig {

    public enum AdPlacement { CONTENT, BANNER }
}
