/* Stand-in for the drama content SDK (not the real SDK): the drama data calls, answered on the main looper. */
package com.bytedance.sdk.djx;

import com.bytedance.sdk.djx.model.DJXDrama;
import com.bytedance.sdk.djx.model.DJXError;
import com.bytedance.sdk.djx.model.DJXOthers;
import java.util.List;

/** Lists page from 1; a count <= 0 gives the whole list. */
public interface IDJXService {
    interface IDJXCallback<T> {
        void onSuccess(T data, DJXOthers others);

        void onError(DJXError error);
    }

    /** order true: newest first, else catalogue order */
    void requestAllDrama(int page, int count, boolean order, IDJXCallback<List<DJXDrama>> callback);

    /** most favoured first */
    void requestAllDramaByRecommend(int page, int count, IDJXCallback<List<DJXDrama>> callback);

    void requestDrama(List<Long> ids, IDJXCallback<List<DJXDrama>> callback);

    /** order 1: newest first, 0: catalogue order */
    void requestDramaByCategory(String category, int page, int count, int order, IDJXCallback<List<DJXDrama>> callback);

    void requestDramaCategoryList(IDJXCallback<List<String>> callback);

    /** exact: the whole title; fuzzy: the title contains the query, any case */
    void searchDrama(String query, boolean isFuzzy, int page, int count, IDJXCallback<List<DJXDrama>> callback);

    /** latest first, each with the last episode watched */
    void getDramaHistory(int page, int count, IDJXCallback<List<DJXDrama>> callback);

    void getFavorList(int page, int count, IDJXCallback<List<DJXDrama>> callback);

    /** answers the drama with its new favourite state */
    void favorDrama(long dramaId, int index, boolean isFavor, IDJXCallback<Object> callback);

    void clearDramaHistory(IDJXCallback<List<DJXDrama>> callback);
}
