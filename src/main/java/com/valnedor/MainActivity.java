/*
 * Hosts the main screen: a bottom radio group picks one of four tab fragments that share one
 * container, and a drawer holds a menu view. onCreate sets the radio listener and then checks a
 * starting tab, which runs setTabSelection. That method hides every tab created so far, then
 * either adds the chosen tab under a fixed tag or shows it again. initView finds tabs by the same
 * tags, so a recreated activity reuses them instead of adding copies. onCreate also starts the
 * analytics and push agents and offers to uninstall a package when it is reported as installed.
 */
package com.valnedor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioGroup;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.valnedor.ui.BaseActivity;
import com.valnedor.ui.MenuHolder;
import com.valnedor.ui.category.CategoryFragment;
import com.valnedor.ui.hot.HotFragment;
import com.valnedor.ui.manager.ManagerFragment;
import com.valnedor.ui.ranking.RankingFragment;
import com.valnedor.ui.utils.CommonUtils;
import com.valnedor.ui.utils.UIUtils;

public class MainActivity extends BaseActivity{
	/**
	 * Bottom tab selector; MainCheckListener maps its checked id to a tab index.
	 */
	@ViewInject(R.id.rg_main_home)
	RadioGroup group ;
	@ViewInject(R.id.drawer_layout)
	private DrawerLayout mDrawerLayout;
	@ViewInject(R.id.start_drawer) 
	private FrameLayout mDrawer;
	private ActionBarDrawerToggle mDrawerToggle ;
	
	private ActionBar actionBar;
	
	private FragmentManager manager ;
	/**
	 * Each tab fragment stays null until it is first shown or found by tag in initView;
	 * setTabSelection and hideFragments treat null as not yet added.
	 */
	private HotFragment hotFragment ;
	private CategoryFragment categoryFragment ;
	private RankingFragment rankingFragment ;
	private ManagerFragment managerFragment ;
	
	private MenuHolder menuHolder ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String flag = intent.getStringExtra("detailapp");
		// The listener is set before check() so that the first check runs setTabSelection and adds
		// a tab. group is filled by ViewUtils.inject in initView and must already be set here.
		group.setOnCheckedChangeListener(new MainCheckListener());
		// Only an extra equal to "detailapp" opens the manager tab (index 3); any other value, or
		// no extra, opens the hot tab (index 0).
		if(flag != null && "detailapp".equals(flag)){
			group.check(R.id.rb_main_manager);
		}else{
			group.check(R.id.rb_main_hot);
		}
		
		/*友盟真实统计*/
		//禁止默认的页面统计方式
		MobclickAgent.openActivityDurationTrack(false);
		MobclickAgent.updateOnlineConfig(this);
		PushAgent mPushAgent = PushAgent.getInstance(this);
        mPushAgent.onAppStart();
        mPushAgent.enable();
        mPushAgent.isEnabled();
		// The analytics agent logs in debug mode only when BuildConfig.DEBUG is true, and it is
		// false here.
		MobclickAgent.setDebugMode(BuildConfig.DEBUG);
		String packageName = "com.guoplay";
		// When CommonUtils reports the package as installed, the user is asked to remove it.
		boolean checkAPP = CommonUtils.checkAPP(UIUtils.getContext(), packageName);
		if(checkAPP){//检查是否安装
			dialog(packageName);
		}
		
	}
	/**
	 * 卸载弹窗
	 * @param packageName 
	 */
	public void dialog(final String packageName) {
		// Confirm asks CommonUtils to uninstall the given package and then closes the dialog;
		// cancel only closes it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("检测到您之前安装过旧版本,请将旧版本卸载");
		
		builder.setTitle("提示");
		
		builder.setPositiveButton("确认", new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				CommonUtils.uninstallApp(getApplicationContext(), packageName);
				dialog.dismiss();
				
			}
		});
		builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		builder.create().show();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// This call pairs with the one in onPause so the analytics agent can record time spent on
		// the screen.
		MobclickAgent.onResume(this);
	}
	

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void initView() {
		setContentView(R.layout.activity_main);
		ViewUtils.inject(this);
		manager = getSupportFragmentManager();
		// After a rotation or a process restore the fragment manager has already restored the tabs
		// added before; they are taken back by tag so that none is added twice.
		hotFragment = (HotFragment) manager.findFragmentByTag("hot");
		categoryFragment = (CategoryFragment) manager.findFragmentByTag("category");
		rankingFragment = (RankingFragment) manager.findFragmentByTag("ranking");
		managerFragment = (ManagerFragment) manager.findFragmentByTag("manager");
		// The drawer is locked closed, so a swipe cannot open it, but it still holds the menu view
		// added below.
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mDrawerLayout.setDrawerShadow(R.drawable.ic_drawer_shadow, GravityCompat.START);
		
		menuHolder = new MenuHolder();
		mDrawer.addView(menuHolder.getRootView());
	}

	@Override
	protected void initActionBar() {
		// Hides the title and home icon and shows the custom view from R.layout.tilte on the
		// ActionBarBackground drawable.
		actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false); 
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setHomeButtonEnabled(false);
		Drawable background = getBaseContext().getResources().getDrawable(R.drawable.ActionBarBackground);
		actionBar.setBackgroundDrawable(background);
		actionBar.setDisplayShowCustomEnabled(true);
		View inflate = UIUtils.inflate(R.layout.tilte);
		actionBar.setCustomView(inflate); 
	}
	
	
	/**
	 * Builds one transaction that hides every created tab, then shows or adds the tab for index,
	 * and commits once. Example: index 0 adds hot; index 2 then hides hot, calls its onPause and
	 * adds ranking under the tag "ranking". Any index outside 0 to 3 only hides tabs. These tags
	 * must match the ones initView looks up.
	 */
	private void setTabSelection(int index){
		FragmentTransaction transaction = manager.beginTransaction() ;
		hideFragments(transaction);
		switch (index) {
		case 0:
			if (hotFragment == null) {
				hotFragment = new HotFragment() ;
				transaction.add(R.id.main_content, hotFragment, "hot");
			}else{
				transaction.show(hotFragment);
				// The fragment manager sends no lifecycle callback on show, so onResume is called
				// directly to balance the onPause from hideFragments.
				hotFragment.onResume();
			}
			break;
		case 1:
			if (categoryFragment == null) {
				categoryFragment = new CategoryFragment() ;
				transaction.add(R.id.main_content, categoryFragment, "category");
			}else{
				transaction.show(categoryFragment);
				categoryFragment.onResume();
			}
			break;
		case 2:
			if (rankingFragment == null) {
				rankingFragment = new RankingFragment() ;
				transaction.add(R.id.main_content, rankingFragment, "ranking");
			}else{
				transaction.show(rankingFragment);
				rankingFragment.onResume();
			}
			break;
		case 3:
			if (managerFragment == null) {
				managerFragment = new ManagerFragment() ;
				transaction.add(R.id.main_content, managerFragment, "manager");
			}else{
				transaction.show(managerFragment);
				managerFragment.onResume();
			}
			break;

		default:
			break;
		}
		transaction.commit();
	}
	
	/**
	 * Queues a hide for each tab created so far and calls its onPause at once, before the
	 * transaction commits.
	 */
	private void hideFragments(FragmentTransaction transaction){
		if (hotFragment != null) {
			transaction.hide(hotFragment);
			hotFragment.onPause();
		}
		if (categoryFragment != null) {
			transaction.hide(categoryFragment);
			categoryFragment.onPause();
		}
		if (rankingFragment != null) {
			transaction.hide(rankingFragment);
			rankingFragment.onPause();
		}
		if (managerFragment != null) {
			managerFragment.onPause();
			transaction.hide(managerFragment);
		}
	}
	
	 @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        // The drawer toggle sees the item only when the base class does not handle it, because
	        // || stops at the first true.
	        return super.onOptionsItemSelected(item)||mDrawerToggle.onOptionsItemSelected(item);
	    }


	private class DemoDrawerListener implements DrawerLayout.DrawerListener{

		@Override
		public void onDrawerClosed(View drawerView) {
			mDrawerToggle.onDrawerClosed(drawerView);
		}

		@Override
		public void onDrawerOpened(View drawerView) {
			mDrawerToggle.onDrawerOpened(drawerView);
		}

		@Override
		public void onDrawerSlide(View drawerView, float slideOffset) {
			mDrawerToggle.onDrawerSlide(drawerView, slideOffset);
		}

		@Override
		public void onDrawerStateChanged(int newState) {
			mDrawerToggle.onDrawerStateChanged(newState);
		}
		
	}

	private class MainCheckListener implements RadioGroup.OnCheckedChangeListener{

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Maps each radio button id to the tab index used by setTabSelection; any other id
			// does nothing.
			switch (checkedId) {
			case R.id.rb_main_hot:
				setTabSelection(0);
				break;
			case R.id.rb_main_category:
				setTabSelection(1);
				break;
			case R.id.rb_main_ranking:
				setTabSelection(2);
				break;
			case R.id.rb_main_manager:
				setTabSelection(3);
				break;

			default:
				break;
			}
		}
		
	}

}
