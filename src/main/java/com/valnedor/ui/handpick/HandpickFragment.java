/*
 * Shows a pull-to-refresh list of apps with a picture header, and lets each row start, pause,
 * resume, retry, install or open an app download. load() runs first on a worker: it reads the
 * header pictures from a JSON cache or the network, fills the app table through HotProtocol, and
 * reads the first page from the DAO. getRootView() then builds the list from the mPicture and
 * pageDatas fields. Refresh and load-more do their I/O on ThreadManager pools and post list
 * changes back to the UI thread. The isRefresh and isLoadMore flags keep the two from overlapping.
 * Each row merges an AppInfo with any DownloadManager record, so its button shows the current
 * download state.
 */
package com.valnedor.ui.handpick;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.valnedor.R;
import com.valnedor.business.DownloadManager;
import com.valnedor.business.DownloadRequestCallBack;
import com.valnedor.business.DownloadService;
import com.valnedor.business.HotAppInfoDao;
import com.valnedor.business.InstallInfoDao;
import com.valnedor.business.ThreadManager;
import com.valnedor.business.http.HttpHelper;
import com.valnedor.model.AppInfo;
import com.valnedor.model.DownloadInfo;
import com.valnedor.ui.BaseFragment;
import com.valnedor.ui.BaseHolder;
import com.valnedor.ui.appdetail.AppDetailActivity;
import com.valnedor.ui.utils.CacheUtils;
import com.valnedor.ui.utils.CommonUtils;
import com.valnedor.ui.utils.Constans;
import com.valnedor.ui.utils.UIUtils;
import com.valnedor.widget.InterceptorFrame;
import com.valnedor.widget.LoadingView;
import com.valnedor.widget.ProgressButton;
import com.valnedor.widget.XListView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HandpickFragment extends BaseFragment implements XListView.IXListViewListener,
		AdapterView.OnItemClickListener {

	/**
	 * Created anew in getRootView(). When a picture header exists, the list is wrapped in an
	 * InterceptorFrame.
	 */
	private XListView mListView;
	private HandpickAdapter mAdapter;
	private HandpickPictureHolder mHolder;
	/**
	 * Set by load() and by refresh on a worker thread. A null value or empty list means no header
	 * is shown.
	 */
	private List<PictureInfo> mPicture;
	/**
	 * Set true when a refresh starts and cleared on the UI thread once it finishes; checked
	 * together with isLoadMore so only one request runs at a time.
	 */
	private boolean isRefresh = false;
	private boolean isLoadMore = false;

	private HotAppInfoDao dao;// 持有数据库访问对象
	private List<AppInfo> pageDatas;
	private HttpUtils httpUtils;
	private BitmapUtils bitmapUtils;
	private DownloadManager manager;
	private InstallInfoDao installDao;

	/**
	 * Page size passed to dao.queryRow and used for the page-count arithmetic.
	 */
	private int max = 10;// 每页所需条目个数
	/**
	 * Pages available in the DAO, found by ceiling division: for example, 25 rows with max 10
	 * gives 3.
	 */
	private int pageMax;// 总共页数
	/**
	 * One-based page cursor; load() and refresh read page 1, and load-more advances it up to
	 * pageMax.
	 */
	private int page = 1;// 设置页

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dao = new HotAppInfoDao();
		bitmapUtils = new BitmapUtils(UIUtils.getContext(),
				Constans.PHOTO_CACHE);
		bitmapUtils.configDefaultLoadingImage(R.drawable.jiazai_black01);
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.jiazai_black02);
		bitmapUtils.configDefaultConnectTimeout(5000);
		manager = DownloadService.getDownloadManager(UIUtils.getContext());
		httpUtils = new HttpUtils();
		// installDao is checked again in refreshView() and download(), so it has to be set before
		// any row is drawn.
		if (installDao == null) {
			installDao = new InstallInfoDao();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redrawing makes getView() re-read the download and install state, so button labels catch
		// up with changes made while the fragment was away.
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// The backup runs only if the list was built, meaning the adapter exists; a
			// DbException is only logged, so teardown carries on.
			if (mAdapter != null && manager != null) {
				manager.backupDownloadInfoList();
			}
		} catch (DbException e) {
			LogUtils.e(e.getMessage(), e);
		}
	}

	@Override
	protected LoadingView.LoadResult load() {
		// With null as the default, a missing cache entry leaves json null, which sends the code
		// to the network request below.
		String json = CacheUtils.getCacheJsonData(UIUtils.getContext(),
				"picture_cache", null);
		if (json == null) {
			String url = "http://api.example//admin/index.php/App/Api/get_top/act/getIndexPic";
			HttpHelper.HttpResult result = HttpHelper.get(url);
			if (result != null) {
				json = result.getString();
				CacheUtils.cacheJsonData(UIUtils.getContext(), "picture_cache",
						json);
				// The result is closed only after its string is read and cached.
				result.close();
			}
		}
		// If there was no cache and the request failed, json is still null here; the parser then
		// returns null, and no header is added.
		mPicture = parseJson2PictureInfo(json);
		HotProtocol protocol = new HotProtocol(dao);
		List<AppInfo> mDatas = protocol.load();
		pageDatas = dao.queryRow(page, max);
		// Ceiling division for the page count: with 25 rows, 25 % 10 is 5, so pageMax is 25 / 10 +
		// 1 = 3. With 20 rows it is exactly 2.
		if (dao.getPageCount() % max == 0) {
			pageMax = dao.getPageCount() / max;
		} else {
			pageMax = dao.getPageCount() / max + 1;
		}
		// The freshly loaded list is what gets checked, not the page cut from the DAO.
		return check(mDatas);
	}

	/**
	 * Expects a JSON array of objects, each with "path" and "url" strings. Any parse error, a
	 * missing key or null input makes the whole result null, not a partial list.
	 */
	protected List<PictureInfo> parseJson2PictureInfo(String json) {
		List<PictureInfo> list;
		try {
			list = new ArrayList<PictureInfo>();
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				JSONObject jsonObject2 = array.getJSONObject(i);
				PictureInfo info = new PictureInfo();
				info.setPath(jsonObject2.getString("path"));
				info.setUrl(jsonObject2.getString("url"));
				list.add(info);
			}
		} catch (Exception e) {
			list = null;
		}
		return list;
	}

	@Override
	public View getRootView() {
		mListView = new XListView(UIUtils.getContext());
		// The header is added before setAdapter, which XListView inherits from ListView.
		if (mPicture != null && mPicture.size() > 0) {
			mHolder = new HandpickPictureHolder();
			mHolder.setData(mPicture);
			mListView.addHeaderView(mHolder.getRootView());
		}
		mAdapter = new HandpickAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setXListViewListener(this);
		mListView.setPullRefreshEnable(true);
		mListView.setPullLoadEnable(true);
		mListView.setOnItemClickListener(this);

		// The InterceptorFrame holds both the header view and the list, so the frame is returned
		// in place of the bare list.
		ViewGroup view = mListView;
		if (mHolder != null) {
			InterceptorFrame frame = new InterceptorFrame(UIUtils.getContext());
			frame.addInterceptorView(mHolder.getRootView(), 12);
			frame.addView(mListView);
			view = frame;
		}
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// 获取appid 传给详情界面 获取详细数据
		AppInfo info = (AppInfo) mAdapter.getItem(position
				- mListView.getHeaderViewsCount());
		long appId = info.getId();
		Intent intent = new Intent(UIUtils.getContext(),
				AppDetailActivity.class);
		intent.putExtra("detailid", appId);
		startActivity(intent);
	}

	@Override
	public void onRefresh() {
		// Ignored while a refresh or load-more is still running; the flag is cleared in the posted
		// UI runnable below.
		if (isRefresh || isLoadMore) {
			return;
		} else {
			isRefresh = true;
		}
		if (mHolder != null) {
			// The header is removed here and rebuilt from new pictures once data comes back, so
			// the old header is never shown twice.
			mListView.removeHeaderView(mHolder.getRootView());
		}
		// The local table is cleared before reloading, so the protocol fills it from scratch.
		dao.clean();
		ThreadManager.getLongPool().execute(new Runnable() {

			@Override
			public void run() {
				// Unlike load(), refresh always goes to the network, then writes the response back
				// over the "picture_cache" entry.
				String json = null;
				String url = "http://api.example//admin/index.php/App/Api/get_top/act/getIndexPic";
				HttpHelper.HttpResult result = HttpHelper.get(url);
				if (result != null) {
					json = result.getString();
					CacheUtils.cacheJsonData(UIUtils.getContext(),
							"picture_cache", json);
					result.close();
				}
				mPicture = parseJson2PictureInfo(json);
				HotProtocol protocol = new HotProtocol(dao);
				if (protocol != null) {
					protocol.load();
					// The refresh sends the cursor back to the first page, and pageMax is worked
					// out again with the same rounding-up as load(): (25 + 9) / 10 = 3.
					page = 1;
					final List<AppInfo> queryRow = dao.queryRow(page, max);
					pageMax = (dao.getPageCount() + max - 1) / max;
					UIUtils.post(
							new Runnable() {

								@Override
								public void run() {
									// The list is swapped on the UI thread, so the adapter never
									// sees pageDatas change while it is laying out.
									pageDatas = queryRow;
									if (mPicture != null && mPicture.size() > 0) {
										mHolder = new HandpickPictureHolder();
										mHolder.setData(mPicture);
										mListView.addHeaderView(mHolder
												.getRootView());
									}
									mAdapter.notifyDataSetChanged();
									onLoad();
									isRefresh = false;
								}
							});
				}
			}
		});
	}

	@Override
	public void onLoadMore() {
		if (isLoadMore || isRefresh) {
			return;
		} else {
			isLoadMore = true;
		}

		// The one-second sleep runs on a pool thread, then all paging and view changes are posted
		// to the UI thread.
		ThreadManager.getShortPool().execute(new Runnable() {

			@Override
			public void run() {
				SystemClock.sleep(1000);
				UIUtils.post(new Runnable() {

					@Override
					public void run() {
						// More pages remain only while page < pageMax. With pageMax 3 and page 3,
						// the user gets a toast, and both footer and flag are reset.
						if (page < pageMax) {
							page++;
							List<AppInfo> pageData = dao.queryRow(page, max);
							// Rows for the next page are appended to the current list, not swapped
							// in, so rows already loaded keep their place.
							pageDatas.addAll(pageData);
							mAdapter.notifyDataSetChanged();
							onLoad();
							isLoadMore = false;
						} else {
							UIUtils.post(new Runnable() {

								@Override
								public void run() {
									Toast.makeText(UIUtils.getContext(),
											"没有更多的数据", Toast.LENGTH_SHORT).show();
									onLoad();
									isLoadMore = false;
								}
							});

						}
					}
				});

			}
		});
	}

	/**
	 * Hides both the pull header and the load-more footer, and is called at the end of every
	 * refresh or load-more path.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime("刚刚");
	}

	/**
	 * Rows come straight from pageDatas, so any change to that list has to be followed by
	 * notifyDataSetChanged().
	 */
	private class HandpickAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return pageDatas.size();
		}

		@Override
		public Object getItem(int position) {
			return pageDatas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			AppInfo appInfo = pageDatas.get(position);
			DownloadInfo downloadInfo;
			// A record already in the manager keeps its live state and handler and is refreshed
			// with the newest AppInfo fields. Otherwise a new DownloadInfo with no state is made
			// from the app.
			boolean exist = manager.isExist(appInfo.getId());// 判断是否存在相同数据于下载库中
			if (exist) {
				downloadInfo = manager.getDownloadInfoById(appInfo.getId());
				downloadInfo.update(downloadInfo, appInfo);
			} else {
				downloadInfo = DownloadInfo.clone(appInfo);// 根据appinfo返回新的则downloadinfo
			}

			HandpickHolder holder;
			// New views get a holder that is injected and stored as the tag. Recycled views reuse
			// that holder and swap in this row's DownloadInfo through update().
			if (convertView == null) {
				convertView = UIUtils.inflate(R.layout.common_list_item);
				holder = new HandpickHolder(downloadInfo);
				ViewUtils.inject(holder, convertView);// xutils注解
				convertView.setTag(holder);
				holder.refreshView();
			} else {
				holder = (HandpickHolder) convertView.getTag();
				holder.update(downloadInfo);
			}

			// 常见新的标签view
			List<String> tags_name = downloadInfo.getTags_name();
			// Tag views are rebuilt on every bind, because a recycled row may carry another app's
			// tags.
			com.valnedor.ui.utils.ViewUtils.creatTagView(tags_name, holder.ll_label);

			// 设置holder给callback
			HttpHandler<File> handler = downloadInfo.getHandler();
			// Only a running or recorded download has a handler. Its callback gets a
			// ManagerCallBack base if it lacks one, and a weak reference to this row's holder, so
			// progress can reach the visible row without keeping recycled views alive.
			if (handler != null) {
				RequestCallBack<File> callBack = handler.getRequestCallBack();
				if (callBack instanceof DownloadManager.ManagerCallBack) {
					DownloadManager.ManagerCallBack managerCallBack = (DownloadManager.ManagerCallBack) callBack;
					if (managerCallBack.getBaseCallBack() == null) {
						managerCallBack
								.setBaseCallBack(new DownloadRequestCallBack());
					}
				}
				callBack.setUserTag(new WeakReference<HandpickHolder>(holder));
			}
			return convertView;
		}

	}

	/**
	 * Binds one DownloadInfo to a list row. The button label and colour come from install status
	 * first, then from the download state.
	 */
	private class HandpickHolder extends BaseHolder<DownloadInfo> {
		@ViewInject(value = R.id.iv_playgame_icon)
		public ImageView iv_playgame_icon;
		@ViewInject(value = R.id.tv_playgame_title)
		public TextView tv_playgame_title;
		@ViewInject(value = R.id.tv_playgame_type)
		public TextView tv_playgame_type;
		@ViewInject(value = R.id.tv_playgame_size)
		public TextView tv_playgame_size;
		@ViewInject(value = R.id.download_btn)
		public ProgressButton download_btn;
		@ViewInject(value = R.id.ll_label)
		public LinearLayout ll_label;

		@ViewInject(value = R.id.tv_download_count)
		public TextView tv_download_count;

		private DownloadInfo downloadInfo;

		public HandpickHolder(DownloadInfo downloadInfo) {
			super();
			this.downloadInfo = downloadInfo;
		}

		@Override
		protected View initView() {
			View view = UIUtils.inflate(R.layout.common_list_item);
			return view;
		}

		@Override
		public void refreshView() {
			// If the app is recorded as installed, the button shows "open" whatever its download
			// state is.
			download_btn.setType(0);
			bitmapUtils.display(iv_playgame_icon, downloadInfo.getLogo());
			tv_playgame_title.setText(downloadInfo.getAppName());
			tv_playgame_type.setText(downloadInfo.getClassName());
			tv_playgame_size.setText(downloadInfo.getSize());
			tv_download_count.setText("下载量:" + downloadInfo.getDownNum());
			if (installDao.isExistById(downloadInfo.getId())) {
				download_btn.setText("打开");
				download_btn.setBackgroundResource(R.color.blue);
			} else {
				HttpHandler.State state = downloadInfo.getState();
				if (state == null) {
					download_btn.setText("下载");
					download_btn.setBackgroundResource(R.color.orange);
					download_btn.updateProgress(0);
				} else {

					switch (state) {
					case WAITING:
						if (downloadInfo.getCurrentSize() == 0) {
							download_btn.setText("下载");
							download_btn.updateProgress(0);
							download_btn.setBackgroundResource(R.color.orange);
						} else {
							// Percentage is currentSize * 100 / appSize, worked out before the
							// string is built: 3,000 of 12,000 gives 25%.
							download_btn.setText(downloadInfo.getCurrentSize()
									* 100 / downloadInfo.getAppSize() + "%");
							download_btn.updateProgress((int) (downloadInfo
									.getCurrentSize() * 100 / downloadInfo
									.getAppSize()));
							download_btn.setBackgroundResource(R.color.gray);
						}

						break;
					case STARTED:
						if (downloadInfo.getCurrentSize() == 0) {
							download_btn.setText("0%");
						} else {
							download_btn.setText(downloadInfo.getCurrentSize()
									* 100 / downloadInfo.getAppSize() + "%");
						}
						download_btn.setBackgroundResource(R.color.gray);
						break;
					case LOADING:
						download_btn.updateProgress((int) (downloadInfo
								.getCurrentSize() * 100 / downloadInfo
								.getAppSize()));
						download_btn.setText(downloadInfo.getCurrentSize()
								* 100 / downloadInfo.getAppSize() + "%");
						download_btn.setBackgroundResource(R.color.gray);
						break;
					case FAILURE:
						download_btn.setBackgroundResource(R.color.gray);
						download_btn.setText("重试");
						break;
					case CANCELLED:
						download_btn.setText("继续");
						download_btn.setBackgroundResource(R.color.gray);
						break;
					case SUCCESS:
						// A finished download has its package name read from the file at the saved
						// path and stored through the manager, so the record knows which app to
						// open later. A DbException here is only printed, and the row still shows
						// "install".
						String path = downloadInfo.getPath();
						String packageName = CommonUtils.getPackageName(
								UIUtils.getContext(), path);
						downloadInfo.setPackageName(packageName);
						try {
							manager.saveOrUpdateDownloadInfo(downloadInfo);
						} catch (DbException e1) {
							e1.printStackTrace();
						}
						download_btn.setBackgroundResource(R.color.green_yellow);
						download_btn.setText("安装");
						break;
					default:
						break;
					}
				}
			}

		}

		public void update(DownloadInfo downloadInfo) {
			this.downloadInfo = downloadInfo;
			refreshView();
		}

		@OnClick(value = R.id.download_btn)
		public void download(View v) throws DbException {
			// Tapping an installed app opens it using the package name stored for that id.
			if (installDao.isExistById(downloadInfo.getId())) {// 已经安装,执行打开
				download_btn.setText("打开");
				DownloadInfo downloadInfoById = installDao
						.getDownloadInfoById(downloadInfo.getId());
				String packageName = downloadInfoById.getPackageName();
				CommonUtils.openApp(UIUtils.getContext(), packageName);
			} else {// 未安装
				HttpHandler.State state = downloadInfo.getState();// 获取状态
				if (state == null) {// 下载
					// A row with no state starts a new download. A separate request to the
					// down_num endpoint with the app id runs on the long pool, and its response is
					// closed without being read.
					manager.addNewDownload(downloadInfo, true, false, null);

					ThreadManager.getLongPool().execute(new Runnable() {

						@Override
						public void run() {
							HttpHelper.HttpResult result = HttpHelper
									.get("http://api.example//admin/index.php/App/Api/down_num/id/"
											+ downloadInfo.getId());
							if (result != null) {
								result.close();
							}
						}
					});
					mAdapter.notifyDataSetChanged();
				} else {
					switch (state) {

					// Any active state pauses the download, and the redraw then shows the
					// cancelled ("continue") label.
					case WAITING:
					case STARTED:
					case LOADING:
						try {
							manager.stopDownload(downloadInfo);// 暂停
						} catch (DbException e) {
							LogUtils.e(e.getMessage(), e);
						}
						mAdapter.notifyDataSetChanged();
						break;
					case FAILURE:
						// A failed download restarts from zero: the size is reset and the partial
						// file is deleted before resuming.
						downloadInfo.setCurrentSize(0);
						File file = new File(downloadInfo.getPath());
						file.delete();
						manager.resumeDownload(downloadInfo,
								new DownloadRequestCallBack());// 继续下载，
						mAdapter.notifyDataSetChanged();
						break;
					case CANCELLED:
						try {
							manager.resumeDownload(downloadInfo,
									new DownloadRequestCallBack());// 继续下载
						} catch (DbException e) {
							LogUtils.e(e.getMessage(), e);
						}
						mAdapter.notifyDataSetChanged();
						break;
					// A completed download hands the saved file to the installer. The button
					// changes to "open" only once the install DAO records the app.
					case SUCCESS:
						String path = downloadInfo.getPath();
						File apkfile = new File(path);
						CommonUtils.installApk(getActivity(), apkfile);
						mAdapter.notifyDataSetChanged();
						break;
					default:
						break;
					}
				}

			}

		}
	}

}
