/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, about 2.11), which no registry here serves:
 * the library's names for the classes and members the app calls; not the library.
 */
package com.google.android.exoplayer2.trackselection;

import android.content.Context;

import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.HashMap;
import java.util.Map;

/** Keeps the selection Parameters: which renderers are disabled and which track each one overrides to. */
public class DefaultTrackSelector extends MappingTrackSelector {

    private volatile Parameters parameters = new Parameters(new HashMap<>(), new HashMap<>());

    public DefaultTrackSelector(Context context, AdaptiveTrackSelection.Factory trackSelectionFactory) {
    }

    public Parameters getParameters() {
        return parameters;
    }

    public void setParameters(Parameters parameters) {
        this.parameters = parameters;
    }

    public ParametersBuilder buildUponParameters() {
        return parameters.buildUpon();
    }

    public void setParameters(ParametersBuilder parametersBuilder) {
        setParameters(parametersBuilder.build());
    }

    /** Immutable selection settings, by renderer index. */
    public static final class Parameters {

        private final Map<Integer, Boolean> rendererDisabledFlags;
        private final Map<Integer, SelectionOverride> selectionOverrides;

        private Parameters(Map<Integer, Boolean> rendererDisabledFlags, Map<Integer, SelectionOverride> selectionOverrides) {
            this.rendererDisabledFlags = rendererDisabledFlags;
            this.selectionOverrides = selectionOverrides;
        }

        public boolean getRendererDisabled(int rendererIndex) {
            return Boolean.TRUE.equals(rendererDisabledFlags.get(rendererIndex));
        }

        public ParametersBuilder buildUpon() {
            return new ParametersBuilder(this);
        }
    }

    /** Builds Parameters, starting from a copy of existing ones. */
    public static final class ParametersBuilder {

        private final Map<Integer, Boolean> rendererDisabledFlags;
        private final Map<Integer, SelectionOverride> selectionOverrides;

        private ParametersBuilder(Parameters from) {
            rendererDisabledFlags = new HashMap<>(from.rendererDisabledFlags);
            selectionOverrides = new HashMap<>(from.selectionOverrides);
        }

        public ParametersBuilder setRendererDisabled(int rendererIndex, boolean disabled) {
            rendererDisabledFlags.put(rendererIndex, disabled);
            return this;
        }

        /** One override per renderer. */
        public ParametersBuilder setSelectionOverride(int rendererIndex, TrackGroupArray groups, SelectionOverride override) {
            selectionOverrides.put(rendererIndex, override);
            return this;
        }

        public Parameters build() {
            return new Parameters(new HashMap<>(rendererDisabledFlags), new HashMap<>(selectionOverrides));
        }
    }

    /** The chosen tracks of one track group. */
    public static final class SelectionOverride {

        public final int groupIndex;
        public final int[] tracks;

        public SelectionOverride(int groupIndex, int... tracks) {
            this.groupIndex = groupIndex;
            this.tracks = tracks.clone();
        }
    }
}
