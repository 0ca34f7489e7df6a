package android.enlude.enlu.db;

import android.enlude.enlu.base.BaseModel;

/**
 * 银行数据模型
 */
public class BankModel extends BaseModel {
    /**
     * Every field is public and starts null; nothing here checks values.
     */
    public String id; //编号
    public String name; //名称
    public String code; //代码
    public String icon; //图标
    public String type; //类别

}
