package com.iflytek.cloud.engine;

/**
 * Stand-in for the iFlytek MSC SDK's engine session: a ready state and a flag.
 */
public class EngineSession {

    private volatile boolean flag;
    private volatile boolean ready;

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isReady() {
        return ready;
    }
}
