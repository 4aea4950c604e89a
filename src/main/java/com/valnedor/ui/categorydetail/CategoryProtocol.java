/*
 * Fetches a category's app list and caches it in CategoryInfoDao. load returns the stored rows
 * when any exist; only when none do it go to the network and save what it got under the category
 * id. The network fetch joins one top-list request with every page of a paged game-list request.
 * It parses each response's "apps" array into AppInfo objects field by field.
 */
package com.valnedor.ui.categorydetail;

import com.lidroid.xutils.util.LogUtils;
import com.valnedor.business.CategoryInfoDao;
import com.valnedor.business.http.HttpHelper;
import com.valnedor.model.AppInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryProtocol
{
    private CategoryInfoDao dao;

    public CategoryProtocol(CategoryInfoDao dao)
    {
        this.dao = dao;
    }

    /**
     * Null or empty stored rows trigger the fetch; a null fetch result is returned without saving.
     */
    public List<AppInfo> load(long id)
    {
        List<AppInfo> infos = dao.queryAll(id);
        if(infos == null || infos.size() < 1)
        {
            infos =loadFromNet(id);
            if(infos == null){
                return null;
            }
            save2DB(id,infos);
        }
        return infos;
    }

    /**
     * 保存到数据库
     */
    private void save2DB(long id, List<AppInfo> infos)
    {
        dao.saveAll(id,infos);
    }

    /**
     * 加载数据
     */
    private List<AppInfo> loadFromNet(long id)
    {
        // The top-list request always asks for page 1 with max 10.
        String json = null;
        // 服务器网址
        String url = "http://games.example//admin/index.php/App/Api/get_top/" + "act/getClassList/" + "tid/" + id + "/page/1/max/10";
        HttpHelper.HttpResult httpResult = HttpHelper.get(url);
        if (httpResult != null)
        {
            json = httpResult.getString();
            httpResult.close();
        }
        // Items parsed before any exception stay in the list; if parsing the first response
        // throws, the error is logged and the paged list is still appended after whatever was
        // parsed.
        List<AppInfo> list = new ArrayList<AppInfo>();
        try
        {
            JSONObject jsonObject = new JSONObject(json);
            JSONArray array = jsonObject.getJSONArray("apps");
            for (int i = 0; i < array.length(); i++)
            {
                JSONObject obj = array.getJSONObject(i);
                AppInfo info = new AppInfo();
                info.setApk_path(obj.getString("apk_path"));
                info.setClass_name(obj.getString("class_name"));
                info.setDown_num(obj.getLong("down_num"));
                info.setId(obj.getLong("id"));
                info.setLogo(obj.getString("logo"));
                info.setSize(obj.getString("size"));
                // Only the top-list items set sort; the paged ones leave it unset.
                info.setSort(obj.getLong("sort"));
                info.setSummary(obj.getString("summary"));
                info.setTitle(obj.getString("title"));

                // Tag names are copied in array order; a missing tags_name field throws and lands
                // in the catch.
                JSONArray jsonArray = obj.getJSONArray("tags_name");
                List<String> tagName = new ArrayList<String>();
                for (int j = 0; j < jsonArray.length(); j++)
                {
                    String string = jsonArray.getString(j);
                    tagName.add(string);
                }
                info.setTags_name(tagName);
                list.add(info);
            }
            list.addAll(loadMoreFromNet(id));
            return list;
        }
        catch (Exception e)
        {
            LogUtils.e(e.toString());
            list.addAll(loadMoreFromNet(id));
            return list;
        }
    }



    /**
     * Walks the paged list from page 1 and gathers every page's apps into one list.
     */
    private List<AppInfo> loadMoreFromNet(long id)
    {
        List<AppInfo> list = new ArrayList<AppInfo>();

        // tag keeps the loop running; a null HTTP result, a parse error or the stop test below
        // clears it.
        boolean tag = true;
        int curPage = 1;
        while (tag)
        {
            String moreUrl = "http://games.example//admin/index.php/App/Api/game_list/" + "act/getGameList/" + "cid/" + id + "/page/" + curPage + "/max/10";
            HttpHelper.HttpResult httpResult = HttpHelper.get(moreUrl);
            if (httpResult != null)
            {
                String json = httpResult.getString();
                httpResult.close();
                try
                {
                    JSONObject jsonObject = new JSONObject(json);
                    JSONArray array = jsonObject.getJSONArray("apps");
                    for (int i = 0; i < array.length(); i++)
                    {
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
                        for (int j = 0; j < jsonArray.length(); j++)
                        {
                            String string = jsonArray.getString(j);
                            tagName.add(string);
                        }
                        info.setTags_name(tagName);
                        list.add(info);
                    }
                    // 本页的应用已取到；没有下一页、空页或下一页不前进时结束
                    JSONObject jsonObject2 = jsonObject.getJSONObject("page");
                    // Example: page 1 with 10 apps and next 2 leads to page 2; if page 2 reports
                    // next 2 again, or has no apps, the loop stops. Apps parsed from a page that
                    // later throws are kept.
                    int nextPage = jsonObject2.getInt("next");
                    tag = array.length() > 0 && nextPage > curPage;
                    curPage = nextPage;
                }
                catch (Exception e)
                {
                    LogUtils.e(e.toString());
                    tag = false;
                }
            }
            else
            {
                tag = false;
            }
        }
        return list;
    }

}
