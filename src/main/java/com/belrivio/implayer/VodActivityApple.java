package com.belrivio.implayer;

/**
 * Holder of the TMDB API key that the Apple-theme screens send with their trailer searches
 * (api_key of TMDB's 3/search/tv and 3/tv/{id}/videos). Set it before a search; empty by default.
 */
public class VodActivityApple {

    public static String tmdbApiKey = "";
}
