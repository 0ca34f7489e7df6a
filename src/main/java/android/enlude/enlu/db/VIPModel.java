/*
 * UserModel.isVipAndValid reads only valid here, never the expired timestamp.
 */
package android.enlude.enlu.db;

import android.enlude.enlu.base.BaseModel;

/**
 * vip数据模型
 */
public class VIPModel extends BaseModel {
    public boolean valid; //是否合法性(指的是到期时间是否有效)
    public long renewed; //续期时间
    public long expired; //到期时间

}
