package com.mivorio.dev665279.app990113;

/**
 * How episodes and stations are played: streamed from their url.
 */
public enum StreamType {
    STREAM
}
