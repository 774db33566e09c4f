package com.talrivel.music.abb.player.playback;

import android.text.TextUtils;
import android.util.Pair;

import j.a.b.a.d0;
import j.a.b.a.j1.n0;
import j.a.b.a.j1.o0;
import j.a.b.a.l1.d;

/**
 * Picks one track, preferring a format whose language equals preferredLanguage over the usual
 * ranking.
 */
public class LanguageTrackSelector
        extends d {

    // Input fields

    private String preferredLanguage;


    // Constructors

    public LanguageTrackSelector(j.a.b.a.l1.j_2.b parameters) {
        super(parameters);
    }


    // Language support

    private static boolean matchesLanguage(d0 format, String language) {
        // A null language never matches. The comparison is exact, so "en" and "en-US" differ.
        return language != null && TextUtils.equals(language, format.B);
    }


    // d (overridden) methods

    @Override
    protected Pair<j.a.b.a.l1.j_2.a, d.e> a(o0 groups,
            int[][] formatSupport, d.c parameters, String selectedUid)  {
        int selectedTrackIndex = -1;
        n0 selectedGroup = null;
        d.e selectedFormatInfo = null;
        for (int groupIndex = 0; groupIndex < groups.b; groupIndex++) {
            n0 trackGroup = groups.a(groupIndex);
            int[] trackFormatSupport = formatSupport[groupIndex];
            for (int trackIndex = 0; trackIndex < trackGroup.b; trackIndex++) {
                // Tracks rejected by this support check are never considered.
                if (d.a(trackFormatSupport[trackIndex],
                        parameters.z)) {
                    d0 format = trackGroup.a(trackIndex);
                    d.e formatInfo = new d.e(format, parameters,
                            trackFormatSupport[trackIndex], selectedUid);

                    // A track in the preferred language wins within its group
                    if (matchesLanguage(format, preferredLanguage)) {
                        selectedGroup = trackGroup;
                        selectedTrackIndex = trackIndex;
                        selectedFormatInfo = formatInfo;
                        // Leaves only this group's loop. A later group's language match or
                        // higher-ranked track still replaces the choice.
                        break;
                    }

                    // Needs a strictly higher rank, so on a tie the earlier track stays.
                    if (formatInfo.b &&
                            (selectedFormatInfo == null ||
                            formatInfo.compareTo(selectedFormatInfo) > 0)) {
                        selectedGroup = trackGroup;
                        selectedTrackIndex = trackIndex;
                        selectedFormatInfo = formatInfo;
                    }
                }
            }
        }
        // null when no track passed the checks.
        return selectedGroup == null  ?  null  :
            Pair.create(new j.a.b.a.l1.j_2.a(selectedGroup, selectedTrackIndex),
            j.a.b.a.n1.e.a(selectedFormatInfo));
    }

}
