package com.quavebex.gusazmi;

/**
 * How tracks are played; its ordinal is the PLAYER_TYPE extra.
 */
public enum PlayerType {
    STREAM
}
