package android.enlude.enlu.db;

import android.enlude.enlu.base.BaseModel;

/**
 * 客户端数据模型
 */
public class ClientModel extends BaseModel {
	/**
	 * The os codes are the same as in DeviceModel.os: apple, android.
	 */
	public String os; //操作系统(apple-苹果;android-安卓)
	public String pkg; //应用包名
	public String name; //应用名称
	public String url; //应用网址

}
