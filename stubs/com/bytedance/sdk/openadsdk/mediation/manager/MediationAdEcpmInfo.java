/* Stand-in for the ad SDK (not the real SDK): a shown ad's data: its slot id, request id, eCPM (fen) and
   type; the stand-in serves every ad itself, so fields about other ad networks and tests stay empty. */
package com.bytedance.sdk.openadsdk.mediation.manager;

import java.util.Collections;
import java.util.Map;

public class MediationAdEcpmInfo {
    private final String slotId;
    private final String requestId;
    private final String ecpm;
    private final String ritType;

    public MediationAdEcpmInfo(String slotId, String requestId, String ecpm, String ritType) {
        this.slotId = slotId;
        this.requestId = requestId;
        this.ecpm = ecpm;
        this.ritType = ritType;
    }

    public String getEcpm() {
        return ecpm;
    }

    public String getSdkName() {
        return "stand-in";
    }

    public String getCustomSdkName() {
        return "";
    }

    public String getSlotId() {
        return slotId;
    }

    public String getLevelTag() {
        return "";
    }

    public int getReqBiddingType() {
        return 0;
    }

    public String getErrorMsg() {
        return "";
    }

    public String getRequestId() {
        return requestId;
    }

    public String getRitType() {
        return ritType;
    }

    public String getSegmentId() {
        return "";
    }

    public String getChannel() {
        return "";
    }

    public String getSubChannel() {
        return "";
    }

    public String getAbTestId() {
        return "";
    }

    public String getScenarioId() {
        return "";
    }

    public Map<String, String> getCustomData() {
        return Collections.emptyMap();
    }
}
