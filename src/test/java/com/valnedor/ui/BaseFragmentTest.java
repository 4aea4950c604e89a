package com.valnedor.ui;

import com.valnedor.StoreTestSupport;
import com.valnedor.ui.rankingdetail.RankingDetailFragment;
import com.valnedor.widget.LoadingView;

import org.junit.Test;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;

/** check(): a failed load (null) shows the error view, an empty list still counts as loaded. */
public class BaseFragmentTest extends StoreTestSupport {

	@Test
	public void checkMapsNullToErrorAndEmptyListToSucceed() {
		BaseFragment fragment = new RankingDetailFragment();
		assertEquals(LoadingView.LoadResult.ERROR, fragment.check(null));
		assertEquals(LoadingView.LoadResult.SUCCEED, fragment.check(new ArrayList<Object>()));
	}
}
