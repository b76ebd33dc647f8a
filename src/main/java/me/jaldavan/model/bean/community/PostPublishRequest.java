/*
 * Holds the form for publishing a post, checks it before sending, and flattens it into name-value
 * request parameters. Callers build it with chained setters, call getErrorMessage to validate, and
 * then call setRequestParam to fill the parameter list. In setRequestParam, the label, the vote
 * options and the photos are each encoded as a JSON array string. Type 0 is validated as text or
 * photos, and other types need content plus vote options. When sending, only type 1 sends vote
 * options and every other type sends photos. The same fields also travel across Android Parcels.
 */
package me.jaldavan.model.bean.community;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import me.jaldavan.model.bean.common.MediaBean;
import me.jaldavan.model.bean.common.NameValuePair;
import me.jaldavan.model.bean.protocol.IRequestParam;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 动态创建实体
 */

public class PostPublishRequest implements Parcelable, IRequestParam {

    public static final Creator<PostPublishRequest> CREATOR = new Creator<PostPublishRequest>() {
        @Override
        public PostPublishRequest createFromParcel(Parcel in) {
            return new PostPublishRequest(in);
        }

        @Override
        public PostPublishRequest[] newArray(int size) {
            return new PostPublishRequest[size];
        }
    };

    private PostLabelBean postLabel;

    private int type;
    /**
     * Defaults to empty so a fresh request has non-null content, but setContent or a Parcel
     * restore can still make it null, which setRequestParam tolerates.
     */
    private String content = "";
    private int anonymous;
    private List<String> vote;
    private List<MediaBean> photos;

    public PostPublishRequest(int type) {
        this.type = type;
    }

    /**
     * Field reads follow the exact order of writeToParcel; photos are rebuilt through
     * MediaBean.CREATOR, so each element comes back as a MediaBean.
     */
    protected PostPublishRequest(Parcel in) {
        postLabel = in.readParcelable(PostLabelBean.class.getClassLoader());
        type = in.readInt();
        content = in.readString();
        anonymous = in.readInt();
        vote = in.createStringArrayList();
        photos = in.createTypedArrayList(MediaBean.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getAnonymous() {
        return anonymous;
    }

    public String getContent() {
        return content;
    }

    /**
     * Returns null when the request is valid, otherwise a user-facing message. Type 0 passes if
     * content is non-empty or at least one photo is present. Any other type needs non-empty
     * content and two or more vote options, so a single option fails with the option-count
     * message.
     */
    public String getErrorMessage() {
        if (type == 0) {//动态
            if (!TextUtils.isEmpty(content) || (photos != null && photos.size() != 0)) {
                return null;
            } else {
                return "内容和图片不能同时为空";
            }
        } else {

            if (TextUtils.isEmpty(content)) {
                return "内容不能为空";
            }

            if (vote == null || vote.size() < 2) {
                return "选项不少于两项";
            }
        }
        return null;
    }

    public String getLabelJson() {
        return "";
    }

    public List<MediaBean> getPhotos() {
        return photos;
    }

    public String getPhotosJson() {
        return "";
    }

    public PostLabelBean getPostLabel() {
        return postLabel;
    }

    public int getType() {
        return type;
    }

    public List<String> getVote() {
        return vote;
    }

    public String getVoteJson() {
        return "";
    }

    public PostPublishRequest setAnonymous(int anonymous) {
        this.anonymous = anonymous;
        return this;
    }

    public PostPublishRequest setContent(String content) {
        this.content = content;
        return this;
    }

    public PostPublishRequest setPhotos(List<MediaBean> photos) {
        this.photos = photos;
        return this;
    }

    public PostPublishRequest setPostLabel(PostLabelBean postLabel) {
        this.postLabel = postLabel;
        return this;
    }

    @Override
    public void setRequestParam(ArrayList<NameValuePair> params) {

        // Type and anonymous are always added, and content is added when non-null, all before any
        // early return below, so they are sent even when vote or photo data is missing.
        params.add(new NameValuePair("type", String.valueOf(type)));

        if (content != null)
            params.add(new NameValuePair("content", content));

        params.add(new NameValuePair("anonymous", String.valueOf(anonymous)));

        // The label goes out as a JSON array holding at most one object, so a null getJson result
        // sends "[]"; a JSONException skips the label parameter entirely.
        if (postLabel != null) {
            try {
                JSONArray array = new JSONArray();
                JSONObject json = postLabel.getJson();
                if (json != null)
                    array.put(json);
                params.add(new NameValuePair("label", array.toString()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        NameValuePair param;

        // A null vote or photo list ends the method without adding that parameter.
        if (type == 1) {

            if (vote == null)
                return;

            String value = null;

            try {
                JSONArray array = new JSONArray();
                // Each option string becomes an object with a content key, so ["A","B"] yields
                // [{"content":"A"},{"content":"B"}].
                for (String item : vote) {
                    JSONObject json = new JSONObject();
                    json.put("content", item);
                    array.put(json);
                }
                value = array.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (value == null)
                return;

            param = new NameValuePair("vote", value);
        } else {

            if (photos == null)
                return;

            JSONArray array = new JSONArray();

            // Photos whose getJsonObject returns null are left out, so the array can be shorter
            // than the list or even empty.
            for (MediaBean mediaBean : photos) {
                JSONObject jsonObject = mediaBean.getJsonObject();
                if (jsonObject != null)
                    array.put(jsonObject);
            }

            String value = array.toString();

            if (value == null)
                return;

            param = new NameValuePair("photo", value);
        }
        params.add(param);
    }

    public PostPublishRequest setType(int type) {
        this.type = type;
        return this;
    }

    public PostPublishRequest setVote(List<String> vote) {
        this.vote = vote;
        return this;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(postLabel, flags);
        dest.writeInt(type);
        dest.writeString(content);
        dest.writeInt(anonymous);
        dest.writeStringList(vote);
        dest.writeTypedList(photos);
    }
}
