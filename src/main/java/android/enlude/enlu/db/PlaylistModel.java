package android.enlude.enlu.db;

import android.enlude.enlu.base.BaseModel;

/**
 * 列表数据模型
 */
public class PlaylistModel extends BaseModel {
	public String id; //编号
	public UserModel user; //用户
	public CountModel count; //计数器
	public String name; //名称
	public String cover; //封面
	public String intro; //简介
	public String privacy; //隐私(public-公开;private-私密;profit-收益)
	/**
	 * These codes are a subset of VideoModel.state, without accept and progress.
	 */
	public String status; //状态(offline-下线;online-上线;pending-待确认;reject-已拒绝)
	public long changed; //修改时间
	public long created; //创建时间

}
