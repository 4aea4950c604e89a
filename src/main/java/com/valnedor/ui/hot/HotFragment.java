/*
 * Hosts a two-page tab pager and, once per creation, offers a popup of recommended apps to
 * download. On creation a worker thread fetches the recommended list and hands it to a handler
 * with a one-second delay. The handler shows the popup only while the fragment is still added, and
 * onDestroy drops any pending message. In the popup, each grid row's checkbox edits a
 * position-keyed map that starts with every app selected, and confirming queues one download per
 * entry left in that map. The pager adapter creates each page fragment once and caches it by
 * position.
 */
package com.valnedor.ui.hot;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.valnedor.R;
import com.valnedor.business.DownloadManager;
import com.valnedor.business.DownloadService;
import com.valnedor.business.ThreadManager;
import com.valnedor.business.http.HttpHelper;
import com.valnedor.model.AppInfo;
import com.valnedor.model.DownloadInfo;
import com.valnedor.ui.BaseFragment;
import com.valnedor.ui.handpick.HandpickFragment;
import com.valnedor.ui.online.OnlineFragment;
import com.valnedor.ui.utils.Constans;
import com.valnedor.ui.utils.UIUtils;
import com.valnedor.widget.PagerTab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class HotFragment extends Fragment {

    private BitmapUtils bitmapUtils;
    private DownloadManager downloadManager;

    @ViewInject(R.id.tabs)
    PagerTab pagerTab;
    @ViewInject(R.id.base_pager)
    ViewPager viewPager;
    String[] mTitleTab;
    private HotPagerAdapter mAdapter;

    private View view;

    /**
     * Page fragments cached by pager position, so getItem returns the same instance for a given
     * position each time.
     */
    private Map<Integer, BaseFragment> mFragmentMap = new HashMap<Integer, BaseFragment>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The placeholder, the failure image and the 5000 ms connect timeout set here apply to
        // every logo that EssentialHolder shows.
        bitmapUtils = new BitmapUtils(UIUtils.getContext(), Constans.PHOTO_CACHE);
        bitmapUtils.configDefaultLoadingImage(R.drawable.jiazai_black01);
        bitmapUtils.configDefaultLoadFailedImage(R.drawable.jiazai_black02);
        bitmapUtils.configDefaultConnectTimeout(5000);
        downloadManager = DownloadService.getDownloadManager(getActivity());

        PushAgent.getInstance(getActivity()).onAppStart();

        // The network work runs on a pooled background thread; its result comes back through
        // popupHandler, which runs on the thread that created this fragment.
        ThreadManager.getLongPool().execute(new Runnable() {
            @Override
            public void run() {
                String url = "http://appstore.example/admin/index.php/App/Api/special/tid/1";
                String json = null;
                HttpHelper.HttpResult httpResult = HttpHelper.get(url);
                if (httpResult!=null) {
                    json = httpResult.getString();
                    httpResult.close();
                }
                try {
                    List<AppInfo> list = new ArrayList<>();
                    // A missing response leaves json null, so parsing throws and no popup is
                    // shown; the same happens if any app entry lacks one of the listed keys.
                    JSONObject jsonObject = new JSONObject(json);
                    JSONArray array = jsonObject.getJSONArray("apps");
                    for(int i = 0;i<array.length();i++){
                        JSONObject obj = array.getJSONObject(i);
                        AppInfo info = new AppInfo();
                        info.setApk_path(obj.getString("apk_path"));
                        info.setId(obj.getLong("id"));
                        info.setSize(obj.getString("size"));
                        info.setClass_name(obj.getString("class_name"));
                        info.setDown_num(obj.getLong("down_num"));
                        info.setLogo(obj.getString("logo"));
                        info.setTitle(obj.getString("title"));
                        list.add(info);
                    }
                    Message message = Message.obtain();
                    message.what = 0;
                    message.obj = list;
                    // The one-second delay postpones the popup; if the fragment is destroyed
                    // first, onDestroy removes this message.
                    popupHandler.sendMessageDelayed(message,1000);
                } catch (Exception e) {
                    LogUtils.e(e.toString());
                }

            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because the handler anchors the popup to this root view.
        view = inflater.inflate(R.layout.base_tab, container, false);
        ViewUtils.inject(this, view);

        mAdapter = new HotPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(mAdapter);
        pagerTab.setViewPager(viewPager);
        pagerTab.setOnPageChangeListener(new HotPageChangeListener());

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // 更新一下数据
        if (null != mAdapter)
            mAdapter.notifyDataSetChanged();
        MobclickAgent.onPageStart("MainScreen");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd( "MainScreen");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the delayed popup message so the handler does not act after the fragment is gone.
        popupHandler.removeCallbacksAndMessages(null);
        System.out.println("执行了Hot的onDestroy");
    }


    // 首页的滑动监听
    private class HotPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }
        @Override
        public void onPageSelected(int position) {
        }
        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }


    /**
     * Page count and titles come from mTitleTab, which the constructor fills, so this adapter must
     * exist before the pager asks for its count.
     */
    private class HotPagerAdapter extends FragmentPagerAdapter {


        public HotPagerAdapter(FragmentManager fm) {
            super(fm);
            mTitleTab = new String[]{"精选", "网游"};
        }

        @Override
        public Fragment getItem(int position) {
            // Positions other than 0 and 1 match no case, so null would be cached and returned;
            // getCount keeps the pager within those two.
            BaseFragment fragment = mFragmentMap.get(position);
            if (fragment == null) {
                switch (position) {
                    case 0:
                        // 精选
                        fragment = new HandpickFragment();
                        break;
                    case 1:
                        // 网游
                        fragment = new OnlineFragment();
                        break;
                }
                mFragmentMap.put(position, fragment);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return mTitleTab.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTitleTab[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            BaseFragment fragment = (BaseFragment) super.instantiateItem(container, position);
            return fragment;
        }


        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE marks every page as changed, so notifyDataSetChanged removes and
            // re-adds pages instead of keeping them in place.
            return PagerAdapter.POSITION_NONE;
        }
    }

    private Handler popupHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 0:
                    // The worker thread always posts a List<AppInfo> under what 0, so this
                    // unchecked cast matches the sender.
                    List<AppInfo> list = (List<AppInfo>) msg.obj;
                    // 界面已关闭（离开或旋转）时不再弹出
                    if (list!=null&&list.size()>0&&isAdded()) {
                        showPopupWindow(list, view);
                    }

                    break;

                default:
                    break;
            }
        };
    };

    /**
     * Builds the popup over a grid of the apps and centers it on v, which supplies the window that
     * showAtLocation attaches to.
     */
    public void showPopupWindow(final List<AppInfo> list, View v){
        View view = UIUtils.inflate(R.layout.essential_apps);
        GridView gv_essential = (GridView) view.findViewById(R.id.gv_essential);

        // Creating the adapter marks every app as selected in checkMap before the grid is shown.
        EssentialAdapter adapter = new EssentialAdapter(list);
        gv_essential.setAdapter(adapter);

        Button bt_sure = (Button) view.findViewById(R.id.bt_sure);
        Button bt_cancle = (Button) view.findViewById(R.id.bt_cancle);

        final PopupWindow pop = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        pop.setOutsideTouchable(true);
        pop.setFocusable(true);
        // A non-null background together with setOutsideTouchable lets a tap outside the popup
        // dismiss it.
        pop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        pop.showAtLocation(v, Gravity.CENTER, 0, 0);

        bt_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If queuing throws DbException, the stack trace is printed and the popup stays
                // open, while downloads queued before the failure remain.
                try {
                    downloadEssentialApps();
                    pop.dismiss();
                } catch (DbException e) {
                    e.printStackTrace();
                }
            }
        });

        bt_cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop.dismiss();
            }
        });
    }

    /**
     * 下载必备app
     */
    protected void downloadEssentialApps() throws DbException{
        // Entries come from checkMap, which holds only the apps still checked; the loop follows
        // HashMap order, not grid order.
        Set<Map.Entry<Integer, AppInfo>> entrys = checkMap.entrySet();
        for(Map.Entry<Integer, AppInfo> entry :entrys){
             AppInfo appInfo = entry.getValue();
            // Each selected app is cloned into a DownloadInfo and queued as a new download.
            downloadManager.addNewDownload(DownloadInfo.clone(appInfo), true, true, null);
        }
    }

    /**
     * Maps grid position to the selected app. The adapter's checkboxes and downloadEssentialApps
     * share it, and nothing clears it between popups.
     */
    private HashMap<Integer,AppInfo> checkMap = new HashMap<>();
    private class EssentialAdapter extends BaseAdapter{
        List<AppInfo> list;
        public EssentialAdapter(List<AppInfo> list) {
            this.list = list;
            // 每项默认勾选，复用的条目按checkMap恢复勾选状态
            for (int i = 0; i < list.size(); i++) {
                checkMap.put(i, list.get(i));
            }
        }
        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final AppInfo appInfo = list.get(position);
            EssentialHolder holder = null;
            if (convertView==null) {
                convertView = UIUtils.inflate(R.layout.essential_apps_item);
                holder = new EssentialHolder();
                ViewUtils.inject(holder,convertView);
                convertView.setTag(holder);
            }else {
                holder = (EssentialHolder) convertView.getTag();
            }
            holder.refreshView(appInfo);
            // The listener is removed first because a recycled row still carries the listener for
            // its old position, and setChecked below would otherwise add or remove that old
            // position.
            holder.cb.setOnCheckedChangeListener(null);
            holder.cb.setChecked(checkMap.containsKey(position));

            // Putting the same position and app again leaves the map unchanged here; only the
            // listener below changes the selection.
            if(holder.cb.isChecked()){
                checkMap.put(position, appInfo);
            }

            holder.cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Unchecking row 2 removes key 2, so that app is skipped on confirm; checking
                    // it again puts it back.
                    if(isChecked){
                        checkMap.put(position, appInfo);
                    }else {
                        checkMap.remove(position);
                    }
                }
            });

            return convertView;
        }
    }

    private class EssentialHolder{
        @ViewInject(R.id.cb_essential)
        private CheckBox cb;
        @ViewInject(R.id.iv_essential_logo)
        private ImageView logo;
        @ViewInject(R.id.tv_essential_name)
        private TextView name;

        /**
         * The logo goes through the shared bitmapUtils, so the placeholder and failure images
         * configured in onCreate apply here.
         */
        public void refreshView(AppInfo appInfo) {
            bitmapUtils.display(logo, appInfo.getLogo());
            name.setText(appInfo.getTitle());
        }
    }


}
