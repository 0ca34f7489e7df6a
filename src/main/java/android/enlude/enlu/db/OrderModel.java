package android.enlude.enlu.db;

import android.enlude.enlu.base.BaseModel;

/**
 * 订单数据模型
 */
public class OrderModel extends BaseModel {
    public String id; //编号
    public String name; //名称
    public float price; //单价(实际价钱)
    public float payment; //付款(历史支付金额)
    public float deduct; //扣款(历史抵扣金额)
    /**
     * process, accept and reject are also used by WithdrawModel.state; new appears only here.
     */
    public String state; //状态(new-新建;process-处理中;accept-已接受;reject-已拒绝)
    public String ioskey; //ios密钥
    public long created; //创建时间

}
