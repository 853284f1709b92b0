/* Stand-in for the uni-app host (not the real host): what the page declared for one component: its
 * ref and its attributes. T is the host view type of the component it describes. */
package io.dcloud.feature.uniapp.ui.action;

import java.util.Map;

public class AbsComponentData<T> {
    private final String mRef;
    private final Map<String, Object> mAttrs;

    public AbsComponentData(String ref, Map<String, Object> attrs) {
        mRef = ref;
        mAttrs = attrs;
    }

    public String getRef() {
        return mRef;
    }

    public Map<String, Object> getAttrs() {
        return mAttrs;
    }
}
