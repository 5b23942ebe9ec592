/*
 * Gives 32 hex characters: a random UUID with its four dashes removed.
 */
package com.belbefen.instadownloader.Helpers;

import java.util.UUID;

/**
 * Random file-name base for a save whose name was left empty.
 */
public class RandomNameGen {
    public static String generateRandomString() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
