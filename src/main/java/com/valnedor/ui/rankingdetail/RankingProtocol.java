/*
 * Loads the app list of one ranking, identified by id, from the local store through the DAO and
 * fetches it from the network only when the store has nothing for that id. The network path first
 * parses the page-1 response of the recommend endpoint, then loadMoreFromNet walks the paged list
 * endpoint from page 1 and appends every page it gets. The combined list is written back through
 * the DAO, so the next load for the same id is served locally.
 */
package com.valnedor.ui.rankingdetail;

import com.lidroid.xutils.util.LogUtils;
import com.valnedor.business.RankingInfoDao;
import com.valnedor.business.http.HttpHelper;
import com.valnedor.model.AppInfo;
import com.valnedor.ui.utils.Constans;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RankingProtocol {

	/**
	 * Store that is both read first and written after a network fetch; all persistence for a
	 * ranking id goes through it.
	 */
	private RankingInfoDao dao;

	public RankingProtocol(RankingInfoDao dao) {
		this.dao = dao;
	}

	/**
	 * 加载所有数据
	 * 
	 * @param id
	 * @return
	 */
	public List<AppInfo> load(long id) {
		// 本地数据库查询所有数据
		List<AppInfo> infos = dao.queryAll(id);

		// 查询所有的数据库为空
		if (infos == null || infos.size() < 1) {
			// Reached on null or empty store results. In the shown code loadFromNet always builds
			// and returns a list, even when parsing fails, so the save below can run with an empty
			// list.
			infos = loadFromNet(id);
			if (infos == null) {
				return null;
			} else {
				save2DB(id, infos);
			}
		}

		return infos;
	}

	private void save2DB(long id, List<AppInfo> infos) {
		dao.saveAll(id, infos);
	}

	/**
	 * 从网络获取数据
	 * 
	 * @param id
	 * @return
	 */
	private List<AppInfo> loadFromNet(long id) {

		String json = null;
		// Builds the first-page request, e.g. id 3 gives the recommend base followed by
		// "3/page/1/max/10".
		String url = Constans.RANKING_RECOMMEND_URL + id + Constans.PAGE_MAX_NUM;
		System.out.println(url);
		HttpHelper.HttpResult httpResult = HttpHelper.get(url);
		if (httpResult != null) {
			// 获取json格式数据
			json = httpResult.getString();

			// 关闭网络获取数据
			httpResult.close();
		}

		List<AppInfo> list = null;
		try {
			// 创建集合封装排行数据
			list = new ArrayList<AppInfo>();

			// When the request returned nothing, json is still null and this throws, so control
			// goes to the catch, which still appends the paged results.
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
				// Sort is copied only here; entries built in loadMoreFromNet do not set it.
				info.setSort(obj.getLong("sort"));
				info.setSummary(obj.getString("summary"));
				info.setTitle(obj.getString("title"));

				JSONArray jsonArray = obj.getJSONArray("tags_name");
				List<String> tagName = new ArrayList<>();
				for (int j = 0; j < jsonArray.length(); j++) {
					String string = jsonArray.getString(j);
					tagName.add(string);
				}
				info.setTags_name(tagName);

				// 添加到集合
				list.add(info);
			}

			// 获取其他即可
			list.addAll(loadMoreFromNet(id));

			return list;

		} catch (Exception e) {
			LogUtils.e(e.toString()+"loadnet");
			// Apps parsed before the failing entry stay in the list, and the paged results are
			// added after them.
			list.addAll(loadMoreFromNet(id));
			return list;
		}
	}

	/**
	 * 从网络加载更多
	 * 
	 * @param id
	 * @return
	 */
	private List<AppInfo> loadMoreFromNet(long id) {
		List<AppInfo> list = new ArrayList<AppInfo>();

		String json = null;
		boolean tag = true;
		int curPage = 1;
		while (tag) {
			// Page URL for the current page, e.g. id 3 and page 2 give the list base followed by
			// "3/page/2/max/10".
			String moreUrl = Constans.RANKING_LIST_URL + id + Constans.PAGE + curPage + Constans.MAX_NUM;
			System.out.println(moreUrl);
			HttpHelper.HttpResult httpResult = HttpHelper.get(moreUrl);

			if (httpResult != null) {
				// 获取json格式数据
				json = httpResult.getString();
				// 关闭网络获取数据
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
						List<String> tagName = new ArrayList<>();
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
					// The loop goes on only if this page had apps and page.next moves forward.
					// With curPage 1 and next 2 it fetches page 2; if page 2 again reports next 2,
					// it stops. Apps of the last page have already been added.
					tag = array.length() > 0 && nextPage > curPage;
					curPage = nextPage;
				} catch (Exception e) {
					LogUtils.e(e.toString()+"loadmorenet");
					// A bad page or a missing "page" object ends paging, but the apps already
					// parsed from that page remain in the list.
					tag = false;
				}
			} else {
				tag = false;
			}

		}

		return list;
	}

}
