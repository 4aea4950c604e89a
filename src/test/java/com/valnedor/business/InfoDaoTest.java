/*
 * Checks the local list caches and the install record store. CategoryInfoDao and RankingInfoDao
 * keep rows per type number, and HotAppInfoDao keeps a single list. The tests save lists built by
 * apps(), read them back by page or in full, count them, clean them, and read tags back. Separate
 * DAO instances share one database, so closing one instance must leave the others working.
 * InstallInfoDao records downloads by id and package name.
 */
package com.valnedor.business;

import com.valnedor.StoreTestSupport;
import com.valnedor.model.AppInfo;
import com.valnedor.model.DownloadInfo;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The list caches' paging, counts, cleaning by type and tags, and the install records. */
public class InfoDaoTest extends StoreTestSupport {

	/**
	 * Builds n apps with consecutive ids from from; for example, apps(100, 3) gives ids 100, 101
	 * and 102. Each app has title "app" plus its id, sort equal to its id, and two tags, so every
	 * field read back can be predicted.
	 */
	private static List<AppInfo> apps(long from, int n) {
		List<AppInfo> list = new ArrayList<AppInfo>();
		for (long id = from; id < from + n; id++) {
			AppInfo info = new AppInfo();
			info.setId(id);
			info.setTitle("app" + id);
			info.setSort(id);
			info.setTags_name(Arrays.asList("t" + id, "策略"));
			list.add(info);
		}
		return list;
	}

	@Test
	public void typedDaosPageCountAndCleanByType() {
		CategoryInfoDao category = new CategoryInfoDao();
		RankingInfoDao ranking = new RankingInfoDao();
		category.saveAll(15, apps(100, 25));
		category.saveAll(16, apps(200, 3));
		ranking.saveAll(1, apps(100, 25));
		ranking.saveAll(3, apps(200, 3));

		// queryRow takes a type, a 1-based page and a page size. Page 1 of size 3 holds the first
		// three rows.
		assertEquals(Arrays.asList(100L, 101L, 102L), ids(category.queryRow(15, 1, 3)));
		// Page 3 of size 10 starts at row 20. Only 25 rows are stored, so it holds rows 20 to 24,
		// which are ids 120 to 124.
		assertEquals(Arrays.asList(120L, 121L, 122L, 123L, 124L), ids(category.queryRow(15, 3, 10)));
		assertEquals(Arrays.asList(110L, 111L), ids(ranking.queryRow(1, 2, 10)).subList(0, 2));
		assertEquals(5, ranking.queryRow(1, 3, 10).size());
		assertEquals(Arrays.asList(200L, 201L, 202L), ids(ranking.queryRow(3, 1, 10)));
		// getPageCount returns the number of stored rows for the type (25 here), not a number of
		// pages. A type that was never saved gives 0.
		assertEquals(25, category.getPageCount(15));
		assertEquals(3, ranking.getPageCount(3));
		assertEquals(0, ranking.getPageCount(2));

		// Cleaning is per type. Types 16 and 3 still hold their 3 rows afterwards.
		category.clean(15);
		ranking.clean(1);
		assertEquals(0, category.getPageCount(15));
		assertEquals(0, ranking.queryAll(1).size());
		assertEquals(3, category.queryAll(16).size());
		assertEquals(3, ranking.getPageCount(3));
	}

	@Test
	public void hotDaoPagesCountsAndCleans() {
		HotAppInfoDao hot = new HotAppInfoDao();
		hot.saveAll(apps(100, 12));
		assertEquals(Arrays.asList(110L, 111L), ids(hot.queryRow(2, 10)));
		assertEquals(12, hot.getPageCount());
		assertEquals(12, hot.queryAll().size());
		hot.clean();
		assertEquals(0, hot.getPageCount());
	}

	/**
	 * A second instance is opened and closed while the first is still in use. The first must still
	 * be able to save and read afterwards.
	 */
	@Test
	public void closingOneDaoLeavesTheSharedDatabaseToTheOthers() {
		RankingInfoDao ranking = new RankingInfoDao();
		new RankingInfoDao().close();
		ranking.saveAll(1, apps(100, 2));
		assertEquals(2, ranking.getPageCount(1));

		InstallInfoDao install = new InstallInfoDao();
		new InstallInfoDao().close();
		DownloadInfo info = new DownloadInfo();
		info.setId(105);
		install.save(info);
		assertTrue(install.isExistById(105));
	}

	@Test
	public void tagsComeBackAsSaved() {
		List<AppInfo> list = apps(100, 1);
		AppInfo untagged = apps(101, 1).get(0);
		// The second app has an empty tag list, so the stored empty-tag form is checked alongside
		// a tagged row.
		untagged.setTags_name(new ArrayList<String>());
		list.add(untagged);
		HotAppInfoDao hot = new HotAppInfoDao();
		CategoryInfoDao category = new CategoryInfoDao();
		RankingInfoDao ranking = new RankingInfoDao();
		hot.saveAll(list);
		category.saveAll(15, list);
		ranking.saveAll(2, list);
		// The same two apps are read back through three paths: hot queryAll, category queryAll,
		// and ranking page 1 of size 10.
		for (List<AppInfo> back : Arrays.asList(hot.queryAll(), category.queryAll(15), ranking.queryRow(2, 1, 10))) {
			assertEquals(Arrays.asList("t100", "策略"), back.get(0).getTags_name());
			assertEquals("app100", back.get(0).getTitle());
			// no tags are stored as "" and split back into one empty tag, which the row does not show
			assertEquals(Collections.singletonList(""), back.get(1).getTags_name());
		}
	}

	@Test
	public void installRecordsSavedFoundAndDeletedByPackage() {
		InstallInfoDao dao = new InstallInfoDao();
		DownloadInfo info = new DownloadInfo();
		info.setId(105);
		info.setAppName("game05");
		info.setPackageName("com.example.game05");
		dao.save(info);
		assertTrue(dao.isExistById(105));
		assertFalse(dao.isExistById(106));
		assertTrue(dao.isExistByPackageName("com.example.game05"));
		assertFalse(dao.isExistByPackageName("com.example.game06"));
		assertEquals("game05", dao.getDownloadInfoById(105).getAppName());
		assertEquals(1, dao.queryAllDownloadInfo().size());

		// Deleting a package that has no record leaves the other records in place.
		dao.deleteByPackageName("com.example.game06");
		assertTrue(dao.isExistById(105));
		dao.deleteByPackageName("com.example.game05");
		assertFalse(dao.isExistById(105));
		assertFalse(dao.isExistByPackageName("com.example.game05"));
	}
}
