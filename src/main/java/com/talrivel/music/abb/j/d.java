package com.talrivel.music.abb.j;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Regex helper: a(pattern, input) gives group 1 of the first match.
 */
public class d {

    /**
     * The pattern did not match.
     */
    public static class a extends com.talrivel.music.abb.j.i.d {
        public a(String message) {
            super(message);
        }
    }

    public static String a(String pattern, String input) throws a {
        Matcher matcher = Pattern.compile(pattern).matcher(input);
        if (matcher.find()) {
            return matcher.group(1);
        }
        throw new a("No match for \"" + pattern + "\"");
    }
}
