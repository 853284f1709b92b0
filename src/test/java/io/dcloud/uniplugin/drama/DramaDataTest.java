/*
 * Calls DramaModule's data methods through the page with options written as JSON text. Checks
 * paging, recommendation, lookup by id, category, search, favourites and history, then the
 * messages and codes for bad options.
 */
package io.dcloud.uniplugin.drama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.albedex.host.AppDriver;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** DramaModule's drama data calls and their option checks. */
@RunWith(RobolectricTestRunner.class)
public class DramaDataTest {
    /**
     * Each test method gets a fresh instance and therefore a freshly booted app.
     */
    private final AppDriver app = new AppDriver().boot();

    private JSONObject call(String method, String options) {
        return PageViews.call(app, method, options);
    }

    private JSONArray list(String method, String options) {
        return call(method, options).getJSONArray("list");
    }

    private long firstId(String method, String options) {
        return list(method, options).getJSONObject(0).getLongValue("id");
    }

    @Test
    public void dataCallsPageFilterSearchAndFavour() {
        JSONObject page2 = call("getDramaList", "{page:2,count:5}");
        // With five per page, page 2 starts at the sixth of the 12 dramas, id 1006, and hasMore
        // stays true with two left after it.
        assertEquals(1006, page2.getJSONArray("list").getJSONObject(0).getLongValue("id"));
        assertEquals(5, page2.getJSONArray("list").size());
        assertTrue(page2.getBooleanValue("hasMore"));
        assertEquals(12, page2.getIntValue("total"));
        assertEquals(1006, firstId("getDramaListByRecommend", "{count:1}"));
        // The unknown id 9999 yields no entry, so 1002 comes first.
        assertEquals("长安夜雨", list("getDramaById", "{dramaIds:[9999,1002]}").getJSONObject(0).getString("title"));
        assertEquals(4, call("getDramaCategoryList", null).getJSONArray("categories").size());
        JSONArray ancient = list("getDramaByCategory", "{category:'古装',order:1}");
        assertEquals(3, ancient.size());
        // Three dramas are in 古装, and order 1 puts 1006 ahead.
        assertEquals(1006, ancient.getJSONObject(0).getLongValue("id"));
        assertEquals(1002, firstId("searchDrama", "{query:'长安',isFuzzy:true}"));
        // The same query without isFuzzy finds nothing, so only fuzzy search matches part of a
        // title.
        assertTrue(list("searchDrama", "{query:'长安'}").isEmpty());

        assertEquals("收藏成功", call("favorDrama", "{dramaId:1003,index:2,isFavor:true}").getString("message"));
        // The favourite keeps the episode index it was saved with.
        JSONObject favor = list("getFavorList", "{}").getJSONObject(0);
        assertEquals(1003, favor.getLongValue("id"));
        assertEquals(2, favor.getIntValue("index"));
        assertEquals("取消收藏成功", call("favorDrama", "{dramaId:1003,index:2,isFavor:false}").getString("message"));
        assertFalse(list("getFavorList", "{}").toString().contains("1003"));

        // History is empty right after clearing it.
        assertEquals(0, call("clearDramaHistory", null).getIntValue("code"));
        assertEquals(0, call("getDramaHistory", "{}").getIntValue("total"));
    }

    @Test
    public void optionErrorsAnswerMinusOneAndSdkErrorsPassTheirCode() {
        assertEquals("query不能为空", call("searchDrama", "{query:''}").getString("message"));
        assertEquals("dramaIds不能为空", call("getDramaById", "{dramaIds:[]}").getString("message"));
        assertEquals("category不能为空", call("getDramaByCategory", "{}").getString("message"));
        assertEquals("index不能为空", call("favorDrama", "{dramaId:1001}").getString("message"));
        // A missing dramaId answers -1 like the other option errors. An id the SDK does not know
        // passes through the SDK's own code -6 and its message.
        assertEquals(-1, call("favorDrama", "{index:1}").getIntValue("code"));
        JSONObject unknown = call("favorDrama", "{dramaId:9999,index:1,isFavor:true}");
        assertEquals(-6, unknown.getIntValue("code"));
        assertEquals("短剧不存在: 9999", unknown.getString("message"));
    }
}
