/*
 * Shows a paged list of apps for one category, each row with a download button, backed by a local
 * cache. load fills the cache through OnlineProtocol, works out the page count and puts the first
 * page into pageDatas, which the adapter reads for every row. Pull-to-refresh refetches on a
 * pooled thread and pull-up appends the next cached page on a plain thread. Both hand their
 * results back through UIUtils.post, and the isRefresh and isLoadMore flags let only one of them
 * run at a time. Each row's holder turns a DownloadInfo's state into the button's label and color.
 * A click on the button starts, stops, resumes, installs or opens the app through the shared
 * DownloadManager.
 */
package com.valnedor.ui.online;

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
import com.valnedor.business.CategoryInfoDao;
import com.valnedor.business.DownloadManager;
import com.valnedor.business.DownloadRequestCallBack;
import com.valnedor.business.DownloadService;
import com.valnedor.business.InstallInfoDao;
import com.valnedor.business.ThreadManager;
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

public class OnlineFragment extends BaseFragment implements XListView.IXListViewListener,
        AdapterView.OnItemClickListener {
    private XListView mListView;
    private OnlineAdapter mAdapter;
    private CategoryInfoDao dao;
    private BitmapUtils bitmapUtils;
    /**
     * Category id passed to OnlineProtocol and to every CategoryInfoDao query; onCreate sets it to
     * 15.
     */
    private long type;
    /**
     * Number of max-sized pages that the cached rows fill, rounded up; load-more stops once page
     * reaches it.
     */
    private int pageMax;
    /**
     * Rows per page; used for every queryRow call and for the page-count arithmetic.
     */
    private int max = 10;
    /**
     * The 1-based page last appended to pageDatas; refresh resets it to 1.
     */
    private int page = 1;
    /**
     * Keeps refresh and load-more from overlapping; each flag is set on entry and cleared on the
     * UI thread once its results are posted.
     */
    private boolean isRefresh = false;
    private boolean isLoadMore = false;
    /**
     * Rows the adapter shows: the first page after load or refresh, grown by one page per
     * load-more.
     */
    private List<AppInfo> pageDatas;
    /**
     * Shared download manager whose DownloadInfo records outlive the rows that display them.
     */
    private DownloadManager manager;
    private HttpUtils httpUtils;
    /**
     * Installed-app records; a hit by id turns the button into an open action.
     */
    private InstallInfoDao installDao;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dao = new CategoryInfoDao();
        bitmapUtils = new BitmapUtils(UIUtils.getContext(), Constans.PHOTO_CACHE);
        bitmapUtils.configDefaultLoadingImage(R.drawable.jiazai_black01);
        bitmapUtils.configDefaultLoadFailedImage(R.drawable.jiazai_black02);
        bitmapUtils.configDefaultConnectTimeout(5000);
        manager = DownloadService.getDownloadManager(UIUtils.getContext());
        httpUtils = new HttpUtils();
        type = 15;

        // The null check means the dao is created once per fragment instance, even if onCreate
        // runs again.
        if (installDao == null) {
            installDao = new InstallInfoDao();
        }
    }

    @Override
    public View getRootView() {
        mListView = new XListView(UIUtils.getContext());
        mAdapter = new OnlineAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setXListViewListener(this);
        // Both pull gestures are enabled, and they call back into onRefresh and onLoadMore on this
        // fragment.
        mListView.setPullLoadEnable(true);
        mListView.setPullRefreshEnable(true);
        mListView.setOnItemClickListener(this);
        return mListView;
    }

    @Override
    public void onResume() {
        // Redraws the rows so button states pick up downloads or installs that changed while the
        // fragment was hidden.
        super.onResume();
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Asks the manager to back up its download list; a DbException is logged and not rethrown.
        try {
            if (mAdapter != null && manager != null) {
                manager.backupDownloadInfoList();
            }
        } catch (DbException e) {
            LogUtils.e(e.getMessage(), e);
        }

    }

    @Override
    protected LoadingView.LoadResult load() {
        OnlineProtocol protocol = new OnlineProtocol(dao);
        List<AppInfo> mDatas = protocol.load(type);
        // Page count is the cached row count divided by max, rounded up: 25 rows give 25/10+1 = 3
        // pages, and 20 rows give 2.
        if (dao.getPageCount(type) % max == 0) {
            pageMax = dao.getPageCount(type) / max;
        } else {
            pageMax = dao.getPageCount(type) / max + 1;
        }
        // Only the first page is shown here; the full list mDatas is passed to check to pick the
        // load result.
        pageDatas = dao.queryRow(type, page, max);
        return check(mDatas);
    }

    private class OnlineAdapter extends BaseAdapter {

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
            OnlineHolder holder = null;
            AppInfo appInfo = pageDatas.get(position);

            DownloadInfo downloadInfo;
            // Reuses the manager's record when it already knows this app, so the row shows that
            // record's state. Otherwise a fresh DownloadInfo is cloned from the AppInfo.
            boolean exist = manager.isExist(appInfo.getId());
            if (exist) {
                downloadInfo = manager.getDownloadInfoById(appInfo.getId());
            } else {
                downloadInfo = DownloadInfo.clone(appInfo);
            }

            // A new row gets its views injected into the inflated item, with the holder stored as
            // the tag. A recycled row rebinds its existing holder to this position's record.
            if (convertView == null) {
                convertView = UIUtils.inflate(R.layout.common_list_item);
                holder = new OnlineHolder(downloadInfo);
                ViewUtils.inject(holder, convertView);
                convertView.setTag(holder);
                holder.refreshView();
            } else {
                holder = (OnlineHolder) convertView.getTag();
                holder.update(downloadInfo);
            }

            // When the record has a handler, its callback's user tag is pointed at the holder now
            // showing the record, through a WeakReference that does not keep the holder from being
            // collected. A ManagerCallBack without a base callback is given a
            // DownloadRequestCallBack first.
            HttpHandler<File> handler = downloadInfo.getHandler();
            if (handler != null) {
                RequestCallBack<File> callBack = handler.getRequestCallBack();

                if (callBack instanceof DownloadManager.ManagerCallBack) {
                    DownloadManager.ManagerCallBack managerCallBack = (DownloadManager.ManagerCallBack) callBack;
                    if (managerCallBack.getBaseCallBack() == null) {
                        managerCallBack.setBaseCallBack(new DownloadRequestCallBack());
                    }
                }
                callBack.setUserTag(new WeakReference<OnlineHolder>(holder));
            }

            return convertView;
        }

    }

    private class OnlineHolder extends BaseHolder<DownloadInfo> {
        @ViewInject(R.id.ll_label)
        public LinearLayout ll_label;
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

        /**
         * Record currently bound to this row; update replaces it when the row is recycled for
         * another app.
         */
        private DownloadInfo downloadInfo;

        public OnlineHolder(DownloadInfo downloadInfo) {
            super();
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

        /**
         * An installed app takes priority over any download state. Otherwise the label and color
         * follow the HttpHandler state, with progress shown as a percent of getAppSize.
         */
        @Override
        public void refreshView() {
            download_btn.setType(0);
            List<String> tags_name = downloadInfo.getTags_name();

            com.valnedor.ui.utils.ViewUtils.creatTagView(tags_name, ll_label);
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
                        // A waiting download with no bytes yet looks like a fresh one. With bytes
                        // it shows the percent, e.g. 512 of 2048 gives 512*100/2048 = 25%.
                        if (downloadInfo.getCurrentSize() == 0) {
                            download_btn.setText("下载");
                            download_btn.updateProgress(0);

                            download_btn.setBackgroundResource(R.color.orange);
                        } else {
                            download_btn
                                    .setText((downloadInfo.getCurrentSize() * 100) / downloadInfo.getAppSize() + "%");
                            download_btn.updateProgress((int) (downloadInfo.getCurrentSize() * 100 / downloadInfo
                                    .getAppSize()));

                            download_btn.setBackgroundResource(R.color.gray);
                        }
                        break;
                    case STARTED:
                        // Only the text changes here; the progress bar keeps whatever value it
                        // last had.
                        if (downloadInfo.getCurrentSize() == 0) {
                            download_btn.setText("0%");
                        } else {
                            download_btn.setText((downloadInfo.getCurrentSize() * 100) / downloadInfo.getAppSize()
                                    + "%");
                        }
                        download_btn.setBackgroundResource(R.color.gray);
                        break;
                    case LOADING:
                        download_btn
                                .updateProgress((int) (downloadInfo.getCurrentSize() * 100 / downloadInfo.getAppSize()));
                        download_btn.setText((downloadInfo.getCurrentSize() * 100) / downloadInfo.getAppSize() + "%");
                        download_btn.setBackgroundResource(R.color.gray);
                        break;
                    // These two labels match the click actions in download: FAILURE restarts from
                    // scratch and CANCELLED resumes.
                    case FAILURE:
                        download_btn.setBackgroundResource(R.color.gray);
                        download_btn.setText("重试");
                        break;
                    case CANCELLED:
                        download_btn.setText("继续");
                        download_btn.setBackgroundResource(R.color.gray);
                        break;

                    case SUCCESS:
                        // Every render of a finished row reads the package name from the
                        // downloaded file and saves it on the record through the manager. A
                        // DbException is printed and the button still offers install.
                        String path = downloadInfo.getPath();
                        String packageName = CommonUtils.getPackageName(UIUtils.getContext(), path);
                        downloadInfo.setPackageName(packageName);
                        try {
                            manager.saveOrUpdateDownloadInfo(downloadInfo);
                        } catch (DbException e) {
                            e.printStackTrace();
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

        /**
         * The action mirrors the label chosen by refreshView: open, start, stop, retry, resume or
         * install. Every branch except open ends with notifyDataSetChanged so the button redraws.
         */
        @OnClick(R.id.download_btn)
        public void download(View v) throws DbException {
            if (installDao.isExistById(downloadInfo.getId())) {
                // The package name comes from the downloaded file at the record's path, not from
                // the install record.
                String packageName = CommonUtils.getPackageName(UIUtils.getContext(), downloadInfo.getPath());
                CommonUtils.openApp(UIUtils.getContext(), packageName);

            } else {
                HttpHandler.State state = downloadInfo.getState();
                if (state == null) {
                    // No state means the manager has not started this record yet, so a new
                    // download is added.
                    manager.addNewDownload(downloadInfo, true, false, null);
                    mAdapter.notifyDataSetChanged();
                } else {
                    switch (state) {
                    // Any waiting, started or loading download is stopped; a DbException is only
                    // logged.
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
                        // restart from scratch: drop the partial file
                        downloadInfo.setCurrentSize(0);
                        // Deleting the file matches the size reset to 0, so no partial file is
                        // left at the path when the download resumes.
                        File file = new File(downloadInfo.getPath());
                        file.delete();

                        manager.resumeDownload(downloadInfo, new DownloadRequestCallBack());
                        mAdapter.notifyDataSetChanged();
                        break;
                    case CANCELLED:
                        try {
                            manager.resumeDownload(downloadInfo, new DownloadRequestCallBack());
                        } catch (DbException e) {
                            LogUtils.e(e.getMessage(), e);
                        }
                        mAdapter.notifyDataSetChanged();
                        break;

                    case SUCCESS:
                        String path = downloadInfo.getPath();
                        File file1 = new File(path);
                        // Hands the finished file to CommonUtils.installApk with the hosting
                        // activity.
                        CommonUtils.installApk(getActivity(), file1);
                        mAdapter.notifyDataSetChanged();
                        break;
                    default:
                        break;
                    }

                }
            }
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List positions run one ahead of adapter indices, so position - 1 picks the row. The app
        // id goes to AppDetailActivity as the detailid extra.
        AppInfo info = (AppInfo) mAdapter.getItem(position - 1);
        long appId = info.getId();
        Intent intent = new Intent(UIUtils.getContext(), AppDetailActivity.class);
        intent.putExtra("detailid", appId);
        startActivity(intent);

    }

    @Override
    public void onRefresh() {
        // Ignored while a refresh or load-more is running. dao.clean(type) runs first on the
        // calling thread. OnlineProtocol.load only fetches from the network when the dao returns
        // no rows.
        if (!isRefresh && !isLoadMore) {
            isRefresh = true;
            dao.clean(type);
            ThreadManager.getLongPool().execute(new Runnable() {

                @Override
                public void run() {
                    OnlineProtocol protocol = new OnlineProtocol(dao);
                    protocol.load(type);
                    page = 1;
                    final List<AppInfo> queryRow = dao.queryRow(type, page, max);
                    // Same round-up as load, written as one division: (25 + 10 - 1) / 10 = 3.
                    pageMax = (dao.getPageCount(type) + max - 1) / max;
                    // pageDatas and the adapter are only touched on the UI thread. The flag is
                    // cleared last, so no new refresh or load-more starts before the list is
                    // replaced.
                    UIUtils.post(new Runnable() {

                        @Override
                        public void run() {
                            pageDatas = queryRow;
                            mAdapter.notifyDataSetChanged();
                            onLoad();
                            isRefresh = false;
                        }
                    });
                }
            });
        }

    }

    @Override
    public void onLoadMore() {
        if (!isLoadMore && !isRefresh) {
            isLoadMore = true;
            // The one-second pause runs off the UI thread. The next page is then read from the dao
            // alone, with no network call.
            new Thread() {
                public void run() {
                    SystemClock.sleep(1000);
                    // With page 3 of pageMax 3, nothing is appended and a no-more-data toast is
                    // shown instead. Either way the pull indicators stop and the flag is cleared
                    // on the UI thread.
                    if (page < pageMax) {
                        page++;
                        final List<AppInfo> queryRow = dao.queryRow(type, page, max);
                        UIUtils.post(new Runnable() {

                            @Override
                            public void run() {
                                pageDatas.addAll(queryRow);
                                mAdapter.notifyDataSetChanged();
                                onLoad();
                                isLoadMore = false;
                            }
                        });
                    } else {
                        UIUtils.post(new Runnable() {

                            @Override
                            public void run() {
                                Toast.makeText(UIUtils.getContext(), "没有更多的数据", Toast.LENGTH_SHORT).show();
                                onLoad();
                                isLoadMore = false;
                            }
                        });

                    }
                };
            }.start();
        }
    }

    /**
     * Ends both pull indicators, whichever was active, and sets the label shown as the last
     * refresh time.
     */
    private void onLoad() {
        mListView.stopRefresh();
        mListView.stopLoadMore();
        mListView.setRefreshTime("刚刚");

    }
}
