/*
 * Loads rankings through RankingProtocol, with a new RankingInfoDao for each call: key 1 gives the
 * visit order and key 3 the download order asserted here. With the server off the result is empty;
 * with the server on each key gives 40 distinct ids. With the server off again, each key returns
 * the same list in the same order, so each ranking is read back from its own stored rows.
 */
package com.valnedor.ui.rankingdetail;

import com.valnedor.StoreTestSupport;
import com.valnedor.business.RankingInfoDao;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import example.store.StoreServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** RankingProtocol: nothing without the server, then every page once, then each ranking from its rows of ranking.db. */
public class RankingProtocolTest extends StoreTestSupport {

	@Test
	public void emptyWithoutServerThenEveryPageOnceThenFromRankingDb() throws Exception {
		serverOff();
		assertTrue(new RankingProtocol(new RankingInfoDao()).load(1).isEmpty());

		StoreServer.start();
		List<Long> visits = ids(new RankingProtocol(new RankingInfoDao()).load(1));
		List<Long> downs = ids(new RankingProtocol(new RankingInfoDao()).load(3));
		assertEquals(Arrays.asList(136L, 133L, 125L, 129L), visits.subList(0, 4));
		assertEquals(Arrays.asList(104L, 140L, 114L, 102L), downs.subList(0, 4));
		for (List<Long> ids : Arrays.asList(visits, downs)) {
			assertEquals(40, ids.size());
			// 40 ids that are all distinct show that each page was read once and none was
			// repeated.
			assertEquals(40, new HashSet<Long>(ids).size());
		}

		// each ranking answers from its own rows of ranking.db
		serverOff();
		assertEquals(visits, ids(new RankingProtocol(new RankingInfoDao()).load(1)));
		assertEquals(downs, ids(new RankingProtocol(new RankingInfoDao()).load(3)));
	}

	@Test
	public void keepsEveryParsedAppAndEndsAtTheLastPage() throws Exception {
		// The shared base-class check runs with the ranking key k passed through to load.
		assertKeepsEveryParsedAppAndEndsAtTheLastPage(k -> new RankingProtocol(new RankingInfoDao()).load(k));
	}
}
