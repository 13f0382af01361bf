// Stand-in for the outside string-hiding helper that every class under app.* calls. By the
// project's rule its strings are not decoded here: strip returns the text as given.
package com.Laddd;

public class PrefixStripper {
    public static String strip(String text, int n) {
        return text;
    }
}
