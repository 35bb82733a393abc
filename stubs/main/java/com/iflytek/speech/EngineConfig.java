package com.iflytek.speech;

/**
 * Stand-in for the iFlytek speech-plus engine configuration: whether the local engine is there.
 */
public class EngineConfig {

    private final boolean available;

    public EngineConfig(boolean available) {
        this.available = available;
    }

    public boolean isAvailable() {
        return available;
    }
}
