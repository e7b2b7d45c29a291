package com.seldanix.sdk.dispatch.config;

/**
 * When a scheduled task may run: after the delay, within the window (both in milliseconds).
 */
public final class TaskConfig {
    /**
     * Milliseconds after the delay in which the alarm may fire; 0 unless set.
     */
    public long window;
    public long delay;

    public static final class Builder {
        /**
         * The setters write into this one config, which callers read directly.
         */
        public final TaskConfig config = new TaskConfig();

        public Builder setWindow(long window) {
            config.window = window;
            return this;
        }

        public Builder setDelay(long delay) {
            config.delay = delay;
            return this;
        }
    }
}
