/*
 * EventBus message with one flag, which subscribers read through isRefresh to decide whether to
 * reload a video list.
 */
package android.enlude.enlu.db.event;

public class RefreshVideolistEvent {
    private boolean refresh;

    public RefreshVideolistEvent(boolean refresh) {
        this.refresh = refresh;
    }

    public boolean isRefresh() {
        return refresh;
    }

    public void setRefresh(boolean refresh) {
        this.refresh = refresh;
    }
}
