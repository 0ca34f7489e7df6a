package android.enlude.enlu.db;

import android.enlude.enlu.base.BaseModel;

/**
 * 提现数据模型
 */
public class WithdrawModel extends BaseModel {
    public String id; //编号
    public float amount; //金额
    public float commission; //佣金
    public float payment; //付款
    /**
     * balance, not amount, is labelled the real withdrawal; amount, commission and payment are
     * separate floats.
     */
    public float balance; //余额(实际提现)
    public String name; //名称
    public String account; //帐号
    public String branch; //支行
    public String state; //状态(process-提现中;accept-已通过;reject-已拒绝)
    public long created; // 创建时间

}
