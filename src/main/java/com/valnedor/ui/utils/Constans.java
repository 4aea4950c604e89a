/*
 * Holds the server endpoints, cache keys and network-state codes shared by the UI code. Full URLs
 * are used as they are. The paths starting with "/admin" carry no host. Paged list URLs are built
 * by appending an id and then either PAGE_MAX_NUM, or PAGE, a page number and MAX_NUM.
 */
package com.valnedor.ui.utils;

import android.os.Environment;

/**
 * 
 * 常量类，里面设置了url
 * 
 *
 */
public class Constans {

	public static final String BASE_URL = "http://appstore.example/";

	public static final String DETAIL_APP_URL = "http://appstore.example//admin/index.php/App/Api/game_info/id/";

	public static final String DOWNLOADN_NUM = "http://appstore.example//admin/index.php/App/Api/down_num/id/";

	/**
	 * Ends in "/", which is why CommonUtils.getLoadUrl strips the logo's leading slash before
	 * appending it.
	 */
	public static final String UPLOAD_BASE_URL = "http://appstore.example/admin/Uploads/";

	public static final String DOWNLOAD_BASE_URL = "http://downloads.example/newapp/apps/";

	public static final String HOT_URL = "/admin/index.php/App/Api/get_top/act/getIndexList/page/1/max/10";

	public static final String MORE_HOT_URL = "/admin/index.php/App/Api/game_list/act/getTopList/page/";

	/**
	 * Joined as PAGE + n + MAX_NUM, e.g. n = 2 gives "/page/2/max/10".
	 */
	public static final String PAGE = "/page/";

	public static final String MAX_NUM = "/max/10";

	/**
	 * Fixed first-page suffix, the same as PAGE + 1 + MAX_NUM.
	 */
	public static final String PAGE_MAX_NUM = "/page/1/max/10";

	public static final String RANKING_RECOMMEND_URL = "http://appstore.example//admin/index.php/App/Api/get_top/act/getRankList/tid/";

	public static final String RANKING_LIST_URL = "http://appstore.example//admin/index.php/App/Api/game_list/act/getRankList/type/";
	
	public static final String CATEGORY_RECOMMEND_URL = "http://appstore.example//admin/index.php/App/Api/get_top/act/getClassList/tid/";
	public static final String CATEGORY_LIST_URL = "http://appstore.example//admin/index.php/App/Api/game_list/act/getGameList/cid/";
	
	public static final String DOWNLOAN_URL="/admin/index.php/App/Api/game_info/id/";
	
	public static final String GAME_LOGO_URL = "/admin/Uploads/";

	public static final String TOP_URL = "/admin/index.php/App/Api/get_top/act/getIndexPic";

	public static final String ESSENTIAL_URL = "http://appstore.example/admin/index.php/App/Api/special/tid/1";

	public static final String CATEGORY_TAB_URL = "/admin/index.php/App/Api/class_list";

	public static final String WELCOME_PHOTO = "http://appstore.example/admin/index.php/App/Api/welcome_pic";

	public static final String IS_OPEN_MAIN_UI = "is_open_main_ui";

	/**
	 * Evaluated once, when the class is first loaded, from the external storage directory at that
	 * moment.
	 */
	public static final String PHOTO_CACHE = Environment
			.getExternalStorageDirectory() + "/guowan/cache";

	public static final String PICTURE_CACHE = "picture_cache";

	public static final String CATEGORY_TAB = "category_tab";

	public static final String DETAILAPP_KEY = "detailapp";
	
	/**
	 * Same page size as the 10 in MAX_NUM and PAGE_MAX_NUM.
	 */
	public static final String MAX = "10";

	/**
	 * Codes returned by CommonUtils.getNetWorkState.
	 */
	public static final int NONETWORKS = 0;
	public static final int MOBILE = 1;
	public static final int WIFI = 2;
}
