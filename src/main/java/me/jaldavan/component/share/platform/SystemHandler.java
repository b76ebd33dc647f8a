/*
 * Shares text through Android's system chooser with a plain-text ACTION_SEND intent; it never
 * calls the listener and ignores activity results.
 */
package me.jaldavan.component.share.platform;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;

import me.jaldavan.component.share.ShareListener;
import me.jaldavan.component.share.ShareRequest;

/**
 * 系统默认分享处理类
 */
public class SystemHandler extends ShareHandler {

    public SystemHandler(Activity activity) {
        super(activity);
    }

    @Override
    public void share(@NonNull ShareRequest share, @NonNull ShareListener listener) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // A space joins title and description, and the url is appended with no separator; a null
        // part appears as "null".
        intent.putExtra(Intent.EXTRA_TEXT, share.getTitle() + " " + share.getDescription()
                + share.getUrl());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        share.getActivity().startActivity(Intent.createChooser(intent, ""));
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
    }
}
