package com.valnedor.ui.online;

import com.valnedor.StoreTestSupport;
import com.valnedor.business.CategoryInfoDao;

import org.junit.Test;

import java.util.List;
import java.util.TreeSet;

import example.store.StoreServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** OnlineProtocol (category 15): nothing without the server, then every page once, then category.db without the server. */
public class OnlineProtocolTest extends StoreTestSupport {

	@Test
	public void emptyWithoutServerThenEveryPageOnceThenFromCategoryDb() throws Exception {
		serverOff();
		assertTrue(new OnlineProtocol(new CategoryInfoDao()).load(15).isEmpty());

		// the empty answer is not kept: with the server, get_top and every game_list page, each app once
		StoreServer.start();
		List<Long> ids = ids(new OnlineProtocol(new CategoryInfoDao()).load(15));
		assertEquals(16, ids.size());
		TreeSet<Long> set = new TreeSet<Long>(ids);
		assertEquals(16, set.size());
		assertEquals(101L, (long) set.first());
		assertEquals(116L, (long) set.last());

		serverOff();
		assertEquals(ids, ids(new OnlineProtocol(new CategoryInfoDao()).load(15)));
	}

	@Test
	public void keepsEveryParsedAppAndEndsAtTheLastPage() throws Exception {
		assertKeepsEveryParsedAppAndEndsAtTheLastPage(k -> new OnlineProtocol(new CategoryInfoDao()).load(k));
	}
}
