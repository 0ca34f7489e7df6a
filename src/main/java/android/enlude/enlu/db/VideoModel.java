/*
 * Carries one video's metadata, owner, counters, like state and file list as public fields, and
 * maps the state code to a Chinese display label. It keeps two separate status fields: state
 * follows review and transcoding, while status marks whether the video sits in the trash.
 */
package android.enlude.enlu.db;

import android.enlude.enlu.base.BaseModel;

import java.util.List;

/**
 * 视频数据模型
 */
public class VideoModel extends BaseModel {
	public String id; //编号
	public UserModel user; //用户
	public CountModel count; //计数器
	public LikeModel like; //赞踩
	public String category_id; //类别(视频所属分类)
	public String path; //路径(用户所在位置)
	public boolean original; //是否原创
	public float longitude; //经度(用户所在位置)
	public float latitude; //纬度(用户所在位置)
	public String title; //标题
	public String cover; //封面
	public String quality; //画质(流畅，标清，高清，超清，原画)
	public String privacy; //隐私(public-公开;private-私密;profit-收益)
	public String state; //状态(pending-待审核;progress-转码中;online-上线中;offline-已下线;accept-审核通过;reject-已拒绝)
	public float width; //尺寸(宽度)
	public float height; //尺寸(高度)
	public long duration; //时长(毫秒)
	public String intro; //简介
	public String status; //状态(proper-正常;trash-回收站)
	public List<FileModel> files; //文件列表
	public String file; //文件
	public String mode; //模式
	public int length;
	public long changed; //更改时间(该对象最后修改时间,其变化表明该对象经过处理转换等)
	public long created; //创建时间

	/**
	 * Each comparison puts the literal first, so a null state falls through to 未知状态 instead of
	 * throwing; for example "online" gives 上线中, and an unlisted code such as "trash" also gives
	 * 未知状态.
	 */
	public String getStateName() {
		if ("accept".equals(state)) {
			return "审核通过";
		} else if ("offline".equals(state)) {
			return "已下线";
		} else if ("online".equals(state)) {
			return "上线中";
		} else if ("pending".equals(state)) {
			return "待审核";
		} else if ("progress".equals(state)) {
			return "转码中";
		} else if ("reject".equals(state)) {
			return "已拒绝";
		} else {
			return "未知状态";
		}
	}

}
