/*
 * Stand-in for the Android support library's Toolbar (appcompat-v7), which no reachable
 * registry serves: the framework's own Toolbar, inflated from the layout.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Only the inflating constructor, unlike appcompat's three.
 */
public class Toolbar extends android.widget.Toolbar {
    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
