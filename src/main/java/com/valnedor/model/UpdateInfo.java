/*
 * A plain holder for update details, with public fields filled elsewhere and a toString that
 * prints all five; a null field prints as "null".
 */
package com.valnedor.model;

public class UpdateInfo {
	
		/** 应用名称 */
		public String app_name;
		/** 版本号 */
		public String app_version;
		/** 创建时间 */
		public String create_time;
		/** 应用地址 */
		public String path;
		/** 备注 */
		public String remark;
		
		@Override
		public String toString() {
			return "UpdateInfo [app_name=" + app_name + ", app_version="
					+ app_version + ", create_time=" + create_time + ", path="
					+ path + ", remark=" + remark + "]";
		}

}
