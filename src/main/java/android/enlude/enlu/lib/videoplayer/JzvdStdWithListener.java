package android.enlude.enlu.lib.videoplayer;

import android.content.Context;
import android.util.AttributeSet;

import cn.jzvd.JzvdStd;

/**
 * Player that tells its listener when a video has played to the end (not when it is stopped or
 * fails). Jzvd makes copies through the (Context) constructor.
 */
public class JzvdStdWithListener extends JzvdStd {
    private PlayerListener playerListener;

    public interface PlayerListener {
        void onComplete();
    }

    public JzvdStdWithListener(Context context) {
        super(context);
    }

    public JzvdStdWithListener(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlayerListener(PlayerListener playerListener) {
        this.playerListener = playerListener;
    }

    @Override
    public void onAutoCompletion() {
        super.onAutoCompletion();
        // back from fullscreen first, so the listener's next video is set up in the page
        if (screen == SCREEN_FULLSCREEN && CONTAINER_LIST.size() != 0) {
            gotoScreenNormal();
        }
        if (playerListener != null) {
            playerListener.onComplete();
        }
    }
}
