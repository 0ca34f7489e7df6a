package android.enlude.enlu.db;

import android.enlude.enlu.base.BaseModel;

/**
 * 文件数据模型
 */
public class FileModel extends BaseModel {
    public String quality; //画质
    public String mode; //模式(标清，高清)
    public String file; //文件地址
    /**
     * length is a long, so sizes beyond the int range fit.
     */
    public long length; //文件大小

}
