package android.enlude.enlu.db;

import android.enlude.enlu.base.BaseModel;

/**
 * 消息数据模型
 */
public class MessageModel extends BaseModel {
	public String id; //编号
	/**
	 * Shares the like and dislike codes with LikeModel.attitude, plus notice, digest and comment.
	 */
	public String type; //类别(notice-公告;digest-摘要;comment-评论;like-点赞;dislike-踩)
	public String state; //状态
	public String data_id; //数据编号
	public String title; //标题
	public String summary; //摘要
	public String icon; //图标
	public String content; //内容
	public long created; //创建时间
	public long sended; //发送时间

}
