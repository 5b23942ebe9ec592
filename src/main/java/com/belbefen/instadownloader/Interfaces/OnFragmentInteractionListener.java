/*
 * Callback contract letting a fragment report an event as one string.
 */
package com.belbefen.instadownloader.Interfaces;

public interface OnFragmentInteractionListener {
    void onFragmentInteraction(String what);
}
