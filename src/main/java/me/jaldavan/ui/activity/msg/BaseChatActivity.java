package me.jaldavan.ui.activity.msg;

import android.os.Bundle;

import java.util.ArrayList;

import me.jaldavan.R;
import me.jaldavan.widget.font.TextView;

/**
 * Base of the one-to-one chat screen. The chat itself (input, panels, sending, history) is
 * ChatActivity2; this adds the title view the chat screen names and sending shared images.
 */
public abstract class BaseChatActivity extends ChatActivity2 {

    protected TextView titleView3;

    @Override
    protected void setupActivity(Bundle savedInstanceState) {
        super.setupActivity(savedInstanceState);
        // Looked up before initData, whose view setup already hands the title to subclasses.
        titleView3 = findViewById(R.id.tv_title);
    }

    /**
     * Sends the local image files in the given order.
     */
    protected void sendImages(ArrayList<String> imagePaths) {
        addImagePaths(imagePaths);
    }
}
