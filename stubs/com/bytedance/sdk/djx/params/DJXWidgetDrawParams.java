/* Stand-in for the drama content SDK (not the real SDK): settings of a draw feed widget. */
package com.bytedance.sdk.djx.params;

import android.view.View;
import com.bytedance.sdk.djx.interfaces.listener.IDJXDrawListener;
import com.bytedance.sdk.djx.model.DJXDramaDetailConfig;

public class DJXWidgetDrawParams {
    /** 1 推荐 (most favoured first), any other 剧场 (catalogue order) */
    public int drawChannelType = 1;
    public boolean hideChannelName, hideLikeButton, hideFavorButton, hideDramaInfo, hideDramaEnter, hideClose;
    public View.OnClickListener closeListener;
    /** config of the detail opened by the feed's 看全集 control */
    public DJXDramaDetailConfig detailConfig;
    public IDJXDrawListener listener;
    /** shown first when > 0 */
    public long topDramaId;

    public static DJXWidgetDrawParams obtain() {
        return new DJXWidgetDrawParams();
    }

    /** Ads are not rebuilt: the feed holds no ad items. */
    public DJXWidgetDrawParams adOffset(int adOffset) {
        return this;
    }

    /** The stand-in's feed holds dramas only. */
    public DJXWidgetDrawParams drawContentType(int type) {
        return this;
    }

    /** Free episodes are the detail config's freeSet. */
    public DJXWidgetDrawParams dramaFree(int free) {
        return this;
    }

    public DJXWidgetDrawParams drawChannelType(int type) {
        drawChannelType = type;
        return this;
    }

    public DJXWidgetDrawParams hideChannelName(boolean hide) {
        hideChannelName = hide;
        return this;
    }

    public DJXWidgetDrawParams hideLikeButton(boolean hide) {
        hideLikeButton = hide;
        return this;
    }

    public DJXWidgetDrawParams hideFavorButton(boolean hide) {
        hideFavorButton = hide;
        return this;
    }

    public DJXWidgetDrawParams hideDramaInfo(boolean hide) {
        hideDramaInfo = hide;
        return this;
    }

    public DJXWidgetDrawParams hideDramaEnter(boolean hide) {
        hideDramaEnter = hide;
        return this;
    }

    /** onClose, when given, runs on a tap of the close control before the listener's onDJXClose. */
    public DJXWidgetDrawParams hideClose(boolean hide, View.OnClickListener onClose) {
        hideClose = hide;
        closeListener = onClose;
        return this;
    }

    public DJXWidgetDrawParams detailConfig(DJXDramaDetailConfig config) {
        detailConfig = config;
        return this;
    }

    public DJXWidgetDrawParams listener(IDJXDrawListener listener) {
        this.listener = listener;
        return this;
    }

    public DJXWidgetDrawParams topDramaId(long id) {
        topDramaId = id;
        return this;
    }
}
