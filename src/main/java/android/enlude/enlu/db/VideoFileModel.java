package android.enlude.enlu.db;

import android.enlude.enlu.base.BaseModel;

/**
 * 视频文件数据模型
 */
public class VideoFileModel extends BaseModel {
	public String id; //编号
	public String video_id; //视频编号
	/**
	 * These codes differ from VideoModel.state: finish and error here, with no online or offline.
	 */
	public String status; //状态(pending-待分析;progress-转码中;finish-已完成;error-已出错)
	public String quality; // 画质(流畅，标清，高清，超清，原画)
	public String file; //文件
	public long length; //文件大小
	public long changed; //更改时间
	public long created; //创建时间

}
