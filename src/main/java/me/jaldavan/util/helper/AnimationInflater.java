/*
 * Builds Animation objects from animation XML resources. loadAnimation opens the resource parser
 * and hands it to a recursive parse that walks the start tags below the current depth. That parse
 * creates the built-in alpha, scale, rotate, translate and set animations, or, for any other tag,
 * the class named by the tag through its (Context, AttributeSet) constructor. Tags nested in a set
 * are parsed by a recursive call and added to that set, and any failure is printed and yields
 * null.
 */
package me.jaldavan.util.helper;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AnimationInflater {

    public static Animation loadAnimation(Context context, int id) {
        XmlResourceParser parser = null;
        try {
            parser = context.getResources().getAnimation(id);
            return parseAnimation(context, parser);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (parser != null) {
                // Closing in finally releases the parser whether parsing returned or threw.
                parser.close();
            }
        }
        return null;
    }

    private static Animation parseAnimation(Context context, XmlPullParser parser) throws IOException, XmlPullParserException {
        // The attribute set wraps the same parser, so each animation is built from the attributes
        // of the tag the parser currently sits on.
        return parseAnimation(context, parser, null, Xml.asAttributeSet(parser));
    }

    private static Animation parseAnimation(Context context, XmlPullParser parser, AnimationSet parent, AttributeSet attrs) throws XmlPullParserException, IOException {
        Animation animation = null;
        // The depth at entry marks where this call's scope ends: the loop stops at the end tag
        // that closes it or at the end of the document.
        int depth = parser.getDepth();

        while (true) {
            int type = parser.next();
            if ((type == XmlPullParser.END_TAG && parser.getDepth() <= depth) || type == XmlPullParser.END_DOCUMENT) {
                break;
            }

            if (type != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();

            if ("set".equals(name)) {
                animation = new AnimationSet(context, attrs);
                // Parses the set's children with the set as their parent. When this returns, the
                // parser is past the set's end tag, and animation still holds the set, not its
                // last child.
                parseAnimation(context, parser, (AnimationSet)animation, attrs);
            } else if ("alpha".equals(name)) {
                animation = new AlphaAnimation(context, attrs);
            } else if ("scale".equals(name)) {
                animation = new ScaleAnimation(context, attrs);
            } else if ("rotate".equals(name)) {
                animation = new RotateAnimation(context, attrs);
            } else if ("translate".equals(name)) {
                animation = new TranslateAnimation(context, attrs);
            } else {
                try {
                    animation = (Animation) Class.forName(name).getConstructor(Context.class, AttributeSet.class).newInstance(context, attrs);
                } catch (Exception te) {
                    throw new RuntimeException("Unknown animation name: " + parser.getName() + " error:" + te.getMessage());
                }
            }

            if (parent != null) {
                parent.addAnimation(animation);
            }
        }

        // Returns the last animation created at this level; for the top call this is the root
        // element.
        return animation;
    }
}
