/* Stand-in for the drama content SDK (not the real SDK): paging facts of a list answer. */
package com.bytedance.sdk.djx.model;

public class DJXOthers {
    public final boolean hasMore;
    public final int total;

    public DJXOthers(boolean hasMore, int total) {
        this.hasMore = hasMore;
        this.total = total;
    }
}
