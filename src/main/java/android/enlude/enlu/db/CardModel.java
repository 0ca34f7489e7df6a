package android.enlude.enlu.db;

import android.enlude.enlu.base.BaseModel;

/**
 * 银行卡数据模型
 */
public class CardModel extends BaseModel {
    public String id; //编号
    public String name;	//名称
    public String account; //帐号
    /**
     * Nested bank object; null until assigned, so check before reading it.
     */
    public BankModel bank; //银行
    public String branch; //支行
    public String type; //类别(credit-信用卡;debit-储蓄卡;wallet-钱包)
    public String remark; //备注

}
