package com.valnedor.model;

import java.util.List;

/**
 * 欢迎页图片
 */
public class WelcomePhoto {

	/** 状态 */
	public boolean status;
	/** 资源集合 */
	public List<Photo> asset;
	
	/**
	 * 图片
	 */
	public class Photo {
		/** 图片地址 */
		public String url;
		/** 排序 */
		public int sort;
	}

}
