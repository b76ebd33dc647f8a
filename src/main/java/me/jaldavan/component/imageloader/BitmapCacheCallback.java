package me.jaldavan.component.imageloader;

import android.content.Context;
import android.graphics.Bitmap;

import com.allaren.image.d.i;
import com.allaren.image.d_2;
import com.allaren.image.i.ab;
import com.allaren.image.i.am;
import com.allaren.image.i.c;
import com.allaren.image.i.g;
import com.allaren.image.i.p;
import com.allaren.image.i.y;

/**
 * Stores a loaded bitmap in the library's memory cache under its display key.
 */
public class BitmapCacheCallback implements y {

    private final String url;
    private Context context;
    private g options;

    public BitmapCacheCallback(Context context, String url, g options) {
        this.url = url;
        this.context = context;
        this.options = options;
    }

    @Override
    public void a(c cause) {

    }

    @Override
    public void a(p cause) {

    }

    @Override
    public void E_() {

    }

    @Override
    public void a(ab loadResult) {

        Bitmap bitmap = loadResult.a();

        if (bitmap == null || bitmap.isRecycled())
            return;

        am source = am.a(url);
        String displayKey = com.allaren.image.util.f.a(source.a(), source.c(), options);

        com.allaren.image.a.a_2 pool = d_2.a(context).a().d();
        i drawable = new i(bitmap, displayKey, source.a(), loadResult.d(), pool);

        // When options.a() is true, the cache insert is skipped.
        if (options.a()) {
            return;
        }
        d_2.a(context).a().e().a(displayKey, drawable);
    }

}
