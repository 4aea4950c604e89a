/*
 * Converts between a comma-separated tag string and a list of tags, in both directions.
 */
package com.valnedor.ui.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 转为集合或字符串的方法类
 * 
 *
 */
public class StringUtils {

	/**
	 * 根据字符串加逗号拆分成list集合
	 * 
	 * @param tagName
	 * @return
	 */
	public static List<String> getStringList(String tagName) {
		List<String> tagNames = new ArrayList<>();
		// split drops trailing empty pieces, so "a,b," gives [a, b], while "" gives a single empty
		// string.
		String[] split = tagName.split(",");
		for (int i = 0; i < split.length; i++) {
			tagNames.add(split[i]);
		}
		return tagNames;
	}

	/***
	 * 根据集合拆分成一个String并用逗号隔开
	 * 
	 * @param tags_name
	 * @return
	 */
	public static String getString(List<String> tags_name) {
		StringBuffer stringBuffer = new StringBuffer();
		for (int i = 0; i < tags_name.size(); i++) {
			// Adds a comma after every element except the last, so [a, b] gives "a,b" and an empty
			// list gives "".
			if (i == tags_name.size() - 1) {
				stringBuffer.append(tags_name.get(i));
			} else {
				stringBuffer.append(tags_name.get(i) + ",");
			}
		}

		return stringBuffer.toString();
	}

}
