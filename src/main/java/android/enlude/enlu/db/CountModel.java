package android.enlude.enlu.db;

import android.enlude.enlu.base.BaseModel;

/**
 * 计数器数据模型
 */
public class CountModel extends BaseModel {
    /**
     * Plain int counters default to 0, so an unset count reads as zero, not as missing.
     */
    public int comments; //评论数(多少人评论该对象)
    public int dislikes; //踩数(多少人踩了该对象)
    public int fans; //粉丝数(多少人关注该用户)
    public int follows; //关注数(该用户关注了多少用户)
    public int likes; //点赞数(多少人赞了该对象)
    public int playlists; //列表数(用户创建的播放列表数)
    public int videos; //视频数(用户创建的视屏数)
    public int views; //浏览数(多少人浏览了该对象)
}
