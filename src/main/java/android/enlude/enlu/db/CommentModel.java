package android.enlude.enlu.db;

import android.enlude.enlu.base.BaseModel;

/**
 * 评论数据模型
 */
public class CommentModel extends BaseModel {
    public String id; //编号
    public UserModel commenter; //评论者
    /**
     * Nested counter object; null until assigned, so check before reading likes.
     */
    public CountModel count; //计数器(点赞数,踩数)
    public String content; //评论内容
    public long created; //创建时间

}
