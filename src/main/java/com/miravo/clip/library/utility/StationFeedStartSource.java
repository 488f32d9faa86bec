/*
 * Lists the places a station feed can be opened from.
 */
package com.miravo.clip.library.utility;

/**
 * Where the user came from when a station feed opened; eventStationFeedStart turns each value into
 * the source text it sends. The activities and fragments use the FEED, ARTIST_BAR, MORE_STATIONS,
 * FAVORITE and URL values; the car services, which import this enum too, use FAVORITE,
 * MORE_STATIONS, RECENT, NEAR and PODCASTS. START_COURCE_PODCASTS keeps the spelling its caller
 * uses.
 */
public enum StationFeedStartSource {
    START_SOURCE_FEED,
    START_SOURCE_ARTIST_BAR,
    START_SOURCE_MORE_STATIONS,
    START_SOURCE_FAVORITE,
    START_SOURCE_URL,
    START_SOURCE_URL_LOOK,
    START_SOURCE_URL_LISTEN_NOW_PLAYING,
    START_SOURCE_URL_LISTEN_LOCAL,
    START_SOURCE_URL_LISTEN_TOP_STATIONS,
    START_SOURCE_URL_SIMILAR_ARTISTS,
    START_SOURCE_RECENT,
    START_SOURCE_NEAR,
    /**
     * Its prefix differs from the START_SOURCE_ of the other values, so a search for that prefix
     * misses it.
     */
    START_COURCE_PODCASTS
}
