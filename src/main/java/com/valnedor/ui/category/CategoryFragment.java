/*
 * Shows a grid of categories. load() takes the JSON cached under "category_tab", or fetches it
 * over HTTP when there is no cache, and parses it into tabinfos before reporting a load result.
 * getRootView() inflates the grid, injects the annotated gv field and binds CategoryAdapter, which
 * reads tabinfos directly. Tapping a cell sends the chosen entry as a Parcelable to
 * CategoryDetailActivity. The adapter expects tabinfos to be non-null whenever the grid asks for
 * its count.
 */
package com.valnedor.ui.category;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.valnedor.R;
import com.valnedor.business.CategoryInfoDao;
import com.valnedor.business.http.HttpHelper;
import com.valnedor.model.CategoryTabInfo;
import com.valnedor.ui.BaseFragment;
import com.valnedor.ui.categorydetail.CategoryDetailActivity;
import com.valnedor.ui.utils.CacheUtils;
import com.valnedor.ui.utils.Constans;
import com.valnedor.ui.utils.UIUtils;
import com.valnedor.widget.LoadingView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 分类UI页面
 */
public class CategoryFragment extends BaseFragment {

	/**
	 * Set by load() and shared by the adapter and the click listener; it is null until a parse
	 * succeeds.
	 */
	private List<CategoryTabInfo> tabinfos;
	private BitmapUtils bitmapUtils;
    private CategoryAdapter mAdapter;
	private CategoryInfoDao dao;
    @ViewInject(R.id.gv)
    private GridView gv;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Image loader with its disk cache at Constans.PHOTO_CACHE; getView uses it to fill each
		// logo.
		bitmapUtils = new BitmapUtils(UIUtils.getContext(), Constans.PHOTO_CACHE);
		dao = new CategoryInfoDao();
	}

	@Override
	public View getRootView() {
        View view = View.inflate(UIUtils.getContext(), R.layout.category_gridview,
                null);
        // Fills the @ViewInject field gv from the inflated view; without it gv is still null at
        // setAdapter.
        ViewUtils.inject(this, view);
        mAdapter = new CategoryAdapter();
        gv.setAdapter(mAdapter);
        gv.setOnItemClickListener(new MyOnItemClickListener());
        return view;
	}

	@Override
	protected LoadingView.LoadResult load() {
		// The null default signals that nothing has been cached yet.
		String result = CacheUtils.getCacheJsonData(UIUtils.getContext(), "category_tab", null);
		if (result == null) {
			
			// With no cache, the screen has to wait for the network; if the request yields
			// nothing, result stays null and the parse below fails.
			String url = "http://api.example//admin/index.php/App/Api/class_list";
			HttpHelper.HttpResult httpResult = HttpHelper.get(url);
			if (httpResult != null) {		
				result = httpResult.getString();
				CacheUtils.cacheJsonData(UIUtils.getContext(), "category_tab", result);
			}
			// 解析JSON
			tabinfos = parseJson2CategoryTabInfo(result);
		} else {
			// 先解析缓存的JSON，再从网络刷新缓存
			tabinfos = parseJson2CategoryTabInfo(result);
			
			// The cached list is already parsed, so this response only refreshes the cache; the
			// grid keeps showing the cached data until the next load.
			String url = "http://api.example//admin/index.php/App/Api/class_list";
			HttpHelper.HttpResult httpResult = HttpHelper.get(url);
			if (httpResult != null) {		
				result = httpResult.getString();
				CacheUtils.cacheJsonData(UIUtils.getContext(), "category_tab", result);
			}
		}
		// A failed parse gives ERROR; otherwise the inherited check() judges the list.
		return tabinfos == null ? LoadingView.LoadResult.ERROR : check(tabinfos);
	}

	/**
	 * Expects a top-level array whose first object holds "son". For example,
	 * [{"son":[{"id":3,"name":"A","class_logo":"u","count":5}]}] gives one entry. A missing key, a
	 * wrong type or an empty outer array throws, so the whole list becomes null.
	 */
	private List<CategoryTabInfo> parseJson2CategoryTabInfo(String json) {
		try {
			List<CategoryTabInfo> categoryTabInfo = new ArrayList<CategoryTabInfo>();
			JSONArray jsonArray = new JSONArray(json);
			JSONObject jot = jsonArray.getJSONObject(0);
			JSONArray son = jot.getJSONArray("son");
			for(int i=0 ;i<son.length();i++)
			{
				JSONObject js =son.getJSONObject(i);
				CategoryTabInfo cti = new CategoryTabInfo();
				cti.setId(js.getLong("id"));
				cti.setName(js.getString("name"));						
				cti.setClass_logo(js.getString("class_logo"));
				cti.setCount(js.getInt("count"));
				categoryTabInfo.add(cti);
			}

			return categoryTabInfo;
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// mAdapter exists only after getRootView, so this skips resumes that happen before the
		// view is built.
		if (mAdapter != null){
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private class CategoryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return tabinfos.size();
		}

		@Override
		public Object getItem(int position) {
			return tabinfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every item reports id 0, so the click listener looks entries up by position instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// Recycled cells keep their ViewHolder in the tag, which avoids repeating findViewById
			// on each bind.
			if (convertView == null) {
				convertView = UIUtils.inflate(R.layout.category_gridview_item);
				holder = new ViewHolder();
				holder.iv_logo = (ImageView) convertView.findViewById(R.id.iv_logo);
				holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
				holder.tv_total_number = (TextView) convertView.findViewById(R.id.tv_total_number);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// 加载界面数据
			final CategoryTabInfo info = tabinfos.get(position);
			bitmapUtils.display(holder.iv_logo, info.getClass_logo());
			holder.tv_title.setText(info.getName());
			// Appends a suffix to the count, for example 5 becomes "5个".
			holder.tv_total_number.setText(info.getCount() + "个");

			return convertView;
		}

	}

	private class ViewHolder {
		private ImageView iv_logo;
		private TextView tv_title;
		private TextView tv_total_number;
	}
	
	private class MyOnItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			CategoryTabInfo cti = (CategoryTabInfo) mAdapter.getItem(position);
			Intent intent = new Intent(UIUtils.getContext(), CategoryDetailActivity.class);
			Bundle bundle = new Bundle();
			// The receiving activity must read the entry under this same key.
			bundle.putParcelable("categoryTabInfo", cti);
			intent.putExtras(bundle);
			// The activity is started from UIUtils.getContext() rather than the hosting activity,
			// and Android requires this flag when the starting context is not an Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			UIUtils.getContext().startActivity(intent);
		}
	}

}
