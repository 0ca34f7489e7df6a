package android.enlude.enlu.db;

import android.enlude.enlu.base.BaseModel;

/**
 * 版本数据模型
 */
public class VersionModel extends BaseModel {
	public int code; //版本码
	public String name; //版本名
	public String file; //文件地址(安卓是文件地址)
	public String intro; //发行说明
	/**
	 * force defaults to false, so an unset flag means the update is optional.
	 */
	public boolean force; //是否强制更新
	public int length; //文件大小
	public long released; //发行时间

}
