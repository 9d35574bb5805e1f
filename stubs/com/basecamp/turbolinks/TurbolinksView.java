/*
 * Stand-in for the Turbolinks Android library's TurbolinksView, which no reachable registry
 * serves: the layout's container into which a TurbolinksSession puts its WebView.
 */
package com.basecamp.turbolinks;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class TurbolinksView extends FrameLayout {
    public TurbolinksView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
