package android.enlude.enlu.base;

import java.io.Serializable;

/**
 * 数据模型基类。Models travel as Serializable extras. No field is declared here, because Gson
 * rejects a subclass that declares a field of the same name.
 */
public class BaseModel implements Serializable {
}
