/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, about 2.11), which no registry here serves:
 * the library's names for the classes and members the app calls; not the library.
 */
package com.google.android.exoplayer2;

import android.content.Context;

/** Renderer settings; only the extension renderer mode is kept (nothing decodes here). */
public class DefaultRenderersFactory {

    public static final int EXTENSION_RENDERER_MODE_ON = 1;

    private int extensionRendererMode;

    public DefaultRenderersFactory(Context context) {
    }

    public DefaultRenderersFactory setExtensionRendererMode(int extensionRendererMode) {
        this.extensionRendererMode = extensionRendererMode;
        return this;
    }
}
