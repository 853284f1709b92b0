/* Stand-in for the drama content SDK (not the real SDK): the settings handed to DJXSdk.init. */
package com.bytedance.sdk.djx;

public class DJXSdkConfig {
    final boolean debug;
    IDJXRouter router;

    private DJXSdkConfig(boolean debug) {
        this.debug = debug;
    }

    public void setRouter(IDJXRouter router) {
        this.router = router;
    }

    public static class Builder {
        private boolean debug;

        /** true logs every data answer */
        public Builder debug(boolean debug) {
            this.debug = debug;
            return this;
        }

        /** The stand-in treats every user alike. */
        public Builder newUser(boolean newUser) {
            return this;
        }

        public DJXSdkConfig build() {
            return new DJXSdkConfig(debug);
        }
    }
}
