/*
 * Plain record pairing a content text with a float amount and a timestamp.
 */
package android.enlude.enlu.db;

import android.enlude.enlu.base.BaseModel;

public class FlowModel extends BaseModel {
    public String content;
    public float amount;
    public long created;
}
