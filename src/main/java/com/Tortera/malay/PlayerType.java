/*
 * A single-value enum; the screens pass its ordinal between them.
 */
package com.Tortera.malay;

/**
 * How the player gets its audio. The screens send the ordinal as the PLAYER_TYPE extra, always 0,
 * so STREAM must stay first.
 */
public enum PlayerType {
    STREAM
}
