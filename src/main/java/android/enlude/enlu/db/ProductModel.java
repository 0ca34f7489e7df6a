package android.enlude.enlu.db;

import android.enlude.enlu.base.BaseModel;

/**
 * 产品数据模型
 */
public class ProductModel extends BaseModel {
    public String id; //编号
    public int index; //排序索引
    public String key; //关键字
    public String name; //名称
    public float price; //价格(人民币)
    /**
     * Face value before discount; compare it with price to show the saving.
     */
    public float value; //面值(打折前的价格)
    public String intro; //简介
    public long created; //创建时间

}
