/*
 * Immutable asset reference made of a type and an id. Jackson builds it from a URI string whose
 * type and id query parameters are parsed with -1 as the fallback, and writes it back as the
 * string from getValue; equality compares both fields.
 */
package com.duanqu.qupai.asset;

import android.net.Uri;

import com.duanqu.qupai.common.UriQueryUtil;
import com.duanqu.qupai.model2.MVMusicHelper;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;

public final class AssetRef implements Serializable {

    public final int type;
    public final int id;

    public AssetRef(int type, int id) {
        this.type = type;
        this.id = id;
    }

    public AssetRef(Asset a) {
        this(a.getType(), (int) a.getID());
    }

    @JsonCreator
    public static AssetRef fromURI(String uri) {
        Uri u = Uri.parse(uri);
        int type = UriQueryUtil.getQueryI(u, "type", -1);
        int id = UriQueryUtil.getQueryI(u, "id", -1);
        return new AssetRef(type, id);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AssetRef)) {
            return false;
        }
        AssetRef a = (AssetRef) o;
        return a.id == id && a.type == type;
    }

    /**
     * Puts the type in the high 32 bits, but a negative id sign-extends over them, e.g. type 3
     * with id -1 gives -1.
     */
    public long getUID() {
        return ((long) type) << 32 | id;
    }

    @JsonValue
    public String getValue() {
        return MVMusicHelper.formatAssetURI(type, id);
    }

    @Override
    public int hashCode() {
        // Equal refs give equal hashes; ids above 65535 overlap the shifted type bits.
        return type << 16 | id;
    }
}
