package com.valnedor.ui.handpick;

import com.valnedor.StoreTestSupport;
import com.valnedor.business.HotAppInfoDao;
import com.valnedor.model.AppInfo;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** HotProtocol: get_top then every game_list page, each app once; the second load from hot.db without the server. */
public class HotProtocolTest extends StoreTestSupport {

	@Test
	public void walksTopAndEveryPageOnceThenAnswersFromHotDb() throws Exception {
		List<Long> ids = ids(new HotProtocol(new HotAppInfoDao()).load());
		assertEquals(Arrays.asList(134L, 133L, 117L, 122L), ids.subList(0, 4));
		assertEquals(26, ids.size());
		assertEquals(26, new HashSet<Long>(ids).size());

		// the second load needs no server
		serverOff();
		assertEquals(ids, ids(new HotProtocol(new HotAppInfoDao()).load()));
	}

	@Test
	public void keepsEveryParsedAppAndEndsAtTheLastPage() throws Exception {
		assertKeepsEveryParsedAppAndEndsAtTheLastPage(k -> {
			new HotAppInfoDao().clean();
			return new HotProtocol(new HotAppInfoDao()).load();
		});
	}
}
