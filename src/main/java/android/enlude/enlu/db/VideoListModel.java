package android.enlude.enlu.db;

import android.enlude.enlu.base.BaseModel;

/**
 * 视频列表数据模型
 */
public class VideoListModel extends BaseModel {
	public String id; //编号
	public String playlist_id; //列表编号
	public String video_id; //视频编号
	public String status; //状态(proper-正常;trash-回收站)
	/**
	 * Position within the playlist; an int that reads 0 when unset.
	 */
	public int index; //顺序索引值(在列表中的位置)
	public long changed; //更改时间
	public long created; //创建时间

}
