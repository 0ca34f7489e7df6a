package android.enlude.enlu.db;

import android.enlude.enlu.base.BaseModel;

/**
 * 文章数据模型
 */
public class PaperModel extends BaseModel {
    /**
     * Unlike most models here, an article carries no id field.
     */
    public String title; //标题
    public String summary; //简介
    public String content; //内容
    public long created; //时间

}
