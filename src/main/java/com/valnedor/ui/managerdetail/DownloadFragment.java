/*
 * Lists the downloads held by the shared DownloadManager from DownloadService, one row per
 * DownloadInfo. Each onResume drops from that manager every download whose id also appears in
 * InstallInfoDao's records, then redraws. A row's action button stops, retries, resumes or
 * installs depending on the download state, and getView hands the row holder to the active request
 * callback through a WeakReference. On destroy the manager's list is backed up if the view was
 * ever built.
 */
package com.valnedor.ui.managerdetail;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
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
import com.valnedor.model.DownloadInfo;
import com.valnedor.ui.BaseFragment;
import com.valnedor.ui.BaseHolder;
import com.valnedor.ui.utils.CommonUtils;
import com.valnedor.ui.utils.Constans;
import com.valnedor.ui.utils.UIUtils;
import com.valnedor.widget.LoadingView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

public class DownloadFragment extends BaseFragment {
	@ViewInject(R.id.manager_lv)
	private ListView listView;
	private ManagerAdapter mAdapter;
	/**
	 * Set in onCreate and fetched again in onResume if still null; getCount reports an empty list
	 * while it is null.
	 */
	private DownloadManager downloadManager;
	private BitmapUtils bitmapUtils;
	private InstallInfoDao dao;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		downloadManager = DownloadService.getDownloadManager(UIUtils
				.getContext());
		bitmapUtils = new BitmapUtils(UIUtils.getContext(), Constans.PHOTO_CACHE);
		dao = new InstallInfoDao();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mAdapter != null) {
			if (downloadManager == null) {
				downloadManager = DownloadService.getDownloadManager(UIUtils
						.getContext());
			}
			// 处理重复数据
			List<DownloadInfo> downloadInfos = dao.queryAllDownloadInfo();
			// Any download whose id the install DAO already holds is removed from the manager, so
			// an app shown as installed no longer appears here; a DbException on one removal is
			// printed and the loop goes on.
			for (DownloadInfo info : downloadInfos) {
				long id = info.getId();
				DownloadInfo downloadInfo = downloadManager
						.getDownloadInfoById(id);
				if(downloadInfo!=null){
					try {
						downloadManager.removeDownload(downloadInfo);
					} catch (DbException e) {
						e.printStackTrace();
					}
				}
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Backed up only if the view was built and a manager exists.
			if (mAdapter != null && downloadManager != null) {
				downloadManager.backupDownloadInfoList();
			}
		} catch (DbException e) {
			LogUtils.e(e.getMessage(), e);
		}
	}

	@Override
	public View getRootView() {
		View view = UIUtils.inflate(R.layout.manafer_list_view);
		ViewUtils.inject(this, view);
		listView = (ListView) view.findViewById(R.id.manager_lv);
		mAdapter = new ManagerAdapter();
		listView.setAdapter(mAdapter);
		// mAdapter is set just above, so this call runs the cleanup and redraw that onResume skips
		// while mAdapter is null.
		onResume();
		return view;
	}

	@Override
	protected LoadingView.LoadResult load() {
		return check("guoplay");
	}

	private class ManagerAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return downloadManager == null ? 0 : downloadManager
					.getDownloadInfoListCount();
		}

		@Override
		public Object getItem(int position) {
			return downloadManager.getDownloadInfo(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are positions, so they change when items are removed.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DownloadInfo info = downloadManager.getDownloadInfo(position);
			DownloadHolder holder;
			// A new row gets a holder bound to this info, injected and stored as the tag; a
			// recycled row reuses its holder and rebinds it via update, which redraws.
			if (convertView == null) {
				convertView = UIUtils.inflate(R.layout.download_list_item);
				holder = new DownloadHolder(info);
				ViewUtils.inject(holder, convertView);
				convertView.setTag(holder);
				holder.refreshView();
			} else {
				holder = (DownloadHolder) convertView.getTag();
				holder.update(info);
			}
			HttpHandler<File> handler = info.getHandler();
			// Only rows whose info has an HTTP handler are wired to a callback.
			if (handler != null) {
				RequestCallBack<File> currentRequestCallBack = handler
						.getRequestCallBack();
				if (currentRequestCallBack instanceof DownloadManager.ManagerCallBack) {
					DownloadManager.ManagerCallBack managerCallBack = (DownloadManager.ManagerCallBack) currentRequestCallBack;
					// A ManagerCallBack without a base callback gets a fresh
					// DownloadRequestCallBack, so progress events have a handler.
					if (managerCallBack.getBaseCallBack() == null) {
						managerCallBack.setBaseCallBack(new DownloadRequestCallBack());
					}
				}
				// Held weakly, so the callback does not keep the row's holder and views reachable.
				currentRequestCallBack.setUserTag(new WeakReference<DownloadHolder>(
						holder));
			}
			return convertView;
		}
	}

	private class DownloadHolder extends BaseHolder<DownloadInfo> {
		@ViewInject(R.id.down_button_state)
		TextView btState;
		@ViewInject(R.id.manager_cancle)
		ImageButton cancle;
		@ViewInject(R.id.pause)
		ImageButton ibPause;
		@ViewInject(R.id.playgame_icon)
		ImageView ivIcon;
		@ViewInject(R.id.down_pb)
		ProgressBar pb;
		@ViewInject(R.id.download_count)
		TextView tvCount;
		@ViewInject(R.id.playgame_size)
		TextView tvSize;
		@ViewInject(R.id.playgame_title)
		TextView tvTitle;
		@ViewInject(R.id.playgame_type)
		TextView tvType;
		/**
		 * Replaced by update when the row view is recycled for another item.
		 */
		private DownloadInfo downloadInfo;

		public DownloadHolder(DownloadInfo info) {
			this.downloadInfo = info;
		}

		@Override
		protected View initView() {
			View view = UIUtils.inflate(R.layout.download_list_item);
			return view;
		}

		@OnClick(R.id.manager_cancle)
		public void cancle(View view) throws DbException {
			// Removes the record, deletes the file at its path, then redraws the list.
			downloadManager.removeDownload(downloadInfo);
			File file = new File(downloadInfo.getPath());
			file.delete();
			mAdapter.notifyDataSetChanged();
		}

		@OnClick(R.id.pause)
		public void stop(View view) throws DbException {
			HttpHandler.State state = downloadInfo.getState();
			// Branches follow the states refreshView labels: active states stop, FAILURE restarts,
			// CANCELLED resumes, SUCCESS installs.
			switch (state) {
			case WAITING:
			case STARTED:
			case LOADING:
				try {
					downloadManager.stopDownload(downloadInfo);
				} catch (DbException e) {
					LogUtils.e(e.getMessage(), e);
				}
				mAdapter.notifyDataSetChanged();
				break;
			case FAILURE:
				// Setting the size to 0 and deleting the partial file makes the retry start from
				// the first byte instead of continuing a failed file.
				downloadInfo.setCurrentSize(0);
				File file = new File(downloadInfo.getPath());
				file.delete();
				downloadManager.resumeDownload(downloadInfo,
						new DownloadRequestCallBack());
				mAdapter.notifyDataSetChanged();
				break;
			case CANCELLED:
				try {
					// Unlike FAILURE, the current size and file are kept, so the download
					// continues where it stopped.
					downloadManager.resumeDownload(downloadInfo,
							new DownloadRequestCallBack());
				} catch (DbException e) {
					LogUtils.e(e.getMessage(), e);
				}
				mAdapter.notifyDataSetChanged();
				break;
			case SUCCESS:
				String path = downloadInfo.getPath();
				File file2 = new File(path);
				CommonUtils.installApk(getActivity(), file2);
				mAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}

		public void update(DownloadInfo info) {
			this.downloadInfo = info;
			refreshView();
		}

		@Override
		public void refreshView() {
			bitmapUtils.display(ivIcon, downloadInfo.getLogo());
			tvTitle.setText(downloadInfo.getAppName());
			tvType.setText(downloadInfo.getClassName());
			tvSize.setText(downloadInfo.getSize());
			tvCount.setText("下载次数:" + downloadInfo.getDownNum());
			// Percent is currentSize * 100 / appSize, e.g. 3,000,000 of 12,000,000 gives 25; an
			// appSize of 0 or less shows 0 instead of dividing.
			if (downloadInfo.getAppSize() > 0) {
				pb.setProgress((int) (downloadInfo.getCurrentSize() * 100 / downloadInfo
						.getAppSize()));
			} else {
				pb.setProgress(0);
			}
			// Defaults are reset before the switch, because a recycled row may come from a SUCCESS
			// item whose progress bar was hidden.
			ibPause.setVisibility(View.VISIBLE);
			pb.setVisibility(View.VISIBLE);
			btState.setText(UIUtils.getString(R.string.pause));
			HttpHandler.State state = downloadInfo.getState();
			switch (state) {
			case WAITING:
				btState.setText(UIUtils.getString(R.string.pause));
				ibPause.setBackgroundResource(R.drawable.ic_pause);
				break;
			case STARTED:
				btState.setText(UIUtils.getString(R.string.pause));
				ibPause.setBackgroundResource(R.drawable.ic_pause);
				break;
			case LOADING:
				btState.setText(UIUtils.getString(R.string.pause));
				ibPause.setBackgroundResource(R.drawable.ic_pause);
				break;
			case FAILURE:
				btState.setText(UIUtils.getString(R.string.retry));
				ibPause.setBackgroundResource(R.drawable.ic_redownload);
				break;
			case CANCELLED:
				btState.setText(UIUtils.getString(R.string.resume));
				ibPause.setBackgroundResource(R.drawable.ic_resume);
				break;
			case SUCCESS:
				String path = downloadInfo.getPath();
				// The package name is read from the downloaded APK and saved again on every redraw
				// of a finished row.
				String packageName = CommonUtils.getPackageName(
						UIUtils.getContext(), path);
				downloadInfo.setPackageName(packageName);
				try {
					downloadManager.saveOrUpdateDownloadInfo(downloadInfo); // 获取Apk包名更新数据库
				} catch (DbException e) {
					e.printStackTrace();
				}
				btState.setText(UIUtils.getString(R.string.install));
				ibPause.setBackgroundResource(R.drawable.ic_install02);
				pb.setVisibility(View.GONE);
				break;

			default:
				break;
			}
		}
	}

	@OnClick(R.id.btn_resume_all)
	public void resumeAllDownload(View view) throws DbException {
		// The bulk buttons act on the whole manager list, then redraw every row.
		downloadManager.resumeAllDownload();
		mAdapter.notifyDataSetChanged();
	}

	@OnClick(R.id.btn_pause_all)
	public void pauseAllDownload(View view) throws DbException {
		downloadManager.stopAllDownload();
		mAdapter.notifyDataSetChanged();
	}

	@OnClick(R.id.btn_clear_all)
	public void clearAllDownload(View view) throws DbException {
		downloadManager.removeAllDownload();
		mAdapter.notifyDataSetChanged();
	}
}
