/*
 * A plain holder for one header picture: the image path loaded into the pager and a link for
 * clicks.
 */
package com.valnedor.ui.handpick;

/**
 * 精选页顶部图片信息
 */
public class PictureInfo {

	private String path;// 图片地址
	private String url;// 点击链接

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
