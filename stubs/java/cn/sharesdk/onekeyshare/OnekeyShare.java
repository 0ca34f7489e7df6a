// Stand-in for ShareSDK's OnekeyShare (cn.sharesdk.onekeyshare.OnekeyShare): the customize callback
// fills the parameters, then Android's share chooser (ACTION_SEND) gets the title, text and link.
package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import cn.sharesdk.framework.Platform;

public class OnekeyShare {
    // The one platform here: the system share sheet.
    private static final String SYSTEM_PLATFORM = "System";

    private ShareContentCustomizeCallback customizeCallback;

    public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
        customizeCallback = callback;
    }

    /**
     * ShareSDK's OnekeyShare shows its own grid of platforms. Here the callback runs once with a
     * "System" platform, then Android's chooser opens, and the image and title URLs go unused.
     */
    public void show(Context context) {
        Platform.ShareParams params = new Platform.ShareParams();
        if (customizeCallback != null) {
            customizeCallback.onShare(new Platform(SYSTEM_PLATFORM), params);
        }

        // 文字后面换行接链接
        StringBuilder text = new StringBuilder();
        if (params.getText() != null) {
            text.append(params.getText());
        }
        if (params.getUrl() != null) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(params.getUrl());
        }

        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, params.getTitle());
        send.putExtra(Intent.EXTRA_TEXT, text.toString());
        Intent chooser = Intent.createChooser(send, params.getTitle());
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}
