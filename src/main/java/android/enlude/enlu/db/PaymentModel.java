/*
 * Holds one payment record; params is an untyped Map, while result maps strings to strings.
 */
package android.enlude.enlu.db;

import android.enlude.enlu.base.BaseModel;

import java.util.Map;

public class PaymentModel extends BaseModel {
    public String id;
    public float amount;
    public String payno;
    public String wayno; //类别(wechat-微信;alipay-支付宝)
    public long created; //日期
    public Map params;
    public Map<String,String> result;
}
