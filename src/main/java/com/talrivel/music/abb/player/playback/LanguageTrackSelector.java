/*
 * Chooses the text track for ExoPlayer's DefaultTrackSelector and favours a track whose language
 * is the one set through setPreferredLanguage. selectTextTrack checks every group and every track
 * and skips tracks the renderer does not support. Among the rest it keeps the in-constraints track
 * with the best TextTrackScore. The preferred language is mutable state that is read on each
 * selection, so a new value applies from the next selection.
 */
package com.talrivel.music.abb.player.playback;

import android.text.TextUtils;
import android.util.Pair;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

public class LanguageTrackSelector
        extends DefaultTrackSelector {

    // Input fields

    private String preferredLanguage;


    // Constructors

    public LanguageTrackSelector(com.google.android.exoplayer2.trackselection.ExoTrackSelection.Factory parameters) {
        super(parameters);
    }

    /**
     * Stored as given. Null turns the language preference off, and matching uses exact string
     * equality with Format.language, so "en" does not match "en-US".
     */
    public void setPreferredLanguage(String language) {
        preferredLanguage = language;
    }


    // Language support

    private static boolean matchesLanguage(Format format, String language) {
        // The explicit null check is needed because TextUtils.equals treats two nulls as equal,
        // which would match every track with no language.
        return language != null && TextUtils.equals(language, format.language);
    }


    // DefaultTrackSelector (overridden) methods

    @Override
    protected Pair<com.google.android.exoplayer2.trackselection.ExoTrackSelection.Definition, DefaultTrackSelector.TextTrackScore> selectTextTrack(TrackGroupArray groups,
            int[][] formatSupport, DefaultTrackSelector.Parameters parameters, String selectedUid)  {
        // The -1 and null values mean nothing has been picked yet; if that is still true after the
        // loops, the method returns null and no text track is selected.
        int selectedTrackIndex = -1;
        TrackGroup selectedGroup = null;
        DefaultTrackSelector.TextTrackScore selectedFormatInfo = null;
        for (int groupIndex = 0; groupIndex < groups.length; groupIndex++) {
            TrackGroup trackGroup = groups.get(groupIndex);
            int[] trackFormatSupport = formatSupport[groupIndex];
            for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {
                // An unsupported track is skipped even when it is in the preferred language;
                // exceedRendererCapabilitiesIfNecessary lets tracks beyond the renderer's
                // capabilities count as supported.
                if (DefaultTrackSelector.isSupported(trackFormatSupport[trackIndex],
                        parameters.exceedRendererCapabilitiesIfNecessary)) {
                    Format format = trackGroup.getFormat(trackIndex);
                    DefaultTrackSelector.TextTrackScore formatInfo = new DefaultTrackSelector.TextTrackScore(format, parameters,
                            trackFormatSupport[trackIndex], selectedUid);

                    // A track in the preferred language wins within its group
                    if (matchesLanguage(format, preferredLanguage)) {
                        selectedGroup = trackGroup;
                        selectedTrackIndex = trackIndex;
                        selectedFormatInfo = formatInfo;
                        break;
                    }

                    // Only a strictly greater score replaces the current pick, so ties keep the
                    // first track seen; for example scores A then B with B greater gives B.
                    if (formatInfo.isWithinConstraints &&
                            (selectedFormatInfo == null ||
                            formatInfo.compareTo(selectedFormatInfo) > 0)) {
                        selectedGroup = trackGroup;
                        selectedTrackIndex = trackIndex;
                        selectedFormatInfo = formatInfo;
                    }
                }
            }
        }
        // checkNotNull cannot fail here, because selectedFormatInfo is always assigned together
        // with selectedGroup.
        return selectedGroup == null  ?  null  :
            Pair.create(new com.google.android.exoplayer2.trackselection.ExoTrackSelection.Definition(selectedGroup, selectedTrackIndex),
            com.google.android.exoplayer2.util.Assertions.checkNotNull(selectedFormatInfo));
    }

}
