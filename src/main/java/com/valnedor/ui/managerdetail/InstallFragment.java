/*
 * Lists the app records stored by InstallInfoDao and re-queries them on every onResume, including
 * the call ManagerFragment makes on tab selection. Each row opens or uninstalls the app by its
 * stored package name. A receiver for package removal deletes the matching record, but the list
 * itself changes only on the next onResume. The receiver is registered on the app context in
 * onCreate and unregistered in onDestroy; getUninstallReceiver returns one cached instance, so
 * both calls use the same object.
 */
package com.valnedor.ui.managerdetail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.valnedor.R;
import com.valnedor.business.InstallInfoDao;
import com.valnedor.model.DownloadInfo;
import com.valnedor.ui.BaseFragment;
import com.valnedor.ui.BaseHolder;
import com.valnedor.ui.utils.CommonUtils;
import com.valnedor.ui.utils.Constans;
import com.valnedor.ui.utils.UIUtils;
import com.valnedor.widget.LoadingView;

import java.util.List;

public class InstallFragment extends BaseFragment {

	private ListView mListView;
	private MyAdapter mAdapter;
	/**
	 * Null until the first onResume; getCount treats null as an empty list.
	 */
	private List<DownloadInfo> installInfos;
	private BitmapUtils bitmapUtils;
	private InstallInfoDao dao;
	private MyUninstallReceiver receiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bitmapUtils = new BitmapUtils(UIUtils.getContext(), Constans.PHOTO_CACHE);
		dao = new InstallInfoDao();
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
		// Package broadcasts carry a package: URI, and a filter with no data scheme would not
		// match them.
		filter.addDataScheme("package");
		UIUtils.getContext().registerReceiver(getUninstallReceiver(), filter);
	}

	@Override
	public void onResume() {
		super.onResume();
		installInfos = dao.queryAllDownloadInfo();
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public View getRootView() {
		View view = View.inflate(UIUtils.getContext(), R.layout.manager_install,null);
		mListView = (ListView) view.findViewById(R.id.install_list);
		// The adapter is kept if the view is built again, so the list data survives the rebuild.
		if (mAdapter == null) {
			mAdapter = new MyAdapter();
		}
		mListView.setAdapter(mAdapter);
		return view;
	}

	@Override
	protected LoadingView.LoadResult load() {
		return check("gg");
	}

	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Before the first query the list is empty rather than failing.
			return installInfos == null ? 0 : installInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return installInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DownloadInfo downloadInfo = installInfos.get(position);
			if (convertView == null) {
				convertView = UIUtils.inflate(R.layout.install_list_item);
				DownloadHolder holder = new DownloadHolder(downloadInfo);
				ViewUtils.inject(holder, convertView);
				convertView.setTag(holder);
				holder.refreshView();
			} else {
				DownloadHolder holder = (DownloadHolder) convertView.getTag();
				holder.update(downloadInfo);
			}
			return convertView;
		}
	}

	private class DownloadHolder extends BaseHolder<DownloadInfo> {

		@ViewInject(R.id.ib_open)
		ImageButton ibOpen;
		@ViewInject(R.id.iv_playgame_icon)
		private ImageView ivIcon;
		@ViewInject(R.id.tv_download_count)
		private TextView tvCount;
		@ViewInject(R.id.tv_playgame_size)
		private TextView tvSize;
		@ViewInject(R.id.tv_playgame_title)
		private TextView tvTitle;
		@ViewInject(R.id.tv_playgame_type)
		private TextView tvType;
		private DownloadInfo downloadInfo;

		public DownloadHolder(DownloadInfo info) {
			this.downloadInfo = info;
		}

		@Override
		protected View initView() {
			View view = UIUtils.inflate(R.layout.install_list_item);
			return view;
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
			// Appending "" turns the number into text, so setText treats it as text rather than a
			// resource id.
			tvCount.setText(downloadInfo.getDownNum() + "");
		}

		@OnClick(R.id.ib_open)
		public void open(View view) {
			String packageName = downloadInfo.getPackageName();
			// Works only if the record holds a package name, which DownloadFragment fills in when
			// a download finishes.
			CommonUtils.openApp(UIUtils.getContext(), packageName);
		}
		
		@OnClick(R.id.ib_unload)
		public void unload(View view){
			CommonUtils.uninstallApp(UIUtils.getContext(), downloadInfo.getPackageName());
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// getUninstallReceiver returns the instance registered in onCreate, which
		// unregisterReceiver requires.
		UIUtils.getContext().unregisterReceiver(getUninstallReceiver());
	}

	public class MyUninstallReceiver extends BroadcastReceiver {

		private InstallInfoDao dao;

		@Override
		public void onReceive(Context context, Intent intent) {
			dao = new InstallInfoDao();
			// An update removes the package while replacing it; its record is kept.
			if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)
					&& !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
				String app = intent.getDataString();
				// The data string looks like package:com.example.app; the text after the last
				// colon is the bare package name.
				app = app.substring(app.lastIndexOf(":") + 1);
				// The record is deleted only if one exists for that package; other packages'
				// removals are ignored.
				if (dao.isExistByPackageName(app)) {
					dao.deleteByPackageName(app);
				}
			}
		}

	}

	public MyUninstallReceiver getUninstallReceiver() {
		// Created once on first use, so onCreate and onDestroy see the same receiver.
		if (receiver == null) {
			receiver = new MyUninstallReceiver();
		}
		return receiver;
	}

}
