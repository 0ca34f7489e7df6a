/*
 * Event type with a single private refresh flag and no accessors.
 */
package android.enlude.enlu.db.event;

public class ToMyVideoActivityEvent {

    private boolean refresh;
}
