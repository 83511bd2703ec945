/*
 * Stand-in for the ad network's banner view. The ad service is not rebuilt: this is a plain,
 * empty view that layouts can hold and the app can hide; it shows and fetches no ads.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Extends plain View, where the SDK's AdView extends RelativeLayout.
 */
public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
