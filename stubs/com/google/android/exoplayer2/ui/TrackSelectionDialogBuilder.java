/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, about 2.11), which no registry here serves:
 * the library's names for the classes and members the app calls; not the library.
 */
package com.google.android.exoplayer2.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;

/**
 * Builds a dialog listing one renderer's tracks ("Track 1", ...), with "None" first when the
 * disable option is on. Choosing "None" disables the renderer in the selector's parameters;
 * choosing a track enables it and overrides the selection to that track.
 */
public final class TrackSelectionDialogBuilder {

    private final Context context;
    private final CharSequence title;
    private final DefaultTrackSelector trackSelector;
    private final int rendererIndex;
    private boolean allowAdaptiveSelections;
    private boolean showDisableOption;

    public TrackSelectionDialogBuilder(Context context, CharSequence title, DefaultTrackSelector trackSelector,
                                       int rendererIndex) {
        this.context = context;
        this.title = title;
        this.trackSelector = trackSelector;
        this.rendererIndex = rendererIndex;
    }

    /** Kept; there is one track per group here. */
    public TrackSelectionDialogBuilder setAllowAdaptiveSelections(boolean allowAdaptiveSelections) {
        this.allowAdaptiveSelections = allowAdaptiveSelections;
        return this;
    }

    public TrackSelectionDialogBuilder setShowDisableOption(boolean showDisableOption) {
        this.showDisableOption = showDisableOption;
        return this;
    }

    public Dialog build() {
        MappingTrackSelector.MappedTrackInfo info = trackSelector.getCurrentMappedTrackInfo();
        TrackGroupArray groups = info == null ? TrackGroupArray.EMPTY : info.getTrackGroups(rendererIndex);
        int first = showDisableOption ? 1 : 0;
        CharSequence[] items = new CharSequence[first + groups.length];
        if (showDisableOption) {
            items[0] = "None";
        }
        for (int i = 0; i < groups.length; i++) {
            items[first + i] = "Track " + (i + 1);
        }
        int checked;
        if (trackSelector.getParameters().getRendererDisabled(rendererIndex)) {
            checked = showDisableOption ? 0 : -1;
        } else {
            checked = groups.length > 0 ? first : -1;
        }
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setSingleChoiceItems(items, checked, (dialog, which) -> {
                    DefaultTrackSelector.ParametersBuilder builder = trackSelector.buildUponParameters();
                    if (which < first) {
                        builder.setRendererDisabled(rendererIndex, true);
                    } else {
                        builder.setRendererDisabled(rendererIndex, false);
                        builder.setSelectionOverride(rendererIndex, groups, new DefaultTrackSelector.SelectionOverride(which - first, 0));
                    }
                    trackSelector.setParameters(builder);
                    dialog.dismiss();
                })
                .create();
    }
}
