/*
 * Supplies the app list for one category, using rows already in CategoryInfoDao and downloading
 * them when there are none. The network path requests one page from a first endpoint, then walks
 * every page of a second endpoint, parsing each entry of the apps JSON array into an AppInfo. The
 * combined list is saved under the category id. Request and parse failures are logged and end the
 * walk, so a partial list can be saved and returned.
 */
package com.valnedor.ui.online;

import com.lidroid.xutils.util.LogUtils;
import com.valnedor.business.CategoryInfoDao;
import com.valnedor.business.http.HttpHelper;
import com.valnedor.model.AppInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnlineProtocol {

    private CategoryInfoDao dao;

    public OnlineProtocol(CategoryInfoDao dao) {
        this.dao = dao;
    }

    /**
     * Cached rows are used when there is at least one. Otherwise the fetched list is saved and
     * returned, even when it is empty.
     */
    public List<AppInfo> load(long type) {
        List<AppInfo> list = dao.queryAll(type);
        if (list == null || list.size() < 1) {
            list = loadFromNet(type);
            if (list == null) {
                return null;
            }
            save2DB(type, list);
        }

        return list;
    }

    private void save2DB(long id, List<AppInfo> list) {
        dao.saveAll(id, list);
    }

    /**
     * The first request builds the URL from the category id, page 1 and max 10. A null HttpResult
     * leaves json null, so building the JSONObject throws and the catch branch runs.
     */
    private List<AppInfo> loadFromNet(long id) {
        List<AppInfo> appsFromNet = new ArrayList<AppInfo>();


        // 1.请求url
        String json = null;
        String url = "http://api.example//admin/index.php/App/Api/get_top/act/getClassList/tid/"
                + id + "/page/1/max/10";
        HttpHelper.HttpResult httpResult = HttpHelper.get(url);

        if (httpResult != null) {
            json = httpResult.getString();
            httpResult.close();
        }

        try {
            appsFromNet = new ArrayList<AppInfo>();

            // 2.解析json
            JSONObject jsonObject = new JSONObject(json);
            // getString, getLong and getJSONArray throw on a missing field, which ends the loop at
            // that app; apps parsed before it stay in the list.
            JSONArray array = jsonObject.getJSONArray("apps");

            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                AppInfo bean = new AppInfo();
                bean.setApk_path(obj.getString("apk_path"));
                bean.setClass_name(obj.getString("class_name"));
                bean.setDown_num(obj.getLong("down_num"));
                bean.setId(obj.getLong("id"));
                bean.setLogo(obj.getString("logo"));
                bean.setSize(obj.getString("size"));
                bean.setSort(obj.getLong("sort"));
                bean.setSummary(obj.getString("summary"));
                bean.setTitle(obj.getString("title"));
                JSONArray jsonArray = obj.getJSONArray("tags_name");
                List<String> tagName = new ArrayList<String>();
                for (int j = 0; j < jsonArray.length(); j++) {
                    String string = jsonArray.getString(j);
                    tagName.add(string);
                }
                bean.setTags_name(tagName);
                appsFromNet.add(bean);
            }

            // 拿完第一页,去拿后面的
            List<AppInfo> loadMoreFromNet = loadMoreFromNet(id);
            // The page walk is appended on both the success and failure paths, so a broken first
            // page still yields the second endpoint's apps.
            appsFromNet.addAll(loadMoreFromNet);
        } catch (Exception e) {
            LogUtils.e(e.toString());
            appsFromNet.addAll(loadMoreFromNet(id));
        }

        return appsFromNet;
    }

    /**
     * Starts at page 1 and follows the next value the server returns. For example, page 1 with 10
     * apps and next 2 moves on to page 2, while a page reporting its own number as next ends the
     * walk after its apps are kept.
     */
    private List<AppInfo> loadMoreFromNet(long id) {
        int curPage = 1;
        boolean tag = true;

        List<AppInfo> appsFromNet = new ArrayList<AppInfo>();
        while (tag) {
            String moreUrl = "http://api.example//admin/index.php/App/Api/game_list/act/getGameList/cid/"
                    + id + "/page/" + curPage + "/max/10";
            HttpHelper.HttpResult httpResult = HttpHelper.get(moreUrl);
            // A missing response ends the walk and keeps the pages already collected.
            if (httpResult != null) {
                String json = httpResult.getString();
                httpResult.close();

                try {
                    JSONObject jsonObject = new JSONObject(json);
                    JSONArray array = jsonObject.getJSONArray("apps");
                    // 这个循环是拿到每一页的数据
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        AppInfo bean = new AppInfo();
                        bean.setApk_path(obj.getString("apk_path"));
                        bean.setClass_name(obj.getString("class_name"));
                        bean.setDown_num(obj.getLong("down_num"));
                        bean.setId(obj.getLong("id"));
                        bean.setLogo(obj.getString("logo"));
                        bean.setSize(obj.getString("size"));
                        bean.setSummary(obj.getString("summary"));
                        bean.setTitle(obj.getString("title"));

                        JSONArray jsonArray = obj.getJSONArray("tags_name");
                        List<String> tagName = new ArrayList<String>();
                        for (int j = 0; j < jsonArray.length(); j++) {
                            String string = jsonArray.getString(j);
                            tagName.add(string);
                        }
                        bean.setTags_name(tagName);
                        appsFromNet.add(bean);
                    }
                    // 本页的应用已取到；没有下一页、空页或下一页不前进时结束
                    JSONObject jsonObject2 = jsonObject.getJSONObject("page");
                    int nextPage = jsonObject2.getInt("next");
                    tag = array.length() > 0 && nextPage > curPage;
                    curPage = nextPage;

                } catch (Exception e) {
                    // A parse error ends the walk; apps parsed before it on this page stay in the
                    // list.
                    LogUtils.e(e.toString());
                    tag = false;
                }
            } else {
                tag = false;
            }
        }

        return appsFromNet;
    }

}
