/*
 * Carries follow-relationship state as public fields, with no behaviour of its own.
 */
package android.enlude.enlu.db;

import android.enlude.enlu.base.BaseModel;

/**
 * 关注数据模型
 */
public class FollowModel extends BaseModel {
    public boolean mutual; //是否互相关注
    public long created; //关注时间

}
