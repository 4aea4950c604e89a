/*
 * Shows the apps of one category as a paged, pull-to-refresh list in which each row's button
 * reflects and drives that app's download. onCreate reads the CategoryTabInfo extra for the title
 * and category id. initView then builds the list, and initData loads on a pool thread:
 * CategoryProtocol caches the category into CategoryInfoDao, the page count is computed and page 1
 * is read before the adapter is attached on the UI thread. Pull-down clears and reloads the
 * category, and pull-up appends the next cached page until pageMax; the isRefresh and isLoadMore
 * flags keep the two from running at once. The adapter pairs each AppInfo with a DownloadInfo from
 * the shared DownloadManager and stores the row's holder, weakly referenced, as the user tag of
 * that download's request callback.
 */
package com.valnedor.ui.categorydetail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.valnedor.R;
import com.valnedor.business.CategoryInfoDao;
import com.valnedor.business.DownloadManager;
import com.valnedor.business.DownloadRequestCallBack;
import com.valnedor.business.DownloadService;
import com.valnedor.business.InstallInfoDao;
import com.valnedor.business.ThreadManager;
import com.valnedor.business.http.HttpHelper;
import com.valnedor.model.AppInfo;
import com.valnedor.model.CategoryTabInfo;
import com.valnedor.model.DownloadInfo;
import com.valnedor.ui.BaseHolder;
import com.valnedor.ui.appdetail.AppDetailActivity;
import com.valnedor.ui.utils.CommonUtils;
import com.valnedor.ui.utils.Constans;
import com.valnedor.ui.utils.UIUtils;
import com.valnedor.widget.ProgressButton;
import com.valnedor.widget.XListView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Acts as its own XListView pull listener and row click listener; the listeners are registered
 * only after the first page has loaded.
 */
public class CategoryDetailActivity extends Activity implements
		XListView.IXListViewListener, AdapterView.OnItemClickListener {
	/**
	 * Page size: rows per page for every queryRow call and the divisor for pageMax.
	 */
	private int max = 10;
	private List<AppInfo> pageDatas; //分页的数据
	private XListView mListView;
	/**
	 * One-based page number; reset to 1 by refresh and raised only by load-more while below
	 * pageMax.
	 */
	private int page = 1; //当前页
	/**
	 * Ceiling of the cached row count over max, for example 25 rows give 3 pages and 0 rows give
	 * 0.
	 */
	private int pageMax; //最大页
	private boolean isRefresh = false; //是否正在刷新
	private boolean isLoadMore = false;//是否正在加载更多
	@ViewInject(R.id.pb)
	private ProgressBar pb;
	@ViewInject(R.id.fl_content)//内容区
	private FrameLayout fl_content;
	@ViewInject(R.id.tv_type_title)
	private TextView tv_type_title;//类别的标题，即栏目名称
	private CategoryInfoDao dao;
	private BitmapUtils bitmapUtils;
	private CategoryTabInfo categoryTabInfo;
	/**
	 * Category id passed to every dao and CategoryProtocol call.
	 */
	private long type;//栏目的ID 
	private CategoryDetailAdapter mAdapter;
	private DownloadManager manager;
	private InstallInfoDao installDao;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects window features requested after
		// content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.category_detail_activity);
		// Fills the @ViewInject fields; tv_type_title is used two lines below and would be null
		// without this.
		ViewUtils.inject(this);
		dao = new CategoryInfoDao();
		bitmapUtils = new BitmapUtils(UIUtils.getContext(),
				Constans.PHOTO_CACHE);
		bitmapUtils.configDefaultLoadingImage(R.drawable.jiazai_black01);
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.jiazai_black02);
		bitmapUtils.configDefaultConnectTimeout(5 * 1000);
		manager = DownloadService.getDownloadManager(UIUtils.getContext());
		if (installDao == null) {
			installDao = new InstallInfoDao();
		}
		// The caller must put a CategoryTabInfo under the key "categoryTabInfo"; its name becomes
		// the title and its id the category.
		categoryTabInfo = getIntent().getParcelableExtra(
				"categoryTabInfo");
		tv_type_title.setText(categoryTabInfo.getName());
		type =categoryTabInfo.getId();
		fl_content.addView(initView());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebinding makes every visible row re-check install and download state, which may have
		// changed while this screen was hidden.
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
			// Only after the list was built does the manager persist its download list.
			if (mAdapter != null && manager != null) {
				manager.backupDownloadInfoList();
			}
		} catch (DbException e) {
			LogUtils.e(e.getMessage(), e);
		}
	}

	public View initView() {
		// The list must exist before initData, whose UI-thread step sets the adapter and listeners
		// on it.
		mListView = new XListView(UIUtils.getContext());
		initData();

		return mListView;
	}

	public void initData() {
		// load does network and database work, so it runs on a pool thread and posts the view
		// setup back with runOnUiThread.
		ThreadManager.getLongPool().execute(new Runnable() {

			@Override
			public void run() {
				load(); //加载第一页数据
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (mAdapter == null) {
							mAdapter = new CategoryDetailAdapter(); //填充listview的Adapter
						} else {
							mAdapter.notifyDataSetChanged();
						}
						mListView.setAdapter(mAdapter);
						// The progress bar is hidden only once the first page is shown.
						pb.setVisibility(View.GONE);
						mListView.setXListViewListener(CategoryDetailActivity.this);
						mListView.setPullLoadEnable(true);
						mListView.setPullRefreshEnable(true);
						mListView.setOnItemClickListener(CategoryDetailActivity.this);
					}
				});

			}
		});
	}
	/**
	 * 加载分页数据和计算获得总页数
	 */
	protected void load() {
		CategoryProtocol categoryProtocol = new CategoryProtocol(dao);
		categoryProtocol.load(type); //先把数据缓存到数据库
		// Ceiling division: 20 rows give 20/10 = 2 pages, 25 rows give 2 + 1 = 3, and 0 rows give
		// 0, so the first load-more immediately reports no more data.
		if (dao.getPageCount(type) % max == 0) {
			pageMax = dao.getPageCount(type) / max; //计算总页数
		} else {
			pageMax = dao.getPageCount(type) / max + 1;
		}
		// page is still 1 here, so this is the first page only.
		pageDatas = dao.queryRow(type, page, max); //获取第一页的数据
	}
    /**
     * 重写IXListViewListener的方法，实现列表的下拉刷新
     */
	@Override
	public void onRefresh() {
		// A pull is ignored while a refresh or load-more is in progress.
		if (!isRefresh && !isLoadMore) {

			isRefresh = true;
			// Runs on the UI thread and removes this category's cached rows before the worker
			// fetches them again.
			dao.clean(type); //删除当前栏目的数据
			ThreadManager.getLongPool().execute(new Runnable() {

				@Override
				public void run() {
					CategoryProtocol categoryProtocol = new CategoryProtocol(
							dao);
					categoryProtocol.load(type); //重新从网络中加载一次数据
					page = 1; //当前页设置为初始值1
					final List<AppInfo> queryRow = dao.queryRow(type, page, max);//获取第一页数据
					// The same ceiling as in load, written as (count + max - 1) / max: 25 rows
					// give 34 / 10 = 3.
					pageMax = (dao.getPageCount(type) + max - 1) / max;
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// The list is replaced on the UI thread, dropping any appended pages,
							// before the adapter is told to redraw.
							pageDatas = queryRow;
							mAdapter.notifyDataSetChanged();
							stopRefresh(); //停止刷新
							isRefresh = false;
						}
					});
				}
			});
		}
	}
	/**
	 * 列表的单项点击
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The XListView header takes position 0, so the data index is one less.
		AppInfo appinfo = (AppInfo) mAdapter.getItem(position - 1); //列表有头部视图，位置需减一
		long detailappid = appinfo.getId(); //获取被点击项的id，即应用程序id
		Intent intent = new Intent(UIUtils.getContext(),AppDetailActivity.class);
		// AppDetailActivity receives only the app id, under "detailid".
		intent.putExtra("detailid", detailappid);
		startActivity(intent);
	}
    /**
     * 处理应用程序的详情
     * @param result
     */
	protected void processDetailApp(String result) {
		// Parses the JSON into an AppInfo and passes it as a Parcelable under "detailapp".
		// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
		// context rather than from an Activity.
		Gson gson = new Gson();
		AppInfo detailapp = gson.fromJson(result, AppInfo.class);
		Intent intent = new Intent(UIUtils.getContext(),
				AppDetailActivity.class); //传入应用程序详情的Json字符
		Bundle bundle = new Bundle();
		bundle.putParcelable("detailapp", detailapp);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtras(bundle);
		UIUtils.getContext().startActivity(intent);
	}

	@Override
	public void onLoadMore() { //加载更多
		if (!isLoadMore && !isRefresh) {

			isLoadMore = true;
			// A plain thread that waits one second before checking for another page.
			new Thread() {
				@Override
				public void run() {
					SystemClock.sleep(1000);
					// With pageMax 3, pages 1 and 2 advance; at page 3 the toast is shown instead.
					if (page < pageMax) { //如果当前页小于最大的分页数，则可以增加页码
						page++;
						final List<AppInfo> queryRow = dao.queryRow(type, page, max);
						UIUtils.post(new Runnable() {
							@Override
							public void run() {

								// Appends to the current list on the UI thread, so earlier pages
								// stay visible.
								pageDatas.addAll(queryRow); //把获取的数据添加到分页列表中	
								mAdapter.notifyDataSetChanged(); //通知更新数据
								stopRefresh(); //停止加载
								isLoadMore = false;
							}
						});

					} else {
						UIUtils.post(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(UIUtils.getContext(), "没有更多的数据",
										Toast.LENGTH_SHORT).show();
								stopRefresh(); //停止加载
								isLoadMore = false;
							}
						});
					}
				}
			}.start();
		}
	}

	/**
	 * Resets both the header and the footer, so one helper serves refresh and load-more alike.
	 */
	private void stopRefresh() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime("刚刚");
	}

	@OnClick(R.id.ll_back)
	public void back(View v) {
		this.finish();
	}

	/**
	 * Reads pageDatas directly, so each replacement or append must be followed by
	 * notifyDataSetChanged on the UI thread.
	 */
	private class CategoryDetailAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return pageDatas.size();
		}

		@Override
		public Object getItem(int position) {

			return pageDatas.get(position); //获取下载列表的当前项目
		}

		@Override
		public long getItemId(int position) {

			// The row id is simply its position.
			return position;
		}

	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AppInfo appInfo = pageDatas.get(position);//从AppInfo对象中拿取全部的属性信息
			// An existing DownloadInfo keeps its state, progress and handler, and update refreshes
			// it with the latest app fields; otherwise a fresh one is cloned from the AppInfo.
			boolean exist = manager.isExist(appInfo.getId());//判断下载管理器中是否存在正要在显示的项目
			DownloadInfo downLoadInfo;//下载的信息模型
			if(exist){//如果下载列表是存在这个项目
				downLoadInfo = manager.getDownloadInfoById(appInfo.getId());//直接从下载中拿取应用程序的全部信息
				
				downLoadInfo.update(downLoadInfo,appInfo);//用最新的应用信息更新下载信息
			}else{//如果这个不是存在
				//创建一个新的downLoadInfo对象
				downLoadInfo = DownloadInfo.clone(appInfo);
				
			}
			/**convertView可以实现对listview的复用，它是一个被滑删除的那一行的view*/
			CategoryHolder holder;
			// A new row gets a holder that is injected before refreshView, because refreshView
			// uses the injected views. A recycled row keeps its holder and swaps in this item's
			// DownloadInfo.
			if (convertView == null) {
				convertView = UIUtils.inflate(R.layout.common_list_item);//填充布局，填充视图
				holder = new CategoryHolder(downLoadInfo);
				ViewUtils.inject(holder, convertView);//查找条目视图中的控件，xUtils
				convertView.setTag(holder);
				holder.refreshView();
			} else {
				holder = (CategoryHolder) convertView.getTag();//找到了当前视图对应的Holder
				holder.update(downLoadInfo);//更新holder的downLoadInfo数据
			}
			//让当前应用程序的信息与发生改变的视图同生共死
			HttpHandler<File> handler = downLoadInfo.getHandler();//获取当前正在显示子项的downLoadInfo的handler（点）
			// Only downloads that have a handler get a holder tag. A ManagerCallBack without an
			// inner callback gets a DownloadRequestCallBack first.
			if (handler != null ) {
					RequestCallBack<File> callBack = handler.getRequestCallBack();
					if(callBack instanceof DownloadManager.ManagerCallBack){
						DownloadManager.ManagerCallBack managerCallBack = (DownloadManager.ManagerCallBack)callBack;
						if(managerCallBack.getBaseCallBack() == null){
							managerCallBack.setBaseCallBack(new DownloadRequestCallBack());							
						}
					}
					// Re-tagging on each bind points the callback at whichever holder now shows
					// this download; the WeakReference does not keep a discarded holder alive.
					callBack.setUserTag(new WeakReference<CategoryHolder>(holder));//绑定应用程序和holder对象                                           
				
			}
			return convertView;
		}

		/**
		 * 自定义的ViewHolder，视图容器，储存下载列表的子项
		 * 
		 */
		private class CategoryHolder extends BaseHolder<DownloadInfo> {
			@ViewInject(R.id.iv_playgame_icon)
			public ImageView iv_playgame_icon;//应用程序的图标
			@ViewInject(R.id.tv_playgame_title)
			public TextView tv_playgame_title;//应用程序的标题
			@ViewInject(R.id.ll_label)
			public LinearLayout ll_label;//应用程序的标签
			@ViewInject(R.id.tv_playgame_type)
			public TextView tv_playgame_type;//应用程序的类型
			@ViewInject(R.id.tv_playgame_size)
			public TextView tv_playgame_size;//应用程序的尺寸
			@ViewInject(R.id.tv_download_count)
			public TextView tv_download_count;//应用程序的下载量
			@ViewInject(R.id.download_btn)
			public ProgressButton download_btn;//应用程序的下载按钮
			
			private DownloadInfo downloadInfo;

			/**
			 * Only stores the info; the view fields stay null until ViewUtils.inject runs on the
			 * holder.
			 */
			public CategoryHolder(DownloadInfo downloadInfo) {
				this.downloadInfo = downloadInfo;
				
			}

			@Override
			protected View initView() {
				View view = UIUtils.inflate(R.layout.common_list_item);
				return view;
			}
			/**
			 * 更新downloadInfo
			 * @param downloadInfo
			 */
			public void update(DownloadInfo downloadInfo) {
				// Used for recycled rows so the same views show the new item at once.
				this.downloadInfo = downloadInfo;
				refreshView();
			}

			/**
			 * 刷新视图
			 */
			@Override
			public void refreshView() {
				//首先算出一个应用程序的标签View，即LinearLayout的view，因为标题会改变
				List<String> tags_name = downloadInfo.getTags_name();
				// The tag views are rebuilt on each refresh so a recycled row does not keep the
				// previous app's labels.
				com.valnedor.ui.utils.ViewUtils.creatTagView(tags_name, ll_label);
				//获取图片
				bitmapUtils.display(iv_playgame_icon,
						downloadInfo.getLogo());
				tv_playgame_title.setText(downloadInfo.getAppName());
				tv_playgame_type.setText(downloadInfo.getClassName());
				tv_playgame_size.setText(downloadInfo.getSize() );
				tv_download_count.setText("下载量:"
						+ downloadInfo.getDownNum());
				//判断是否安装了这个程序
				if (installDao.isExistById(downloadInfo.getId())) {
					download_btn.setText("打开");
					download_btn.setBackgroundResource(R.color.blue);
				} else {
					HttpHandler.State state = downloadInfo.getState();
					// A null state means the app was never queued.
					if (state == null) {
						download_btn.setText("下载");
						download_btn.setBackgroundResource(R.color.orange);
						download_btn.updateProgress(0);
					} else {
						switch (state) {
						case WAITING:
							// A waiting item with no bytes looks like a fresh download; otherwise
							// the integer percent is shown, for example 3000 of 12000 gives 300000
							// / 12000 = 25%.
							if (downloadInfo.getCurrentSize() == 0) {
								download_btn.setText("下载");
								download_btn.updateProgress(0);
								download_btn
										.setBackgroundResource(R.color.orange);
							} else {
								download_btn
										.setText(downloadInfo.getCurrentSize()
												*100
												/ downloadInfo
														.getAppSize() + "%");
								download_btn
										.updateProgress((int) (downloadInfo
												.getCurrentSize()*100 / downloadInfo
												.getAppSize()));
								download_btn
										.setBackgroundResource(R.color.gray);
							}
							break;
						// STARTED sets only the text and color, leaving the progress bar as it
						// was.
						case STARTED:
							if (downloadInfo.getCurrentSize() == 0) {
								download_btn.setText("0%");
							} else {
								download_btn
										.setText(downloadInfo.getCurrentSize()
												*100
												/ downloadInfo
														.getAppSize() + "%");
							}
							download_btn.setBackgroundResource(R.color.gray);
							break;
						case LOADING:
							download_btn.updateProgress((int) (downloadInfo
									.getCurrentSize()*100 / downloadInfo
									.getAppSize()));
							download_btn.setText(downloadInfo.getCurrentSize()
									*100/ downloadInfo.getAppSize()
									+ "%");
							download_btn.setBackgroundResource(R.color.gray);
							break;
						// FAILURE and CANCELLED change only the text and color, leaving the last
						// progress in place.
						case FAILURE:
							download_btn.setBackgroundResource(R.color.gray);
							download_btn.setText("重试");
							break;
						case CANCELLED:
							download_btn.setText("继续");
							download_btn.setBackgroundResource(R.color.gray);
							break;
						// On each refresh, the package name is read from the downloaded file and
						// saved through the manager, so the row's click and install data carry it.
						case SUCCESS:
							// 先获取下载的文件的路径
							String path = downloadInfo.getPath();
							// 再获取安装包的包名
							String packageName = CommonUtils.getPackageName(
									UIUtils.getContext(), path);
							// 把包名存放到downloadInfo的packageName属性中
							downloadInfo.setPackageName(packageName);
							try {
								manager.saveOrUpdateDownloadInfo(downloadInfo);
							} catch (DbException e) {
								e.printStackTrace();
							}
							download_btn
									.setBackgroundResource(R.color.green_yellow);
							download_btn.setText("安装");
							break;
						default:
							break;
						}
					}

				}
			}
			@OnClick(R.id.download_btn)
			public void download(View v) throws DbException {
				// An installed app is opened by the package name stored in its install record, not
				// by this row's info.
				if (installDao.isExistById(downloadInfo.getId())) {
					download_btn.setText("打开");
				 	DownloadInfo downloadInfoById = installDao.getDownloadInfoById(downloadInfo.getId());
				 	//先获取数据库存在的downloadInfo的包名
				 	String packageName = downloadInfoById.getPackageName();
					CommonUtils.openApp(UIUtils.getContext(), packageName);//打开这个程序
				} else {
					HttpHandler.State state = downloadInfo.getState();
					if (state == null) {//尚未下载
						// Queues the download and redraws the row. A pool thread then sends a GET
						// with the app id and closes the result without reading it.
						manager.addNewDownload(downloadInfo, true, false, null);
						mAdapter.notifyDataSetChanged();
						ThreadManager.getLongPool().execute(new Runnable() {

							
							@Override
							public void run() {
								HttpHelper.HttpResult result = HttpHelper.get("http://appstore.example//admin/index.php/App/Api/down_num/id/"
										+ downloadInfo.getId());
								if (result != null) {
									result.close();
								}
							}
						});
					} else {
						// Waiting, started and loading downloads are stopped; cancelled ones
						// resume where they left off; a finished one is handed to the installer.
						switch (state) {
						case WAITING:
						case STARTED:
						case LOADING:
							try {
								manager.stopDownload(downloadInfo);
							} catch (DbException e) {
								LogUtils.e(e.getMessage(), e);
							}
							mAdapter.notifyDataSetChanged();
							break;
						case FAILURE:
							// On FAILURE the size is reset to 0 and the partial file deleted, so
							// the resumed download starts from the beginning.
							downloadInfo.setCurrentSize(0);
							File file = new File(downloadInfo.getPath());
							file.delete();
							manager.resumeDownload(downloadInfo,
									new DownloadRequestCallBack());
							mAdapter.notifyDataSetChanged();
							break;
						case CANCELLED:
							try {
								manager.resumeDownload(downloadInfo,
										new DownloadRequestCallBack());
							} catch (DbException e) {
								LogUtils.e(e.getMessage(), e);
							}
							mAdapter.notifyDataSetChanged();
							break;
						case SUCCESS:
							// 先获取下载的文件的路径
							String path = downloadInfo.getPath();
							File file2 = new File(path);
							CommonUtils.installApk(
									getApplicationContext(), file2);
							// Redraws the rows so the button can change after the install intent
							// is sent.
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
}
