package android.enlude.enlu.db;

import android.enlude.enlu.base.BaseModel;

/**
 * 设备数据模型
 */
public class DeviceModel extends BaseModel {
    public String id; //编号
    public String uuid; //设备标识(通常是IMEI或UDID)
    public String name; //设备名称(通常是主机名)
    public String os; //操作系统(apple-苹果;android-安卓)
    public String ver; //操作版本(8.0,5.0)
    public String brand; //设备品牌(通常是apple,android)
    public String model; //设备型号(通常是iPhone6p,C78)
    public String verName; //版本名称(通常是UI版本名称)
    /**
     * created is the first install time and changed the last upgrade time; both are longs that
     * read 0 when unset.
     */
    public long created; //创建时间(即初装时间)
    public long changed; //更改时间(即升级时间)

}
