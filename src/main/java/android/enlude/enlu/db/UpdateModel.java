/*
 * Wraps version details and client details together in one update payload object.
 */
package android.enlude.enlu.db;

import android.enlude.enlu.base.BaseModel;

/**
 * 升级数据模型
 */
public class UpdateModel extends BaseModel {
    private static final long serialVersionUID = 1L;
    public VersionModel version;
    public ClientModel client;

}
