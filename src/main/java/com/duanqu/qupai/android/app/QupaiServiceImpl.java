/*
 * Builds and launches the recording screen from a stored EditorCreateInfo. The create info is set
 * through the nested Builder and kept for the life of the service. Each showRecordPage call makes
 * an Intent for VideoActivity carrying the create info's file URI and extras, binds the session
 * creator through SessionIntentBinder, and starts it for a result. The Fragment overload first
 * rewrites duration, next intent and thumbnail size on that same shared create info, so the values
 * it sets are still there for any later call on either overload.
 */
package com.duanqu.qupai.android.app;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

import com.duanqu.qupai.VideoActivity;
import com.duanqu.qupai.engine.session.SessionIntentBinder;
import com.duanqu.qupai.recorder.EditorCreateInfo;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

public class QupaiServiceImpl implements Serializable {
    private final EditorCreateInfo _CreateInfo;
    public QupaiServiceImpl(Builder builder){
        _CreateInfo = builder._CreateInfo;

    }



    public EditorCreateInfo getCreateInfo() {return _CreateInfo;}

    public void showRecordPage(Activity activity, int requestCode){
        Intent intent=new Intent(activity, VideoActivity.class);
        intent.setData(_CreateInfo.getFileUri());
        _CreateInfo.putExtra(intent);
        // The Intent returned by SessionIntentBinder.apply is the one started, so the result is
        // reassigned instead of using the earlier reference.
        intent= SessionIntentBinder.apply(intent,EditorCreateInfo.VideoSessionCreator.class, _CreateInfo.get_SessionCreateInfo());
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Fragment请求录制界面
     */
    public void showRecordPage(Fragment fragment, int requestCode){
        // TimeUnit.SECONDS.toNanos(8) is 8,000,000,000 ns. These setters act on the one
        // EditorCreateInfo held by this service, not on a copy made for this call.
        _CreateInfo.setDurationNano(TimeUnit.SECONDS.toNanos(8));
        _CreateInfo.setNextIntent(null);
        _CreateInfo.setOutputThumbnailSize(240,427);
        Intent intent=new Intent(fragment.getActivity(), VideoActivity.class);
        intent.setData(_CreateInfo.getFileUri());
        _CreateInfo.putExtra(intent);
        intent= SessionIntentBinder.apply(intent,EditorCreateInfo.VideoSessionCreator.class, _CreateInfo.get_SessionCreateInfo());
        fragment.startActivityForResult(intent,requestCode);
    }


	/**
	 * build() does not check for a missing create info; without setEditorCreateInfo the service
	 * holds null and showRecordPage throws NullPointerException at getFileUri.
	 */
	public static final class Builder{
        EditorCreateInfo _CreateInfo;
        public Builder setEditorCreateInfo(EditorCreateInfo info){_CreateInfo=info;return this;}

        public QupaiServiceImpl build(){
            return new QupaiServiceImpl(this);
        }
    }
}
