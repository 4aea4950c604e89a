/*
 * Shows one app's detail page. A background task fetches the app's JSON using the id passed in the
 * intent, then posts the raw text to a main-thread Handler. That Handler parses the text, fills
 * the header views and screenshot strip, and installs a one-row adapter for the download item. A
 * single DownloadInfo is shared by the download button handler, that adapter and its holder; it is
 * either the record the DownloadManager already holds or a fresh clone of the fetched app. The
 * button opens, installs, starts or resumes the app depending on install records and download
 * state, and the holder swaps the button and the progress row as that state changes.
 */
package com.valnedor.ui.appdetail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import com.valnedor.MainActivity;
import com.valnedor.R;
import com.valnedor.business.DownloadManager;
import com.valnedor.business.DownloadRequestCallBack;
import com.valnedor.business.DownloadService;
import com.valnedor.business.InstallInfoDao;
import com.valnedor.business.ThreadManager;
import com.valnedor.business.http.HttpHelper;
import com.valnedor.model.AppInfo;
import com.valnedor.model.DownloadInfo;
import com.valnedor.ui.BaseHolder;
import com.valnedor.ui.utils.CommonUtils;
import com.valnedor.ui.utils.Constans;
import com.valnedor.ui.utils.UIUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Also serves as the click listener for the download button. The listener is attached only in
 * initData, so taps before the details arrive do nothing.
 */
public class AppDetailActivity extends Activity implements
		android.view.View.OnClickListener {

	private BitmapUtils bitmapUtils;
	private HttpUtils httpUtils;
	/**
	 * app 下载信息对象
	 */
	private DownloadInfo downloadInfo;
	/**
	 * 展示应用截图
	 */
	private List<String> photos;

	private DownloadManager downloadManager;
	/**
	 * Set in the same message that attaches the download button listener, so the click paths can
	 * use it; onResume and onDestroy check it for null.
	 */
	private MyAdapter mAdapter;
	// 接收id
	private long id;

	@ViewInject(R.id.lv_detail)
	private ListView mListView;

	@ViewInject(R.id.fl_detail)
	private FrameLayout fl_detail;

	@ViewInject(R.id.app_detail_tv_title)
	private TextView app_detail_tv_title;// 题目
	@ViewInject(R.id.app_detail_tv_class_name)
	private TextView app_detail_tv_class_name;// 类型

	@ViewInject(R.id.ll_label_detail)
	private LinearLayout ll_label_detail; // 中文，防加固,正式版

	@ViewInject(R.id.app_detail_iv_logo)
	private ImageView app_detail_iv_logo;// logo
	
	@ViewInject(R.id.app_detail_tv_size)
	private TextView app_detail_tv_size;// 应用大小
	@ViewInject(R.id.app_detail_tv_version)
	private TextView app_detail_tv_version;// 版本
	@ViewInject(R.id.app_detail_tv_down_num)
	private TextView app_detail_tv_down_num; // 下载人数
	@ViewInject(R.id.app_detail_tv_modify_time)
	private TextView app_detail_tv_modify_time; // 更新时间

	@ViewInject(R.id.app_detail_tv_crack_intro)
	private TextView app_detail_tv_crack_intro;// 破解说明 
	@ViewInject(R.id.app_detail_tv_introduct)
	private TextView app_detail_tv_introduct;// 应用介绍
	@ViewInject(R.id.btn_app_download)
	private TextView btn_app_download;
	@ViewInject(R.id.pgb)
	ProgressBar bar;
	@ViewInject(R.id.app_detail_tv_head)
	private TextView app_detail_tv_head;// 应用介绍
	

	/**
	 * 中间顶部截图
	 */
	@ViewInject(R.id.ll_image)
	private LinearLayout ll_image;

	/**
	 * Install records. A hit here turns the download button into a way to open the installed app.
	 */
	private InstallInfoDao dao;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//申请无标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 加载视图
		setContentView(R.layout.app_detail);
		// 绑定控件
		ViewUtils.inject(this);
		dao = new InstallInfoDao();
		
		httpUtils = new HttpUtils();
		// 初始化BitmapUtils
		bitmapUtils = new BitmapUtils(UIUtils.getContext(), Constans.PHOTO_CACHE);
		bitmapUtils.configDefaultBitmapMaxSize(1000, 1000);
		bitmapUtils.configDefaultLoadingImage(R.drawable.jiazai_black01);
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.jiazai_black02);
		bitmapUtils.configDefaultConnectTimeout(5000);
		
		
		downloadManager = DownloadService.getDownloadManager(UIUtils
				.getContext());
		Intent intent = getIntent();
		// A missing extra gives 0, which is still appended to the request URL.
		id = intent.getLongExtra("detailid", 0);
		// 详情数据接口
		final String url = "http://appstore.example//admin/index.php/App/Api/game_info/id/" + id;

		// 开启线程池去请求
		ThreadManager.getLongPool().execute(new Runnable() {
			// Runs on a pool thread and hands its result to the UI only through handler, because
			// views must be touched on the main thread. A null result is sent as FAILURE, which
			// the handler ignores, so the page stays unfilled.
			@Override
			public void run() {
				HttpHelper.HttpResult httpResult = HttpHelper.get(url);
				Message message = Message.obtain();
				if (httpResult != null) {
					String json = httpResult.getString();
					message.what = SUCCESS;
					message.obj = json;
				} else {
					message.what = FAILURE;
				}
				handler.sendMessage(message);
			}
		});

		ImageButton ib_back = (ImageButton) findViewById(R.id.ib_back);
		ib_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Message codes for the two outcomes of the detail request; only the fact that they differ
	 * matters.
	 */
	private final int SUCCESS = 0x444;
	private final int FAILURE = 0x888;
	/**
	 * Built while the activity is constructed on the main thread, so it is bound to the main
	 * looper and handleMessage may update views.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case SUCCESS:
				String json = (String) msg.obj;
				// 解析json数据
				processDetailApp(json);

				// 得出数据设置到mListView中

				mAdapter = new MyAdapter();
				// Created after processDetailApp so that getCount already sees the DownloadInfo it
				// set and shows one row.
				mListView.setAdapter(mAdapter);

				break;
			case FAILURE:
				break;
			}
		};
	};

	/**
	 * 解析json
	 */
	protected void processDetailApp(String result) {
		// 解析
		Gson gson = new Gson();
		// If parsing yields null, nothing on the page is filled and downloadInfo stays unset.
		AppInfo detailApp = gson.fromJson(result, AppInfo.class);
		if (detailApp != null) {
			// 判断之前是否保存过Info对象
			boolean exist = downloadManager.isExist(detailApp.getId());
			// Reusing the manager's stored record keeps an ongoing or finished download tied to
			// this page, instead of starting over from a new clone.
			if (exist) {
				// 说明存在
				downloadInfo = downloadManager.getDownloadInfoById(detailApp
						.getId());
			} else {
				// 初始化downloadInfo
				downloadInfo = DownloadInfo.clone(detailApp);
			}
			// A record that already has downloaded bytes shows the progress row in place of the
			// button right away.
			if (downloadInfo.getCurrentSize() > 0) {
				btn_app_download.setVisibility(View.INVISIBLE);
				mListView.setVisibility(View.VISIBLE);
			}
			// 初始化界面
			initData(detailApp);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws the download row when the page comes back, so install or download changes made
		// meanwhile are reapplied by the holder.
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onDestroy() {
		try {
			// mAdapter is non-null only once details have loaded, so a page that never loaded does
			// not write the download list.
			if (mAdapter != null) {
				if (downloadManager != null) {
					downloadManager.backupDownloadInfoList();
				}
			}
		} catch (DbException e) {
			LogUtils.e(e.getMessage(), e);
		}
		super.onDestroy();
	}

	/**
	 * 初始化界面
	 */
	private void initData(AppInfo detailApp) {

		// 获取截图地址数组
		photos = detailApp.getPhoto();

		// Clears earlier screenshots so that a repeated call does not append duplicates.
		ll_image.removeAllViews();

		String photoUrl = null;

		for (int i = 0; i < photos.size(); i++) {
			ImageView iv = (ImageView) View.inflate(UIUtils.getContext(),
					R.layout.hot_tab_detail_hottop_item, null);

			String url = photos.get(i);
			// This changes the shared default size. Whenever there is at least one screenshot,
			// every later load, including the logo below, is capped at 300x300. With no
			// screenshots, the logo keeps the 1000x1000 cap set in onCreate.
			bitmapUtils.configDefaultBitmapMaxSize(300, 300);
			bitmapUtils.display(iv,
					CommonUtils.getBitmapUrl(photoUrl, url));

			// 设置布局params
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);

			// 不是没一个元素都有左边距
			if (i != 0) {
				// Spacing goes only between images. With three screenshots, the second and third
				// get a 3-pixel left margin and the first gets none.
				params.leftMargin = 3;
			}

			iv.setLayoutParams(params);
			ll_image.addView(iv);
		}

		// lable
		List<String> tags_name = downloadInfo.getTags_name();
		// Tags are read from downloadInfo, which may be the stored record rather than the freshly
		// parsed app.
		com.valnedor.ui.utils.ViewUtils.creatTagView(tags_name, ll_label_detail);

		// logo
		String path = detailApp.getLogo();
		bitmapUtils.display(app_detail_iv_logo,
				CommonUtils.getBitmapUrl(photoUrl, path));

		app_detail_tv_title.setText(detailApp.getTitle());
		app_detail_tv_class_name.setText(detailApp.getClass_name());
		app_detail_tv_size.setText(detailApp.getSize());
		app_detail_tv_version.setText("版本:" + detailApp.getVersion());
		app_detail_tv_down_num.setText(detailApp.getDown_num() + "");
		// modify_time is multiplied by 1000 to turn seconds into milliseconds, so 90 becomes
		// 90000. The long literal keeps the product in long arithmetic.
		app_detail_tv_modify_time.setText("更新时间:"
				+ CommonUtils.getStringDate(detailApp.getModify_time() * 1000L));

		app_detail_tv_crack_intro.setText(detailApp.getCrack_intro());

		if (!TextUtils.isEmpty(detailApp.getIntroduct())) {

			// The text is parsed twice. The first pass turns escaped entities such as &lt;b&gt;
			// into literal tags in plain text, and the second pass renders those tags as styled
			// spans.
			Spanned fromHtml = Html.fromHtml(detailApp.getIntroduct());
			String str = fromHtml.toString();
			Spanned spanned = Html.fromHtml(str);

			app_detail_tv_introduct.setText(spanned);
		} else {
			app_detail_tv_introduct.setText(detailApp.getIntroduct());
		}

		btn_app_download.setText("下载" + "    " + detailApp.getSize());
		btn_app_download.setOnClickListener(this);

		// Hidden only after every field above has been filled.
		fl_detail.setVisibility(View.GONE);
	}

	/**
	 * 跳转到MainActivity
	 */
	@OnClick(R.id.app_info_back_main)
	public void jump(View v) {
		// 使用intent,跳转
		Intent intent = new Intent(this, MainActivity.class);
		// The extra marks the launch as coming from the detail page, for MainActivity to read.
		intent.putExtra("detailapp", "detailapp");
		startActivity(intent);
	}



	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Chooses the action in this order: open the app if install records know it; otherwise
		// start a new download when there is no state; install the finished package on SUCCESS;
		// resume in any other state.
		case R.id.btn_app_download:
			HttpHandler.State state;
			// 判断此应用是否已安装过
			if (dao.isExistById(downloadInfo.getId())) {
				btn_app_download.setText("打开");
				bar.setVisibility(View.INVISIBLE);

				// 直接打开
				DownloadInfo downloadInfoById = dao.getDownloadInfoById(downloadInfo.getId());
				
				String packageName = downloadInfoById.getPackageName();

				CommonUtils.openApp(UIUtils.getContext(), packageName);
			} else {
				try {
					state = downloadInfo.getState();

					// A null state means this record was never queued. The first download also
					// reports a hit to the server's download counter, closing the response without
					// reading it.
					if (state == null) {
						downloadManager.addNewDownload(downloadInfo, true, false, null);
						// 上报下载次数
						ThreadManager.getLongPool().execute(new Runnable() {
							public void run() {
								String url = "http://appstore.example//admin/index.php/App/Api/down_num/id/"
										+ downloadInfo.getId();
								HttpHelper.HttpResult result = HttpHelper.get(url);
								if (result != null) {
									result.close();
								}
							}
						});

					} else if (state == HttpHandler.State.SUCCESS) {
						// 获取安装包的路径
						String path = downloadInfo.getPath();
						// 安装包对象
						File file = new File(path);
						// 开启安装意图
						CommonUtils.installApk(this,file);
					} else {
						// 继续
						downloadManager.resumeDownload(downloadInfo,
								new DownloadRequestCallBack());
					}

					// After any download action the progress row replaces the button, and the
					// adapter redraw reapplies the state through the holder.
					btn_app_download.setVisibility(View.INVISIBLE);
					mListView.setVisibility(View.VISIBLE);

					mAdapter.notifyDataSetChanged();
				} catch (DbException e) {
					e.printStackTrace();
				}
			}

			break;
		}
	}

	/**
	 * 下载信息的Adapter
	 * */
	private class MyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// At most one row, since the page tracks a single download.
			return downloadInfo == null ? 0 : 1;
		}

		@Override
		public Object getItem(int position) {
			return downloadInfo;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AppDetailHolder holder = null;
			// New rows inflate the item layout and bind the holder's views to it. Reused rows take
			// the holder from the tag and refresh it with the current record.
			if (convertView == null) {
				convertView = UIUtils.inflate(R.layout.detail_download_item);
				holder = new AppDetailHolder(downloadInfo);
				ViewUtils.inject(holder, convertView);
				convertView.setTag(holder);
				holder.refreshView();
			} else {
				holder = (AppDetailHolder) convertView.getTag();
				holder.update(downloadInfo);
			}

			// 把holder保存到RequestCallBack中
			HttpHandler<File> handler = downloadInfo.getHandler();
			// When the record has an HTTP handler, its callback receives this holder so that
			// download progress can refresh the row. A ManagerCallBack without a base callback
			// first gets a DownloadRequestCallBack.
			if (handler != null) {
				RequestCallBack<File> callback = handler.getRequestCallBack();
				if (callback instanceof DownloadManager.ManagerCallBack) {
					DownloadManager.ManagerCallBack managerCallBack = (DownloadManager.ManagerCallBack) callback;
					if (managerCallBack.getBaseCallBack() == null) {
						managerCallBack
								.setBaseCallBack(new DownloadRequestCallBack());
					}
				}
				// Held weakly so the running download does not keep the row's holder and views
				// alive after the list lets go of them.
				callback.setUserTag(new WeakReference<AppDetailHolder>(holder));
			}
			return convertView;
		}
	}

	/**
	 * 下载信息Holder
	 */
	private class AppDetailHolder extends BaseHolder<DownloadInfo> {
		/**
		 * Shadows the activity's field; update replaces it before each refresh.
		 */
		private DownloadInfo downloadInfo;

		@ViewInject(R.id.detail_pause)
		ImageButton detail_pause;

		@ViewInject(R.id.detail_state)
		TextView detail_state;

		public AppDetailHolder(DownloadInfo downloadInfo) {
			this.downloadInfo = downloadInfo;
		}

		@Override
		protected View initView() {
			// 加载列表item项布局
			View view = UIUtils.inflate(R.layout.detail_download_item);
			ViewUtils.inject(view);
			return view;
		}

		public void update(DownloadInfo downloadInfo) {
			this.downloadInfo = downloadInfo;
			refreshView();
		}

		/**
		 * Syncs both the row and the activity's download button and progress bar, because both
		 * views reflect the same download's state.
		 */
		@Override
		public void refreshView() {

			// 判断此应用是否已安装过
			if (dao.isExistById(downloadInfo.getId())) {
				btn_app_download.setText("打开");
				bar.setVisibility(View.INVISIBLE);
				// 已下载过的应用再次打开详情时按钮被隐藏，这里重新显示
				mListView.setVisibility(View.INVISIBLE);
				btn_app_download.setVisibility(View.VISIBLE);
			} else {
				// 更新下载进度额
				if (downloadInfo.getCurrentSize() == 0) {
					bar.setVisibility(View.INVISIBLE);
				} else {
					bar.setVisibility(View.VISIBLE);
				}

				// Percentage from bytes: 2,500,000 of 10,000,000 gives 25. A zero or unknown app
				// size sets 0 instead of dividing.
				if (downloadInfo.getAppSize() > 0) {
					int mProgress = (int) (downloadInfo.getCurrentSize() * 100 / downloadInfo
							.getAppSize());
					Log.d("fenoss", "mProgress:" + mProgress);
					bar.setProgress(mProgress);
				} else {
					bar.setProgress(0);
				}
				// Waiting, started and loading all offer pause; failure offers retry; cancelled
				// offers resume.
				HttpHandler.State state = downloadInfo.getState();
				if (state != null) {
					// 更新状态按钮
					switch (state) {
					case WAITING:
						detail_state.setText(UIUtils.getString(R.string.pause));
						detail_pause.setBackgroundResource(R.drawable.ic_pause);
						break;
					case STARTED:
						detail_state.setText(UIUtils.getString(R.string.pause));
						detail_pause.setBackgroundResource(R.drawable.ic_pause);
						break;
					case LOADING:
						detail_state.setText(UIUtils.getString(R.string.pause));
						detail_pause.setBackgroundResource(R.drawable.ic_pause);
						break;
					case FAILURE:
						detail_state.setText(UIUtils.getString(R.string.retry));
						detail_pause
								.setBackgroundResource(R.drawable.ic_redownload);
						break;
					case CANCELLED:
						detail_state.setText(UIUtils
								.getString(R.string.resume));
						detail_pause.setBackgroundResource(R.drawable.ic_resume);
						break;
					// On completion, the package name is read from the downloaded file and saved
					// with the record, then the install button replaces the row. This runs again
					// on every refresh while the state stays SUCCESS.
					case SUCCESS:
						String path = downloadInfo.getPath();
						// 获取安装包的包名
						String packageName = CommonUtils.getPackageName(UIUtils.getContext() ,path );
						downloadInfo.setPackageName(packageName);
						try {
							downloadManager.saveOrUpdateDownloadInfo(downloadInfo);
						} catch (DbException e) {
							e.printStackTrace();
						}
						
						bar.setVisibility(View.GONE);
						mListView.setVisibility(View.INVISIBLE);
						
						btn_app_download.setVisibility(View.VISIBLE);
						btn_app_download.setText("安装");
						break;
					default:
						break;
					}
				}
			}
		}

		/**
		 * 暂停下载
		 */
		@OnClick(R.id.detail_pause)
		public void stop(View view) throws DbException {
			// Acts on the current state: active downloads are stopped, failed ones restart from
			// zero, cancelled ones resume, and other states do nothing.
			HttpHandler.State state = downloadInfo.getState();
			switch (state) {
			case WAITING:
			case STARTED:
			case LOADING:
				try {
					// 停止下载
					downloadManager.stopDownload(downloadInfo);
				} catch (DbException e) {
					LogUtils.e(e.getMessage(), e);
				}
				mAdapter.notifyDataSetChanged();
				break;
			case FAILURE:
			
				// Resetting the size and deleting the partial file makes the retry fetch the whole
				// package again rather than continue from the failed bytes.
				downloadInfo.setCurrentSize(0);
				File file = new File(downloadInfo.getPath());
				file.delete();
				// 继续
				downloadManager.resumeDownload(downloadInfo,
						new DownloadRequestCallBack());
				mAdapter.notifyDataSetChanged();
				
				break;
			case CANCELLED: // 恢复
				try {
					// 继续
					downloadManager.resumeDownload(downloadInfo,
							new DownloadRequestCallBack());
				} catch (DbException e) {
					LogUtils.e(e.getMessage(), e);
				}
				mAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}

		/**
		 * 点击取消按钮
		 * 
		 * @throws DbException
		 */
		@OnClick(R.id.detail_remove1)
		public void cancle(View view) throws DbException {
			// Removes the record from the manager and puts the download button back in place of
			// the row.
			btn_app_download.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.INVISIBLE);
			downloadManager.removeDownload(downloadInfo);
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 启动截图数据适配器
	 */
	private class MyPagerAdapter extends PagerAdapter {

		String photoUrl;

		// 获取条目总个数
		@Override
		public int getCount() {
			return photos == null ? 0 : photos.size();
		}

		// 判断视图和对象是否一一对应
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the ImageView itself as the page key, so a page matches its
			// key by identity.
			return arg0 == arg1;
		}

		// 销毁条目
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		// 初始化条目
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// 初始化条目
			ImageView iv = (ImageView) View.inflate(getApplicationContext(),
					R.layout.hot_tab_detail_hottop_item, null);
			// 获取url 设置图片
			String url = photos.get(position);
			// 设置给iv
			bitmapUtils.display(iv, CommonUtils.getBitmapUrl(photoUrl, url));
			// 添加到容器中
			container.addView(iv);
			// The view doubles as the key that destroyItem later removes from the container.
			return iv;
		}

	}
}
