/*
 * Supplies the list of hot apps, reading the local store first and going to the server only when
 * the store returns nothing. The network path parses one index list and then appends every page of
 * a paged top list. Whatever is fetched is written back through the same DAO, so later calls to
 * load are served from the store. All fetching happens synchronously inside load, one request
 * after another.
 */
package com.valnedor.ui.handpick;

import com.lidroid.xutils.util.LogUtils;
import com.valnedor.business.HotAppInfoDao;
import com.valnedor.business.http.HttpHelper;
import com.valnedor.model.AppInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HotProtocol {
    /**
     * Store that is both the first source and the cache for network results; the caller supplies
     * it and every call to load shares it.
     */
    private HotAppInfoDao dao;

    public HotProtocol(HotAppInfoDao dao) {
        this.dao = dao;
    }

    public List<AppInfo> load(){
        List<AppInfo> infos = dao.queryAll();
        // A null result and an empty one both count as a miss, so a store that holds no rows
        // triggers a fetch on every call.
        if (infos == null || infos.size() < 1){
            //从网络上去加载
            infos = loadFromNet();
            // Only a null network result skips saving; an empty list is still handed to the store.
            if (infos == null) return null;
            save2DB(infos);
        }
        return infos;
    }

    private void save2DB(List<AppInfo> infos) {
        dao.saveAll(infos);
    }

    // 从网络上加载数据
    private List<AppInfo> loadFromNet() {
        List<AppInfo> list = null;
        String url = "http://appstore.example//admin/index.php/App/Api/get_top/act/getIndexList/page/1/max/1010";
        String json = null;

        // When the request yields no result, json stays null and the parse below throws, which
        // lands in the catch and still goes on to the paged list.
        HttpHelper.HttpResult httpResult = HttpHelper.get(url);
        if(httpResult!=null){
            json = httpResult.getString();
            httpResult.close();
            System.out.println();
        }
        try {
            list = new ArrayList<>();
            JSONObject jsonObject = new JSONObject(json);
            JSONArray array = jsonObject.getJSONArray("apps");
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                AppInfo info = new AppInfo();
                info.setApk_path(obj.getString("apk_path"));
                info.setClass_name(obj.getString("class_name"));
                info.setDown_num(obj.getLong("down_num"));
                info.setId(obj.getLong("id"));
                info.setLogo(obj.getString("logo"));
                info.setSize(obj.getString("size"));
                // Only this index list sets the sort value; entries from the paged list never call
                // setSort.
                info.setSort(obj.getLong("sort"));
                info.setSummary(obj.getString("summary"));
                info.setTitle(obj.getString("title"));
                // Every listed key is required: a missing one throws, which drops the rest of the
                // index list while keeping the entries already added.
                JSONArray jsonArray = obj.getJSONArray("tags_name");
                List<String> tagName = new ArrayList<String>();
                for (int j = 0; j < jsonArray.length(); j++) {
                    String string = jsonArray.getString(j);
                    tagName.add(string);
                }
                info.setTags_name(tagName);
                list.add(info);
            }
            // Paged results are appended after the index entries, so the index list always comes
            // first.
            list.addAll(loadMoreFromNet());
        } catch (Exception e) {
            LogUtils.e(e.toString());
            // The paged list is fetched even when the index list failed, so a partial or empty
            // index still yields the remaining apps.
            list.addAll(loadMoreFromNet());
        }
        return list;
    }

    private List<AppInfo> loadMoreFromNet() {
        String moreUrl = "";
        boolean tag = true;
        // Page size sent with each request; paging starts at page 1.
        int max = 10;
        int curPage = 1;
        List<AppInfo> list = new ArrayList<>();
        // Loops until a request returns nothing, a page fails to parse, or the server stops
        // advancing; each page is appended in order.
        while (tag){
            moreUrl = "http://appstore.example//admin/index.php/App/Api/game_list/act/getTopList/page/"+ curPage +"/max/"+max;
            HttpHelper.HttpResult httpResult = HttpHelper.get(moreUrl);
            if (httpResult!=null) {
                String json = httpResult.getString();
                httpResult.close();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    JSONArray array = jsonObject.getJSONArray("apps");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        AppInfo info = new AppInfo();
                        info.setApk_path(obj.getString("apk_path"));
                        info.setClass_name(obj.getString("class_name"));
                        info.setDown_num(obj.getLong("down_num"));
                        info.setId(obj.getLong("id"));
                        info.setLogo(obj.getString("logo"));
                        info.setSize(obj.getString("size"));
                        info.setSummary(obj.getString("summary"));
                        info.setTitle(obj.getString("title"));
                        JSONArray jsonArray = obj.getJSONArray("tags_name");
                        List<String> tagName = new ArrayList<String>();
                        for (int j = 0; j < jsonArray.length(); j++) {
                            String string = jsonArray.getString(j);
                            tagName.add(string);
                        }
                        info.setTags_name(tagName);
                        list.add(info);
                    }
                    // 本页的应用已取到；没有下一页、空页或下一页不前进时结束
                    JSONObject jsonObject2 = jsonObject.getJSONObject("page");
                    int nextPage = jsonObject2.getInt("next");
                    // Continue only for a non-empty page whose next number moves forward. Page 1
                    // with 10 apps and next 2 goes on to page 2, while page 2 answering next 2, or
                    // any empty page, ends the loop, so a repeated page number cannot loop
                    // forever.
                    tag = array.length() > 0 && nextPage > curPage;
                    curPage = nextPage;
                } catch (Exception e) {
                    LogUtils.e(e.toString());
                    // A parse failure ends paging but keeps the apps from earlier pages and from
                    // the part of this page parsed before the error.
                    tag = false;
                }
            }else{
                tag = false;
            }
        }
        return list;
    }
}
