/*
 * Base for fragments shown through a LoadingView: subclasses supply load() to fetch data and
 * getRootView() to build the finished view, and the base wires both into one loading view.
 */
package com.valnedor.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.umeng.message.PushAgent;
import com.valnedor.ui.utils.UIUtils;
import com.valnedor.ui.utils.ViewUtils;
import com.valnedor.widget.LoadingView;

/**
 * Fragment 基类
 */
public abstract class BaseFragment extends Fragment {
	
	protected LoadingView showView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		PushAgent.getInstance(getActivity()).onAppStart();
        // The first call builds the LoadingView, and show() starts loading; later calls reuse it
        // and detach it from its old parent, since a view can have only one parent.
        if(showView==null){
        	showView = new LoadingView(UIUtils.getContext()) {
				
				@Override
				public LoadResult load() {
					return BaseFragment.this.load();
				}
				
				@Override
				public View createLoadedView() {
					return BaseFragment.this.getRootView();
				}
			};
			showView.show();
        }else{
        	ViewUtils.removeSelfFromParent(showView);
        }
        return showView;
	}
	
	public LoadingView.LoadResult check(Object object){
		// A subclass's load() can return check(result), so a null result becomes ERROR.
		if(object==null)
		return LoadingView.LoadResult.ERROR;
		else
		return LoadingView.LoadResult.SUCCEED;
	}
	
	public abstract View getRootView();
	
	protected abstract LoadingView.LoadResult load();
}
