package com.elvezo.omarhanaalhamdulillah;

/**
 * How tracks are played. Every track is streamed as it plays.
 */
public enum PlayerType {
    STREAM
}
