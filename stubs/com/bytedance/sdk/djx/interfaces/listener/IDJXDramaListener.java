/* Stand-in for the drama content SDK (not the real SDK): events of a drama's detail page. */
package com.bytedance.sdk.djx.interfaces.listener;

import com.bytedance.sdk.djx.model.DJXDrama;
import java.util.Map;

public interface IDJXDramaListener {
    void onDJXRequestStart();

    void onDJXRequestFail(int errCode, String errMsg, Map<?, ?> map);

    void onDJXRequestSuccess(Map<?, ?> map);

    /** Ads are not rebuilt: the stand-in never calls the four ad callbacks. */
    void onDJXAdFail(int errCode, String errMsg);

    void onDJXAdRenderFail(int errCode, String errMsg);

    void onDJXAdShow(Map<?, ?> map);

    void onDJXAdClick(Map<?, ?> map);

    /** An episode starts playing. */
    void onDJXDramaSelect(DJXDrama drama, Map<?, ?> map);

    void onDJXDramaUnlock(DJXDrama drama, Map<?, ?> map);

    void onDJXDramaFavor(DJXDrama drama);

    /** The stand-in has no share control: never called. */
    void onDJXDramaShare(DJXDrama drama);

    /** The drama's detail was entered from the draw feed. */
    void onDJXDramaEnter(DJXDrama drama);
}
