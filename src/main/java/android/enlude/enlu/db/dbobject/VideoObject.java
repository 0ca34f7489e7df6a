/*
 * Persists locally tracked videos per user through ActiveAndroid, storing the URL, local path,
 * download progress and watch time in the video table. Rows are looked up by the indexed userId
 * and videoId pair, and both static queries are scoped to one user.
 */
package android.enlude.enlu.db.dbobject;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "video")
public class VideoObject extends Model {
    @Column(name = "videoId", index = true)
    public String videoId;
    @Column(name = "userId", index = true)
    public String userId;
    @Column(name = "title")
    public String title;
    @Column(name = "url")
    public String url;
    @Column(name = "cover")
    public String cover;
    @Column(name = "autherName")
    public String autherName;
    @Column(name = "duration")
    public float duration; // 视频时长
    @Column(name = "size")
    public float size; // 视频大小
    @Column(name = "progress")
    public float progress; // 下载进度
    @Column(name = "watchDuration")
    public float watchDuration; // 观看时长
    @Column(name = "path")
    public String path; // 本地路径
    @Column(name = "downloaded")
    public long downloaded; // 下载时间
    @Column(name = "created")
    public long created; // 创建时间

    /**
     * Returns the first row matching both ids, or null when that user has no row for the video.
     */
    public static VideoObject getItem(String userId, String videoId) {
        return new Select().from(VideoObject.class).where("userId = ? and videoId = ?", userId, videoId).executeSingle();
    }

    /**
     * Sorts newest first by created; the list is empty when the user has no rows.
     */
    public static List<VideoObject> getAll(String userId) {
        return new Select().from(VideoObject.class).where("userId = ?", userId).orderBy("created DESC").execute();
    }

}
