/*
 * A selectable label that is either a section title or an ordinary entry, identified by its name.
 * It extends BaseSelectedBean, so parcelling runs the superclass part first and then its own
 * fields. ModelId is served by an objectId derived lazily from the name. equals and hashCode use
 * the title flag and the name, and ignore objectId and the selection state.
 */
package me.jaldavan.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;

import me.jaldavan.model.bean.common.BaseSelectedBean;
import me.jaldavan.model.bean.protocol.ModelId;

public class SampleLabelBean extends BaseSelectedBean implements Parcelable, ModelId {
    private boolean isTitle;
    private String name;
    private long objectId;

    protected SampleLabelBean(Parcel in) {
        // The superclass reads first, matching writeToParcel, which calls super.writeToParcel
        // before writing these three fields in the same order.
        super(in);
        isTitle = in.readByte() != 0;
        name = in.readString();
        objectId = in.readLong();
    }

    public static final Creator<SampleLabelBean> CREATOR = new Creator<SampleLabelBean>() {
        @Override
        public SampleLabelBean createFromParcel(Parcel in) {
            return new SampleLabelBean(in);
        }

        @Override
        public SampleLabelBean[] newArray(int size) {
            return new SampleLabelBean[size];
        }
    };

    public SampleLabelBean() {
        
    }

    public SampleLabelBean(boolean isTitle, String name) {
        this.isTitle = isTitle;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public long getObjectId() {
        // 0 means not yet computed. The name's hashCode is then cached. A null name leaves 0, so
        // the computation is retried on every call until a name exists. A later setName does not
        // refresh the cached value.
        if (objectId == 0) {
            if (name != null) {
                objectId = name.hashCode();
            }
        }
        return objectId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        SampleLabelBean that = (SampleLabelBean) o;

        // A title and a plain entry with the same name are not equal.
        if (isTitle != that.isTitle) {
            return false;
        }
        return name != null ? name.equals(that.name) : that.name == null;

    }

    /**
     * Overridden only to carry the annotation, so fastjson leaves the selection state out of
     * serialized output while the value is still read from the superclass.
     */
    @Override
    @JSONField(serialize = false)
    public boolean isSelected() {
        return super.isSelected();
    }

    public boolean isTitle() {
        return isTitle;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTitle(boolean title) {
        isTitle = title;
    }

    @Override
    public int hashCode() {
        // For example, a title gives 31 plus the name's hash, and a non-title gives just the
        // name's hash.
        int result = (isTitle ? 1 : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte((byte) (isTitle ? 1 : 0));
        dest.writeString(name);
        dest.writeLong(objectId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
