package android.enlude.enlu.db;

import android.enlude.enlu.base.BaseModel;

/**
 * 搜索数据模型
 */
public class SearchModel extends BaseModel {
	public String id; //编号
	public String type; //类别(user-用户;video-视频;playlist-列表;paper-文章)
	public String title; //标题
	public String cover; //封面
	public String intro; //简介
	/**
	 * In milliseconds, as in VideoModel.duration; 90000 means 1:30.
	 */
	public long duration; //时长(毫秒)
	public long created; //创建时间
	public UserModel user; //用户
	public CountModel count; //统计

}
