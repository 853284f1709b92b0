/* Stand-in for the small-video content SDK (not the real SDK): the settings handed to DPSdk.init. */
package com.bytedance.sdk.dp;

import android.app.Application;

public class DPSdkConfig {
    IDPPrivacyController privacyController;

    public void setPrivacyController(IDPPrivacyController controller) {
        privacyController = controller;
    }

    /** The lucky-draw feature is not rebuilt: its settings are taken and not used. */
    public static class LuckConfig {
        public LuckConfig application(Application application) {
            return this;
        }

        public LuckConfig enableLuck(boolean enable) {
            return this;
        }
    }

    /** Logging, A/B tests, user kinds and keep-alive are not rebuilt: only build() matters. */
    public static class Builder {
        public Builder debug(boolean debug) {
            return this;
        }

        public Builder disableABTest(boolean disable) {
            return this;
        }

        public Builder newUser(boolean newUser) {
            return this;
        }

        public Builder aliveSeconds(int seconds) {
            return this;
        }

        public Builder luckConfig(LuckConfig luck) {
            return this;
        }

        public DPSdkConfig build() {
            return new DPSdkConfig();
        }
    }
}
