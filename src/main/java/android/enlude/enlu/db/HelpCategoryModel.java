/*
 * Groups help entries under one named category; helps stays null until something assigns a list.
 */
package android.enlude.enlu.db;

import android.enlude.enlu.base.BaseModel;

import java.util.List;

/**
 * 帮助类别数据模型
 */
public class HelpCategoryModel extends BaseModel {
    public String id; //编号
    public String name; //名称
    public String image; //图片
    public List<HelpModel>  helps; //列表
}
