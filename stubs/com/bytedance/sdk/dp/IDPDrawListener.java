/* Stand-in for the small-video content SDK (not the real SDK): events of the small-video feed. */
package com.bytedance.sdk.dp;

import java.util.List;
import java.util.Map;

/** The video maps hold group_id, title and author. */
public abstract class IDPDrawListener {
    /** after the refresh control reloaded the feed */
    public void onDPRefreshFinish() {
    }

    public void onDPPageChange(int position) {
    }

    public void onDPVideoPlay(Map<String, Object> map) {
    }

    /** the feed's fragment paused while a video played */
    public void onDPVideoPause(Map<String, Object> map) {
    }

    public void onDPVideoContinue(Map<String, Object> map) {
    }

    /** Videos have no running time in the stand-in: never called. */
    public void onDPVideoCompletion(Map<String, Object> map) {
    }

    /** the video was left for another */
    public void onDPVideoOver(Map<String, Object> map) {
    }

    public void onDPClose() {
    }

    public void onDPRequestStart(Map<String, Object> map) {
    }

    public void onDPRequestSuccess(List<Map<String, Object>> list) {
    }

    public void onDPRequestFail(int code, String msg, Map<String, Object> map) {
    }

    public void onDPClickLike(boolean isLike, Map<String, Object> map) {
    }

    /** The stand-in has no comment, share, avatar or author controls: the four are never called. */
    public void onDPClickComment(Map<String, Object> map) {
    }

    public void onDPClickShare(Map<String, Object> map) {
    }

    public void onDPClickAvatar(Map<String, Object> map) {
    }

    public void onDPClickAuthorName(Map<String, Object> map) {
    }
}
