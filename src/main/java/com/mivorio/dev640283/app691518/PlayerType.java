package com.mivorio.dev640283.app691518;

/**
 * The kinds of player the audio service can run.
 */
public enum PlayerType {
    /**
     * The only kind, so the ordinal sent in state broadcasts is always 0.
     */
    STREAM
}
