/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, about 2.11), which no registry here serves:
 * the library's names for the classes and members the app calls; not the library.
 */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.text.CaptionStyleCompat;

/** The caption area of a PlayerView; it keeps its style settings (nothing is rendered). */
public class SubtitleView extends FrameLayout {

    private boolean applyEmbeddedStyles = true;
    private CaptionStyleCompat style;

    public SubtitleView(Context context) {
        super(context);
    }

    public void setApplyEmbeddedStyles(boolean applyEmbeddedStyles) {
        this.applyEmbeddedStyles = applyEmbeddedStyles;
    }

    public void setStyle(CaptionStyleCompat style) {
        this.style = style;
    }
}
