/*
 * Stand-in for the iFlytek MSC SDK's SpeechConfig: the engine type chosen when the SDK is set up.
 * Nothing sets the SDK up here, so there is no instance until one is created.
 */
package com.iflytek.cloud;

import com.iflytek.cloud.engine.SpeechEngineBase;

public class SpeechConfig {

    private static SpeechConfig instance;

    private final SpeechEngineBase.EngineType engineType;

    public SpeechConfig(SpeechEngineBase.EngineType engineType) {
        this.engineType = engineType;
        instance = this;
    }

    public static SpeechConfig getInstance() {
        return instance;
    }

    public SpeechEngineBase.EngineType getEngineType() {
        return engineType;
    }
}
