/* Stand-in for the drama content SDK (not the real SDK): the answer of an unlock flow. */
package com.bytedance.sdk.djx.model;

public class DJXDramaUnlockInfo {
    public final long dramaId;
    /** episodes to unlock, from the requested one on */
    public final int lockSet;
    public final DJXDramaUnlockMethod method;
    /** true abandons the unlock */
    public final boolean cancel;

    public DJXDramaUnlockInfo(long dramaId, int lockSet, DJXDramaUnlockMethod method, boolean cancel) {
        this.dramaId = dramaId;
        this.lockSet = lockSet;
        this.method = method;
        this.cancel = cancel;
    }
}
