/*
 * Shows one ranking list page by page from a local store, and lets each row start, pause, retry,
 * install or open its app. load() fetches the list through RankingProtocol into the dao, works out
 * the page count and reads the first page. Pull-to-refresh reloads everything and pull-up appends
 * the next page, and the isRefresh/isLoadMore flags keep only one of the two running at a time.
 * The adapter matches each row to a DownloadInfo, either the one the download manager tracks or a
 * clone of the app data. RankingHolder turns the install and download state into the button's
 * action on click and into its text, colour and progress in refreshView.
 */
package com.valnedor.ui.rankingdetail;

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

import com.google.gson.Gson;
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
import com.valnedor.business.InstallInfoDao;
import com.valnedor.business.RankingInfoDao;
import com.valnedor.business.ThreadManager;
import com.valnedor.business.http.HttpHelper;
import com.valnedor.model.AppInfo;
import com.valnedor.model.DownloadInfo;
import com.valnedor.ui.BaseFragment;
import com.valnedor.ui.BaseHolder;
import com.valnedor.ui.appdetail.AppDetailActivity;
import com.valnedor.ui.utils.CommonUtils;
import com.valnedor.ui.utils.Constans;
import com.valnedor.ui.utils.UIUtils;
import com.valnedor.widget.LoadingView;
import com.valnedor.widget.ProgressButton;
import com.valnedor.widget.XListView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

public class RankingDetailFragment extends BaseFragment implements
		XListView.IXListViewListener, AdapterView.OnItemClickListener {
	/**
	 * Ranking type id read from the "type" argument; it selects which rows the protocol loads and
	 * the dao returns.
	 */
	private long type;
	private XListView mListView;
	private RankingDetailAdapter mAdapter;
	private RankingInfoDao dao;
	private BitmapUtils bitmapUtils;
	private DownloadManager manager;
	private HttpUtils httpUtils;
	private InstallInfoDao installDao;

	/**
	 * Rows per page, used both for dao.queryRow and for the page-count division.
	 */
	private int max = 10;
	/**
	 * Number of pages in the store, rounded up; with 25 rows and max 10 it is 3.
	 */
	private int pageMax;
	/**
	 * Last page loaded so far, counting from 1; onLoadMore stops when it reaches pageMax.
	 */
	private int page = 1;

	/**
	 * Rows on screen, which the adapter reads; refresh replaces the list and load-more appends to
	 * it.
	 */
	private List<AppInfo> pageDatas;
	private boolean isRefresh = false;
	private boolean isLoadMore = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		type = getArguments().getLong("type");
		dao = new RankingInfoDao();
		bitmapUtils = new BitmapUtils(UIUtils.getContext(),
				Constans.PHOTO_CACHE);
		bitmapUtils.configDefaultLoadingImage(R.drawable.jiazai_black01);
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.jiazai_black02);
		bitmapUtils.configDefaultConnectTimeout(5000);
		manager = DownloadService.getDownloadManager(UIUtils.getContext());
		httpUtils = new HttpUtils();
		// Only builds the install dao when none exists yet.
		if (installDao == null) {
			installDao = new InstallInfoDao();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			if (mAdapter != null && manager != null) {
				// Saves the manager's download records, but only once the list adapter has been
				// built.
				manager.backupDownloadInfoList();
			}
		} catch (DbException e) {
			LogUtils.e(e.getMessage(), e);
		}

	}

	@Override
	public View getRootView() {
		mListView = new XListView(UIUtils.getContext());
		mAdapter = new RankingDetailAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setXListViewListener(this);
		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(true);
		mListView.setOnItemClickListener(this);
		return mListView;
	}

	@Override
	protected LoadingView.LoadResult load() {
		RankingProtocol protocol = new RankingProtocol(dao);
		List<AppInfo> mDatas = protocol.load(type);
		// Rounds up the page count: 20 rows give 20/10 = 2 pages, while 25 rows give 25/10 + 1 =
		// 3.
		if (dao.getPageCount(type) % max == 0) {
			pageMax = dao.getPageCount(type) / max;
		} else {
			pageMax = dao.getPageCount(type) / max + 1;
		}
		pageDatas = dao.queryRow(type, page, max);
		// The check uses the freshly fetched list, while the adapter shows only the first page
		// held in pageDatas.
		return check(mDatas);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// 列表带有刷新头部，位置需减一
		AppInfo info = (AppInfo) mAdapter.getItem(position - 1);
		long appId = info.getId();
		Intent intent = new Intent(UIUtils.getContext(), AppDetailActivity.class);
		intent.putExtra("detailid", appId);
		startActivity(intent);
	}

	/**
	 * Parses a JSON app record and opens the detail screen with the record passed as a Parcelable
	 * under "detailapp".
	 */
	protected void processDetailApp(String result) {
		Gson gson = new Gson();
		AppInfo detailApp = gson.fromJson(result, AppInfo.class);
		Intent intent = new Intent(UIUtils.getContext(), AppDetailActivity.class);
		Bundle bundle = new Bundle();
		bundle.putParcelable("detailapp", detailApp);

		// The start goes through UIUtils' context rather than this fragment, and a non-activity
		// context needs NEW_TASK to launch an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtras(bundle);
		UIUtils.getContext().startActivity(intent);
	}

	@Override
	public void onRefresh() {
		// Ignores the pull while either a refresh or a load-more is still running.
		if (isRefresh || isLoadMore) {
			return;
		}
		isRefresh = true;
		// Clears this type's stored rows before the background reload.
		dao.clean(type);
		ThreadManager.getLongPool().execute(new Runnable() {
			public void run() {
				RankingProtocol protocol = new RankingProtocol(dao);
				protocol.load(type);
				page = 1;
				final List<AppInfo> queryRow = dao.queryRow(type, page, max);
				// The same round-up as in load(): (25 + 9) / 10 = 3.
				pageMax = (dao.getPageCount(type) + max - 1) / max;
				UIUtils.post(new Runnable() {
					@Override
					public void run() {
						// The list and flag are changed through UIUtils.post, so the adapter only
						// ever sees changes made on that thread.
						pageDatas = queryRow;
						mAdapter.notifyDataSetChanged();
						onLoad();
						// The flag is cleared only after the list has been updated, so a new pull
						// cannot start against half-loaded data.
						isRefresh = false;
					}
				});
			}
		});
	}

	@Override
	public void onLoadMore() {
		if (isLoadMore || isRefresh) {
			return;
		}
		isLoadMore = true;
		new Thread() {
			public void run() {
				// Waits one second on a plain thread before querying, so the footer stays visible.
				SystemClock.sleep(1000);
				// With page 3 of pageMax 3 no query runs; a toast is shown and the footer is reset
				// instead.
				if (page < pageMax) {
					page++;
					final List<AppInfo> queryRow = dao.queryRow(type, page, max);
					UIUtils.post(new Runnable() {
						public void run() {
							// Appends the next page to the rows already shown instead of replacing
							// them.
							pageDatas.addAll(queryRow);
							mAdapter.notifyDataSetChanged();
							onLoad();
							isLoadMore = false;
						}
					});
				} else {
					UIUtils.post(new Runnable() {
						public void run() {
							Toast.makeText(UIUtils.getContext(), "没有更多的数据",
									Toast.LENGTH_SHORT).show();
							onLoad();
							isLoadMore = false;
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Closes both the refresh header and the load-more footer, whichever is open, and stamps the
	 * refresh time.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime("刚刚");
	}

	private class RankingDetailAdapter extends BaseAdapter {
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
			RankingHolder holder = null;
			// 判断是否存在该APP
			boolean isExist = manager.isExist(appInfo.getId());
			DownloadInfo downloadInfo = null;
			if (isExist) {
				downloadInfo = manager.getDownloadInfoById(appInfo.getId());
			} else {
				downloadInfo = DownloadInfo.clone(appInfo);
			}
			if (convertView == null) {
				convertView = UIUtils.inflate(R.layout.common_list_item);
				// A new holder draws itself only after injection, because refreshView needs the
				// injected views.
				holder = new RankingHolder(downloadInfo);
				ViewUtils.inject(holder, convertView);
				convertView.setTag(holder);
				holder.refreshView();
			} else {
				holder = (RankingHolder) convertView.getTag();
				// A recycled row gets this position's DownloadInfo and redraws.
				holder.update(downloadInfo);
			}
			HttpHandler<File> handler = downloadInfo.getHandler();
			if (handler != null) {
				RequestCallBack<File> callBack = handler.getRequestCallBack();
				if (callBack instanceof DownloadManager.ManagerCallBack) {
					DownloadManager.ManagerCallBack managerCallBack = (DownloadManager.ManagerCallBack) callBack;
					// Gives the manager callback a DownloadRequestCallBack when it has none yet.
					if (managerCallBack.getBaseCallBack() == null) {
						managerCallBack
								.setBaseCallBack(new DownloadRequestCallBack());
					}
				}
				// Hands the row's holder to the running download's callback through a weak
				// reference, which does not keep a recycled row alive.
				callBack.setUserTag(new WeakReference<RankingHolder>(holder));
			}
			return convertView;
		}
	}

	/**
	 * Binds one list row to a DownloadInfo; the download button both shows and drives that
	 * download's state.
	 */
	private class RankingHolder extends BaseHolder<DownloadInfo> {

		@ViewInject(R.id.iv_playgame_icon)
		public ImageView iv_playgame_icon;

		@ViewInject(R.id.tv_playgame_title)
		public TextView tv_playgame_title;

		@ViewInject(R.id.tv_playgame_type)
		public TextView tv_playgame_type;

		@ViewInject(R.id.tv_playgame_size)
		public TextView tv_playgame_size;

		@ViewInject(R.id.tv_download_count)
		public TextView tv_download_count;

		@ViewInject(R.id.download_btn)
		public ProgressButton download_btn;

		@ViewInject(R.id.ll_label)
		public LinearLayout ll_label;

		/** 下载管理的对象 **/
		private DownloadInfo downloadInfo;

		/**
		 * Stores the record only; refreshView is called after the views are injected.
		 */
		public RankingHolder(DownloadInfo downloadInfo) {
			this.downloadInfo = downloadInfo;
		}

		@Override
		protected View initView() {
			View view = UIUtils.inflate(R.layout.common_list_item);
			return view;
		}

		public void update(DownloadInfo downloadInfo) {
			this.downloadInfo = downloadInfo;
			refreshView();
		}

		@OnClick(R.id.download_btn)
		public void download(View view) throws DbException {
			// 判断安装表存不存在
			if (installDao.isExistById(downloadInfo.getId())) {
				download_btn.setText("打开");
				DownloadInfo downloadInfoById = installDao
						.getDownloadInfoById(downloadInfo.getId());
				String packageName = downloadInfoById.getPackageName();
				CommonUtils.openApp(UIUtils.getContext(), packageName);
			} else {
				HttpHandler.State state = downloadInfo.getState();
				// A null state means the manager has never queued this app, so it is added and a
				// download-count request is sent on a pool thread.
				if (state == null) {
					manager.addNewDownload(downloadInfo, true, false, null);
					mAdapter.notifyDataSetChanged();
					ThreadManager.getLongPool().execute(new Runnable() {
						@Override
						public void run() {
							HttpHelper.HttpResult result = HttpHelper.get("http://downloads.example//admin/index.php/App/Api/down_num/id/"
									+ downloadInfo.getId());
							if (result != null) {
								// Closes the response, since only the request itself matters.
								result.close();
							}
						}
					});
				} else {
					switch (state) {
					case WAITING:
					case STARTED:
					case LOADING:
						// Any running or queued download is stopped on click, which the next
						// refresh shows as "继续".
						try {
							manager.stopDownload(downloadInfo);
						} catch (DbException e) {
							LogUtils.e(e.getMessage(), e);
						}
						mAdapter.notifyDataSetChanged();
						break;
					case FAILURE:
						// A failed download restarts from zero: the size is reset and the partial
						// file deleted before resuming.
						downloadInfo.setCurrentSize(0);
						File file = new File(downloadInfo.getPath());
						file.delete();
						manager.resumeDownload(downloadInfo,
								new DownloadRequestCallBack());
						mAdapter.notifyDataSetChanged();
						break;
					case CANCELLED:
						// A cancelled download resumes with its current size kept, unlike the
						// failure case.
						try {
							manager.resumeDownload(downloadInfo,
									new DownloadRequestCallBack());
						} catch (DbException e) {
							LogUtils.e(e.getMessage(), e);
						}
						mAdapter.notifyDataSetChanged();
						break;
					case SUCCESS:
						String path = downloadInfo.getPath();
						File file2 = new File(path);
						// A finished download hands the saved file to the package installer.
						CommonUtils.installApk(getActivity(), file2);
						mAdapter.notifyDataSetChanged();
						break;
					}
				}
			}
		}

		@Override
		public void refreshView() {

			List<String> tags_name = downloadInfo.getTags_name();
			// Builds label views from the app's tag names into ll_label.
			com.valnedor.ui.utils.ViewUtils.creatTagView(tags_name, ll_label);

			bitmapUtils.display(iv_playgame_icon, downloadInfo.getLogo());
			tv_playgame_title.setText(downloadInfo.getAppName());
			tv_playgame_type.setText(downloadInfo.getClassName());
			tv_playgame_size.setText(downloadInfo.getSize());
			tv_download_count.setText("下载量:" + downloadInfo.getDownNum());

			// 判断安装表存不存在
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
						// A queued download with nothing received looks the same as a new one.
						if (downloadInfo.getCurrentSize() == 0) {
							download_btn.setText("下载");
							download_btn.updateProgress(0);
							download_btn.setBackgroundResource(R.color.orange);
						} else {
							// Multiplying before dividing keeps integer precision: 512 of 2048
							// gives 512 * 100 / 2048 = 25, shown as "25%".
							download_btn.setText(downloadInfo.getCurrentSize()
									* 100 / downloadInfo.getAppSize() + "%");
							download_btn
									.updateProgress((int) (downloadInfo
											.getCurrentSize() * 100 / downloadInfo
											.getAppSize()));
							download_btn.setBackgroundResource(R.color.gray);
						}
						break;
					case STARTED:
						if (downloadInfo.getCurrentSize() == 0) {
							download_btn.setText(0 + "%");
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
						// Reads the package name from the downloaded file and saves it with the
						// download record.
						String path = downloadInfo.getPath();
						String packageName = CommonUtils.getPackageName(
								UIUtils.getContext(), path);
						downloadInfo.setPackageName(packageName);
						try {
							manager.saveOrUpdateDownloadInfo(downloadInfo);
						} catch (DbException e) {
							// A failed save only prints the error; the button still switches to
							// "安装".
							e.printStackTrace();
						}
						download_btn.setBackgroundResource(R.color.green_yellow);
						download_btn.setText("安装");
						break;
					}
				}
			}
		}
	}

}
