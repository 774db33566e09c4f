/*
 * matchGroup1 compiles the pattern on every call and throws RegexException, a ParsingException,
 * when nothing matches.
 */
package com.talrivel.music.abb.j;

import com.talrivel.music.abb.j.i.ParsingException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Regex helper: matchGroup1(pattern, input) gives group 1 of the first match.
 */
public class Parser {

    /**
     * The pattern did not match.
     */
    public static class RegexException extends ParsingException {
        public RegexException(String message) {
            super(message);
        }
    }

    public static String matchGroup1(String pattern, String input) throws RegexException {
        Matcher matcher = Pattern.compile(pattern).matcher(input);
        // find() searches anywhere in the input, e.g. id=(\d+) on "a?id=42&b" gives "42"; a group
        // that took no part in the match returns null.
        if (matcher.find()) {
            return matcher.group(1);
        }
        throw new RegexException("No match for \"" + pattern + "\"");
    }
}
