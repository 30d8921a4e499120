/*
 * Stand-in for the maker's StringDecoder, which can't be had. It decodes nothing: decode(s) returns
 * the setting named by the encoded string, the Java system property whose name is s, or null.
 */
package com.base.common.util;

public final class StringDecoder {

    public static String decode(String encoded) {
        return System.getProperty(encoded);
    }
}
