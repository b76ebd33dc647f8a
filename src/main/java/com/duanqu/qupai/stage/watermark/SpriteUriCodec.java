/*
 * Converts sprites to and from URIs of the "sprite" scheme. The host names the sprite kind, and
 * query parameters hold width, height and the kind's own fields. decode dispatches on the host and
 * fills a new sprite, using fallbacks for absent numeric, boolean and alignment values. Each
 * encode overload starts from a builder with scheme and size, adds its kind's fields and then sets
 * the authority.
 */
package com.duanqu.qupai.stage.watermark;

import android.net.Uri;
import android.text.Layout;

import com.duanqu.qupai.common.UriQueryUtil;
import com.duanqu.qupai.stage.sprite.BitmapSprite;
import com.duanqu.qupai.stage.sprite.Sprite;
import com.duanqu.qupai.stage.sprite.TextBoxSprite;
import com.duanqu.qupai.stage.sprite.TextLineSprite;
import com.duanqu.qupai.stage.sprite.TextSprite;

public class SpriteUriCodec {
    public static final String SCHEME = "sprite";

    /**
     * These go in the URI host, and decode matches them exactly.
     */
    public static final String MODE_BITMAP   = "bitmap";
    public static final String MODE_TEXT_BOX = "text-box";
    public static final String MODE_TEXT_LINE = "text-line";

    public static final String KEY_WIDTH = "width";
    public static final String KEY_HEIGHT= "height";

    public static final String KEY_SRC = "src";
    public static final String KEY_ROUND= "round";

    public static final String KEY_TEXT = "text";
    public static final String KEY_FONT_FAMILTY = "font-family";

    public static final String KEY_TEXT_COLOR = "color";
    public static final String KEY_TEXT_STROKE_COLOR = "text-stroke-color";
    public static final String KEY_TEXT_ALIGNEMNT = "text-align";

    public static Sprite decode(Uri uri)  {
        final String mode = uri.getHost();
        if (MODE_BITMAP.equals(mode)) {
            return decodeBitmapSprite(uri);
        } else if (MODE_TEXT_BOX.equals(mode)) {
            return decodeTextBoxSprite(uri);
        } else if (MODE_TEXT_LINE.equals(mode)){
            return decodeTextLineSprite(uri);
        } else {
            throw new IllegalArgumentException("invalid sprite uri: " + uri);
        }
    }

    /**
     * An absent round reads as false, and an absent src stays null.
     */
    private static  BitmapSprite decodeBitmapSprite(Uri u){
        final BitmapSprite sprite = new BitmapSprite();
        decodeSprite(u,sprite);

        sprite.src = u.getQueryParameter(KEY_SRC );
        sprite.round = UriQueryUtil.getQueryB(u,KEY_ROUND,false);

        return sprite;
    }

    /**
     * 0 is passed as the fallback for a missing width or height.
     */
    private static void decodeSprite(Uri uri,Sprite sprite){
        sprite.width = UriQueryUtil.getQueryI(uri,KEY_WIDTH,0);
        sprite.height = UriQueryUtil.getQueryI(uri,KEY_HEIGHT,0);

    }

    private static TextBoxSprite decodeTextBoxSprite(Uri u){

        TextBoxSprite sprite = new TextBoxSprite();
        decodeTextSprite(u,sprite);

        return sprite;
    }

    private static TextLineSprite decodeTextLineSprite(Uri u) {

        TextLineSprite sprite = new TextLineSprite();

        decodeTextSprite(u,sprite);

        return sprite;

    }

    /**
     * Reads the size first, then the text fields; an absent text or font stays null.
     */
    private static void decodeTextSprite(Uri u,TextSprite sprite){
        decodeSprite(u,sprite);
        sprite.text = u.getQueryParameter(KEY_TEXT);
        sprite.fontFamily = u.getQueryParameter(KEY_FONT_FAMILTY);

        sprite.textColor       = UriQueryUtil.getQueryI(u,KEY_TEXT_COLOR,0xFF000000);
        sprite.textStrokeColor = UriQueryUtil.getQueryI(u,KEY_TEXT_STROKE_COLOR,0x00000000);
        sprite.textAlignment =
                UriQueryUtil.getQueryE(u,KEY_TEXT_ALIGNEMNT, Layout.Alignment.ALIGN_CENTER);

    }




    /**
     * Setting the authority after the parameters does not change the result, since Uri.Builder
     * stores scheme, authority and query separately.
     */
    public static Uri encode(BitmapSprite sprite) {
        final Uri.Builder ub = encodeSprite(sprite);

        ub.authority(MODE_BITMAP);

        ub.appendQueryParameter(KEY_SRC,sprite.src);
        ub.appendQueryParameter(KEY_ROUND,Boolean.toString(sprite.round));

        return ub.build();
    }

    public static Uri encode(TextBoxSprite sprite) {
        final Uri.Builder ub = encodeTextSprite(sprite);

        ub.authority(MODE_TEXT_BOX);

        return ub.build();
    }

    public static Uri encode(TextLineSprite sprite ){
        final Uri.Builder up = encodeTextSprite(sprite);

        up.authority(MODE_TEXT_LINE);

        return up.build();
    }

    private static Uri.Builder encodeSprite(Sprite sprite){
        final Uri.Builder ub = new Uri.Builder();

        ub.scheme(SCHEME);
        ub.appendQueryParameter(KEY_WIDTH, Integer.toString(sprite.width));
        ub.appendQueryParameter(KEY_HEIGHT, Integer.toString(sprite.height));
        return ub;
    }

    /**
     * textAlignment must be non-null: its enum constant name, such as ALIGN_CENTER, is what gets
     * written.
     */
    private static Uri.Builder encodeTextSprite(TextSprite sprite){
        final Uri.Builder ub = encodeSprite(sprite);

        ub.appendQueryParameter(KEY_TEXT,sprite.text);
        ub.appendQueryParameter(KEY_FONT_FAMILTY,sprite.fontFamily);

        // Colours are written as signed decimal ints, so 0xFF000000 becomes -16777216.
        ub.appendQueryParameter(KEY_TEXT_COLOR,Integer.toString(sprite.textColor));
        ub.appendQueryParameter(KEY_TEXT_STROKE_COLOR,Integer.toString(sprite.textStrokeColor));
        ub.appendQueryParameter(KEY_TEXT_ALIGNEMNT,sprite.textAlignment.toString());
        return ub;
    }

}
