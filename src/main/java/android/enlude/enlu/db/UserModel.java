package android.enlude.enlu.db;

import android.enlude.enlu.base.BaseModel;

/**
 * 用户数据模型
 */
public class UserModel extends BaseModel {
    public String id; //编号
    public FollowModel follow;
    public CountModel count; //计数器
    public String type; //类别(normal-普通会员;google-渠道会员)
    public String name; //名称
    public String avatar; //头像
    public String gender; //性别
    public String mobile; //手机
    public String email; //邮箱
    public String verify; //是否实名认证(yes-认证通过;no-未认证过)
    public VIPModel vip; //vip


    /**
     * True only when a vip object exists and its valid flag is set; a null vip counts as not VIP.
     */
    public boolean isVipAndValid(){
        return vip!=null && vip.valid;
    }


}
