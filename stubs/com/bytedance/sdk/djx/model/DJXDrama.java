/* Stand-in for the drama content SDK (not the real SDK): one drama of the stand-in's catalogue. */
package com.bytedance.sdk.djx.model;

public class DJXDrama {
    public long id;
    public String title;
    public long groupId;
    public String coverImage;
    /** 0 完结, 1 更新中 */
    public int status;
    public int total;
    /** current episode */
    public int index;
    public String type;
    public long typeId;
    public String desc;
    public String scriptName;
    public String scriptAuthor;
    public long createTime;
    public int freeSet;
    public int lockSet;
    public String icpNumber;
    public boolean isFavor;
    public long favoriteTime;
    public int favoriteCount;
    /** 1 S, 2 A, 3 B, 0 none */
    public int levelLabel;
    public boolean isPotential;

    @Override
    public String toString() {
        return "DJXDrama{id=" + id + ", title=" + title + ", index=" + index + "}";
    }
}
