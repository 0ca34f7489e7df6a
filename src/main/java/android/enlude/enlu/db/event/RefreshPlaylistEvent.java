/*
 * EventBus message with one flag. addVideo posts it with refresh true after a video is added to a
 * playlist.
 */
package android.enlude.enlu.db.event;

public class RefreshPlaylistEvent {
    private boolean refresh;

    public RefreshPlaylistEvent(boolean refresh) {
        this.refresh = refresh;
    }

    public boolean isRefresh() {
        return refresh;
    }

    public void setRefresh(boolean refresh) {
        this.refresh = refresh;
    }
}
