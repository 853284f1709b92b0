/* Stand-in for the drama content SDK (not the real SDK): the way an unlock was paid for. */
package com.bytedance.sdk.djx.model;

public enum DJXDramaUnlockMethod {
    METHOD_AD
}
