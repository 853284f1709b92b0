/* Stand-in for the ad SDK (not the real SDK): the mediation part of the init config. The stand-in has no
   ad networks, so a local mediation config is accepted and not acted upon. */
package com.bytedance.sdk.openadsdk.mediation.init;

import org.json.JSONObject;

public class MediationConfig {
    public static class Builder {
        public Builder setCustomLocalConfig(JSONObject config) {
            return this;
        }

        public MediationConfig build() {
            return new MediationConfig();
        }
    }
}
