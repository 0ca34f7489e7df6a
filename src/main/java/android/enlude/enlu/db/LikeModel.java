/*
 * Records a like or dislike attitude together with the time it was set.
 */
package android.enlude.enlu.db;

import android.enlude.enlu.base.BaseModel;

/**
 * 赞踩数据模型
 */
public class LikeModel extends BaseModel {
	public String attitude; //态度(like-赞;dislike-踩)
	public long timestamp; //时间戳

}
