/*
 * Event holding a refresh flag and a payed flag, both of which setters can change after
 * construction.
 */
package android.enlude.enlu.db.event;

public class RefreshUserEvent {
    private boolean refresh;
    private boolean payed;

    /**
     * Leaves payed at its default false, for events that only request a refresh.
     */
    public RefreshUserEvent(boolean refresh) {
        this.refresh = refresh;
    }

    public RefreshUserEvent(boolean refresh,boolean payed){
        this.refresh = refresh;
        this.payed = payed;
    }

    public boolean isRefresh() {
        return refresh;
    }

    public void setRefresh(boolean refresh) {
        this.refresh = refresh;
    }

    public boolean isPayed() {
        return payed;
    }

    public void setPayed(boolean payed) {
        this.payed = payed;
    }
}
