/*
 * Tests CategoryProtocol.load for one category. With no server it returns an empty list. With the
 * server it walks every page and returns 12 distinct apps for each of categories 16 and 17. With
 * the server off again, each category answers from its own rows in category.db.
 */
package com.valnedor.ui.categorydetail;

import com.valnedor.StoreTestSupport;
import com.valnedor.business.CategoryInfoDao;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import example.store.StoreServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** CategoryProtocol: nothing without the server, then every page once, then each category from its rows of category.db. */
public class CategoryProtocolTest extends StoreTestSupport {

	@Test
	public void emptyWithoutServerThenEveryPageOnceThenFromCategoryDb() throws Exception {
		// A missing server gives an empty list rather than an exception.
		serverOff();
		assertTrue(new CategoryProtocol(new CategoryInfoDao()).load(16).isEmpty());

		StoreServer.start();
		List<Long> ids16 = ids(new CategoryProtocol(new CategoryInfoDao()).load(16));
		List<Long> ids17 = ids(new CategoryProtocol(new CategoryInfoDao()).load(17));
		for (List<Long> ids : Arrays.asList(ids16, ids17)) {
			// 12 ids with 12 distinct values means each page was fetched once and no app was
			// repeated.
			assertEquals(12, ids.size());
			assertEquals(12, new TreeSet<Long>(ids).size());
		}
		assertEquals(117L, (long) new TreeSet<Long>(ids16).first());
		assertEquals(129L, (long) new TreeSet<Long>(ids17).first());

		// each category answers from its own rows of category.db
		serverOff();
		assertEquals(ids16, ids(new CategoryProtocol(new CategoryInfoDao()).load(16)));
		assertEquals(ids17, ids(new CategoryProtocol(new CategoryInfoDao()).load(17)));
	}

	@Test
	public void keepsEveryParsedAppAndEndsAtTheLastPage() throws Exception {
		// The shared check is given a function that loads category k through a new protocol.
		assertKeepsEveryParsedAppAndEndsAtTheLastPage(k -> new CategoryProtocol(new CategoryInfoDao()).load(k));
	}
}
