/*
 * Describes one gateway option with a title, intro and icon, selected by its key string.
 */
package android.enlude.enlu.db;

import android.enlude.enlu.base.BaseModel;

public class GatewayModel extends BaseModel {
    public int index;
    public String key; //网关(wechat-微信; alipay-支付宝;)
    public String title; //名称
    public String intro; //说明
    public String icon; //图标
}
