/* Stand-in for the short-story content SDK (not the real SDK): the settings handed to NovSdk.init. */
package com.bytedance.sdk.nov;

public class NovSdkConfig {
    final boolean debug;

    private NovSdkConfig(boolean debug) {
        this.debug = debug;
    }

    public static class Builder {
        private boolean debug;

        /** true logs every story opened */
        public Builder debug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public NovSdkConfig build() {
            return new NovSdkConfig(debug);
        }
    }
}
