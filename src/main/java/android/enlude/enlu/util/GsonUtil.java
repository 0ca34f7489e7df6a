package android.enlude.enlu.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Gson工具
 */
public class GsonUtil {
    public static Gson gson = new Gson();

    /**
     * json转对象
     */
    public static <T> T GsonToBean(String gsonString, Class<T> cls) {
        return gson.fromJson(gsonString, cls);
    }

    /**
     * json数组转列表。The element type is built at run time, since a TypeToken of List<T> would
     * lose T.
     */
    public static <T> List<T> GsonToList(String gsonString, Class<T> cls) {
        return gson.fromJson(gsonString, TypeToken.getParameterized(List.class, cls).getType());
    }
}
