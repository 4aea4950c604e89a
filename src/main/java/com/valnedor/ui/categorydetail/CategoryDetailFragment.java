/*
 * Shows one category's apps as a pull-to-refresh, paged list whose rows also drive downloads. The
 * category id from the arguments feeds CategoryProtocol, which fills CategoryInfoDao. load,
 * onRefresh and onLoadMore then read pages of max rows from the dao into pageDatas, the list the
 * adapter reads. Refresh and load-more run on background threads and hand their results back
 * through UIUtils.post before touching pageDatas and the adapter. Each row's CategoryHolder pairs
 * an app with the DownloadManager record for the same id, labels its button from install and
 * download state, and on click starts, stops, retries, resumes, installs or opens the app.
 */
package com.valnedor.ui.categorydetail;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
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
import com.valnedor.business.CategoryInfoDao;
import com.valnedor.business.DownloadManager;
import com.valnedor.business.DownloadRequestCallBack;
import com.valnedor.business.DownloadService;
import com.valnedor.business.InstallInfoDao;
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
import com.valnedor.widget.XListView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Listens to its own list for pull refresh, load-more and item taps; getRootView registers it for
 * all three.
 */
public class CategoryDetailFragment extends BaseFragment implements XListView.IXListViewListener, AdapterView.OnItemClickListener
{

    private XListView mListView;
    /**
     * Rows the adapter shows. load and onRefresh set it to page one, and onLoadMore grows it a
     * page at a time; it is null until one of them assigns it.
     */
    private List<AppInfo> pageDatas;
    private CategoryInfoDao dao;
    /**
     * Category id read from the arguments; every dao query and network request is keyed by it.
     */
    private long type;
    private BitmapUtils bitmapUtils;
    private CategoryDetailAdapter mAdapter;

    private DownloadManager manager;
    private HttpUtils httpUtils;

    /**
     * Rows per page, used both for dao.queryRow and for the page count.
     */
    private int max = 10;
    /**
     * 1-based number of the last page appended to pageDatas; onLoadMore fetches the next page only
     * while this is below pageMax.
     */
    private int page = 1;
    /**
     * Number of pages the stored rows fill, rounded up.
     */
    private int pageMax;
    private InstallInfoDao installDao;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The arguments bundle must be present and hold a "type" long; a null bundle would throw
        // here.
        type = getArguments().getLong("type");
        dao = new CategoryInfoDao();
        // Icons are cached under Constans.PHOTO_CACHE, show placeholder images while loading and
        // on failure, and use a 5000 ms connect timeout.
        bitmapUtils = new BitmapUtils(UIUtils.getContext(), Constans.PHOTO_CACHE);
        bitmapUtils.configDefaultLoadingImage(R.drawable.jiazai_black01);
        bitmapUtils.configDefaultLoadFailedImage(R.drawable.jiazai_black02);
        bitmapUtils.configDefaultConnectTimeout(5000);

        manager = DownloadService.getDownloadManager(UIUtils.getContext());
        httpUtils = new HttpUtils();
        if (installDao == null)
        {
            installDao = new InstallInfoDao();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Redraws rows on return so download progress or install state changed meanwhile shows up;
        // before getRootView has run there is no adapter yet.
        if(null != mAdapter){
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        try
        {
            // Persists the manager's download records as the fragment goes away; a DbException is
            // only logged so teardown continues.
            if (mAdapter != null && manager != null)
            {
                manager.backupDownloadInfoList();
            }
        }
        catch (DbException e)
        {
            LogUtils.e(e.getMessage(), e);
        }
    }

    @Override
    public View getRootView()
    {
        // The list and its adapter are built here, so mAdapter exists only after this runs;
        // pull-down refresh and pull-up load-more are both enabled and call onRefresh and
        // onLoadMore.
        mListView = new XListView(UIUtils.getContext());
        mAdapter = new CategoryDetailAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setXListViewListener(this);
        mListView.setPullLoadEnable(true);
        mListView.setPullRefreshEnable(true);// 设置是否可以刷新

        // listview的条目的点击事件
        mListView.setOnItemClickListener(this);

        return mListView;
    }

    @Override
    protected LoadingView.LoadResult load()
    {
        // protocol.load returns the category's rows from the dao if any are stored, otherwise
        // fetched from the network and saved.
        CategoryProtocol protocol = new CategoryProtocol(dao);// 网络请求
        List<AppInfo> mDatas = protocol.load(type);

        // Rounds the stored row count up to whole pages: 23 rows with max 10 leave remainder 3, so
        // pageMax = 2 + 1 = 3; 20 rows give exactly 2.
        if (dao.getPageCount(type) % max == 0)
        {
            pageMax = dao.getPageCount(type) / max;
        }
        else
        {
            pageMax = dao.getPageCount(type) / max + 1;
        }
        // Only the first page is shown at first, while the full mDatas list goes to check to
        // decide the load result.
        pageDatas = dao.queryRow(type, page, max);// 从要显示的页数的开始到要显示的页数的末尾
        return check(mDatas);
    }



    // 实现listview点击事件
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The list position is one ahead of the adapter index, so tapping position 1 opens adapter
        // item 0; the app's id reaches the detail screen as "detailid".
        AppInfo info = (AppInfo) mAdapter.getItem(position - 1);
        long appId = info.getId();

        Intent intent = new Intent(UIUtils.getContext(), AppDetailActivity.class);
        intent.putExtra("detailid", appId);
        startActivity(intent);
    }

    /**
     * 处理新页面的json数据
     */
    protected void processDetailApp(String result)
    {
        // Parses a JSON app into AppInfo and opens the detail screen with it as the "detailapp"
        // parcelable, started through UIUtils.getContext() with NEW_TASK set.
        Gson gson = new Gson();
        AppInfo detailApp = gson.fromJson(result, AppInfo.class);

        Intent intent = new Intent(UIUtils.getContext(), AppDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("detailapp", detailApp);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtras(bundle);
        UIUtils.getContext().startActivity(intent);

    }

    /**
     * 实现listview刷新
     */
    // 刷新
    @Override
    public void onRefresh()
    {
        /**
         * 刷新需要先清空数据库的数据再添加
         */
        dao.clean(type);
        // Because the stored rows were cleared first, protocol.load finds none and fetches the
        // category again from the network; the fetch and page query run on the long-task pool.
        ThreadManager.getLongPool().execute(new Runnable()
        {
            @Override
            public void run()
            {
                CategoryProtocol protocol = new CategoryProtocol(dao);
                protocol.load(type);
                // Resets to page 1 and recomputes pageMax by ceiling division: (23 + 9) / 10 = 3,
                // the same result as load's remainder test.
                page = 1;
                final List<AppInfo> queryRow = dao.queryRow(type, page, max);
                pageMax = (dao.getPageCount(type) + max - 1) / max;
                UIUtils.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // pageDatas is replaced, not appended to, so rows from earlier load-more
                        // pages drop out; onLoad then stops the pull indicators.
                        pageDatas = queryRow;
                        mAdapter.notifyDataSetChanged();
                        onLoad();
                    }
                });
            }
        });

    }

    /**
     * 实现加载更多
     */
    // 加载更多
    @Override
    public void onLoadMore()
    {
        new Thread()
        {
            public void run()
            {

                // Pauses one second on a new plain thread, not the pool, before querying the dao.
                SystemClock.sleep(1000);

                // Example: with pageMax 3, pulls starting from page 1 append pages 2 and 3; the
                // next pull finds page equal to pageMax and only shows the no-more-data toast.
                if (page < pageMax)
                {
                    page++;
                    final List<AppInfo> queryRow = dao.queryRow(type, page, max);

                    UIUtils.post(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            pageDatas.addAll(queryRow);
                            /**
                             * 不能直接更新，刷新要异步刷新
                             */
                            mAdapter.notifyDataSetChanged();
                            onLoad();
                        }
                    });
                }
                else
                {
                    UIUtils.post(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            Toast.makeText(UIUtils.getContext(), "没有更多的数据", Toast.LENGTH_SHORT).show();
                            onLoad();
                        }
                    });
                }
            };
        }.start();
    }

    /**
     * Ends both the refresh and the load-more indicator whichever one was started, and sets the
     * shown refresh time label.
     */
    private void onLoad()
    {
        mListView.stopRefresh();
        mListView.stopLoadMore();
        mListView.setRefreshTime("刚刚");

    }

    /**
     * Reads pageDatas directly, so any change to that list needs notifyDataSetChanged before the
     * list shows it; item ids are just positions.
     */
    private class CategoryDetailAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return pageDatas.size();
        }

        @Override
        public Object getItem(int position)
        {
            return pageDatas.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            DownloadInfo downloadInfo;
            AppInfo appInfo = pageDatas.get(position);
            // A row's download state comes from the manager when it already tracks this app id,
            // with the current AppInfo merged into that record; otherwise a new DownloadInfo is
            // cloned from the app.
            boolean exist = manager.isExist(appInfo.getId());
            if (exist)
            {
                downloadInfo = manager.getDownloadInfoById(appInfo.getId());
                downloadInfo.update(downloadInfo, appInfo);
            }
            else
            {
                downloadInfo = DownloadInfo.clone(appInfo);
            }

            CategoryHolder holder;
            // New rows inflate the shared item layout and inject the holder's @ViewInject fields
            // and @OnClick method; recycled rows reuse the tagged holder and rebind it to this
            // row's record.
            if (convertView == null)
            {
                convertView = UIUtils.inflate(R.layout.common_list_item);
                holder = new CategoryHolder(downloadInfo);
                ViewUtils.inject(holder, convertView);
                convertView.setTag(holder);
                holder.refreshView();
            }
            else
            {
                holder = (CategoryHolder) convertView.getTag();
                holder.update(downloadInfo);
            }

            // While a download has a handler, its callback gets a WeakReference to this row's
            // holder as user tag, so it can find the holder now showing the app without keeping a
            // recycled row alive; a ManagerCallBack lacking a base callback first gets a
            // DownloadRequestCallBack.
            HttpHandler<File> handler = downloadInfo.getHandler();
            if (handler != null)
            {
                RequestCallBack<File> callBack = handler.getRequestCallBack();
                if (callBack instanceof DownloadManager.ManagerCallBack)
                {
                    DownloadManager.ManagerCallBack managerCallBack = (DownloadManager.ManagerCallBack) callBack;
                    if (managerCallBack.getBaseCallBack() == null)
                    {
                        managerCallBack.setBaseCallBack(new DownloadRequestCallBack());
                    }
                }
                callBack.setUserTag(new WeakReference<CategoryHolder>(holder));
            }
            return convertView;
        }
    }

    /**
     * Binds one list row to a DownloadInfo; update swaps the record and redraws, and download
     * handles the row's button.
     */
    private class CategoryHolder extends BaseHolder<DownloadInfo>
    {

        @ViewInject(R.id.tv_playgame_title)
        public TextView tv_playgame_title;
        @ViewInject(R.id.tv_playgame_type)
        public TextView tv_playgame_type;
        @ViewInject(R.id.tv_playgame_size)
        public TextView tv_playgame_size;
        @ViewInject(R.id.ll_label)
        public LinearLayout ll_label;
        @ViewInject(R.id.iv_playgame_icon)
        public ImageView iv_playgame_icon;
        @ViewInject(R.id.tv_download_count)
        public TextView tv_download_count;
        @ViewInject(R.id.download_btn)
        public Button download_btn;
        private DownloadInfo downloadInfo;

        public CategoryHolder(DownloadInfo downloadInfo)
        {
            this.downloadInfo = downloadInfo;
        }

        /**
         * Inflates a separate copy of the item layout; getView inflates and injects the row view
         * itself.
         */
        @Override
        protected View initView()
        {
            View view = UIUtils.inflate(R.layout.common_list_item);
            return view;
        }

        public void update(DownloadInfo downloadInfo)
        {
            this.downloadInfo = downloadInfo;
            refreshView();
        }

        /**
         * 处理按钮的点击事件
         *
         * @throws DbException
         */
        @OnClick(R.id.download_btn)
        public void download(View view) throws DbException
        {
             
            // An app recorded in installDao is opened by the package name saved there, whatever
            // its download state.
            if (installDao.isExistById(downloadInfo.getId()))
            {

                download_btn.setText("打开");
                DownloadInfo downloadInfoById = installDao.getDownloadInfoById(downloadInfo.getId());
                String packageName = downloadInfoById.getPackageName();
                CommonUtils.openApp(UIUtils.getContext(), packageName);
            }
            else
            {
                HttpHandler.State state = downloadInfo.getState();
                // No state means no download yet: the record is queued with the manager, the row
                // is redrawn, and a separate pool task requests a server endpoint with this app's
                // id appended, closing the response without reading it.
                if (state == null)
                {
                    manager.addNewDownload(downloadInfo, true, false, null);
                    mAdapter.notifyDataSetChanged();
                    // 记录
                    // 开个线程加入任务池里
                    ThreadManager.getLongPool().execute(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            HttpHelper.HttpResult result = HttpHelper.get("http://games.example//admin/index.php/App/Api/down_num/id/" + downloadInfo.getId());
                            if (result != null) {
                                result.close();
                            }
                        }
                    });
                }
                else
                {
                    switch (state)
                    {
                        // Any active state pauses the download; a DbException from stopping is
                        // logged and the row still redraws.
                        case WAITING:
                        case STARTED:
                        case LOADING:
                            try
                            {
                                manager.stopDownload(downloadInfo);
                            }
                            catch (DbException e)
                            {
                                LogUtils.e(e.getMessage(), e);
                            }
                            mAdapter.notifyDataSetChanged();
                            break;

                        case FAILURE:
                            // A failed download restarts from zero: the size is reset and the
                            // partial file at its path removed before resuming with a new
                            // callback.
                            downloadInfo.setCurrentSize(0);
                            File file = new File(downloadInfo.getPath());
                            file.delete();
                            manager.resumeDownload(downloadInfo, new DownloadRequestCallBack());
                            mAdapter.notifyDataSetChanged();
                            break;
                        // A cancelled download resumes without resetting its size or file.
                        case CANCELLED:
                            try
                            {
                                manager.resumeDownload(downloadInfo, new DownloadRequestCallBack());
                            }
                            catch (DbException e)
                            {
                                LogUtils.e(e.getMessage(), e);
                            }
                            mAdapter.notifyDataSetChanged();
                            break;
                        case SUCCESS:
                            // A finished download hands the file at its path to the installer.
                            String path = downloadInfo.getPath();
                            File file_success = new File(path);
                            CommonUtils.installApk(getActivity(), file_success);
                            mAdapter.notifyDataSetChanged();

                            break;
                        default:
                            break;
                    }
                }
            }
        }



        @Override
        public void refreshView()
        {
            // Redraws every field from the current record, then picks the button label: installed
            // apps get the open label, otherwise the download state decides.
            List<String> tags_name = downloadInfo.getTags_name();
            com.valnedor.ui.utils.ViewUtils.creatTagView(tags_name, ll_label);

            bitmapUtils.display(iv_playgame_icon, downloadInfo.getLogo());
            tv_playgame_title.setText(downloadInfo.getAppName());
            tv_playgame_type.setText(downloadInfo.getClassName());
            tv_playgame_size.setText(downloadInfo.getSize());
            tv_download_count.setText("下载量:" + downloadInfo.getDownNum());

            if(installDao.isExistById(downloadInfo.getId())){
                download_btn.setText("打开");
            }else{
                HttpHandler.State state = downloadInfo.getState();
                if (state == null)
                {
                    download_btn.setText("下载");
                }
                else
                {
                    switch (state)
                    {
                        case WAITING:
                            // Waiting and started show 0% until bytes arrive; after that, like
                            // loading, the label is currentSize * 100 / appSize, e.g. 512 * 100 /
                            // 2048 = 25%.
                            if (downloadInfo.getCurrentSize() == 0)
                            {
                                download_btn.setText("0%");
                            }
                            else
                            {
                                download_btn
                                        .setText(downloadInfo.getCurrentSize() * 100 / downloadInfo.getAppSize() + "%");
                            }
                            break;
                        case STARTED:
                            if (downloadInfo.getCurrentSize() == 0)
                            {
                                download_btn.setText("0%");
                            }
                            else
                            {
                                download_btn
                                        .setText(downloadInfo.getCurrentSize() * 100 / downloadInfo.getAppSize() + "%");
                            }
                            break;
                        case LOADING:
                            download_btn.setText(downloadInfo.getCurrentSize() * 100 / downloadInfo.getAppSize() + "%");
                            break;

                        case FAILURE:
                            download_btn.setText("重试");
                            break;
                        case CANCELLED:
                            download_btn.setText("继续");
                            break;
                        case SUCCESS:
                            // On success the package name is read from the downloaded file and
                            // saved into the manager's record on each redraw; a DbException only
                            // prints its stack trace and the label still changes.
                            String path = downloadInfo.getPath();
                            String packageName = CommonUtils.getPackageName(UIUtils.getContext(), path);
                            downloadInfo.setPackageName(packageName);
                            try {
                                manager.saveOrUpdateDownloadInfo(downloadInfo);
                            } catch (DbException e) {
                                e.printStackTrace();
                            }

                            download_btn.setText("安装");
                            break;

                        default:
                            break;
                    }
                }
            }

        }
    }
}
