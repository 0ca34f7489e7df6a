package android.enlude.enlu.lib.videoplayer;

import android.content.Context;
import android.util.AttributeSet;

import cn.jzvd.JzvdStd;

/**
 * List player: plays muted in the list and with sound once it goes fullscreen, muted again when
 * it comes back. Jzvd makes copies through the (Context) constructor.
 */
public class JzvdStdVolumeAfterFullscreen extends JzvdStd {

    public JzvdStdVolumeAfterFullscreen(Context context) {
        super(context);
    }

    public JzvdStdVolumeAfterFullscreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onPrepared() {
        // set before super starts playback, so no sound leaks in the list
        applyVolume(screen == SCREEN_FULLSCREEN);
        super.onPrepared();
    }

    @Override
    public void setScreenFullscreen() {
        super.setScreenFullscreen();
        applyVolume(true);
    }

    @Override
    public void setScreenNormal() {
        super.setScreenNormal();
        applyVolume(false);
    }

    private void applyVolume(boolean sound) {
        // null before the first startVideo
        if (mediaInterface != null) {
            float volume = sound ? 1f : 0f;
            mediaInterface.setVolume(volume, volume);
        }
    }
}
