package android.enlude.enlu.db;

import android.enlude.enlu.base.BaseModel;

/**
 * 帮助数据模型
 */
public class HelpModel extends BaseModel {
    public String id; //编号
    public String title; //标题
    public String summary; //摘要
    public String image; //图片
    public String content; //内容
    /**
     * The date is kept as a long number and reads 0 when unset.
     */
    public long created; //日期
}
