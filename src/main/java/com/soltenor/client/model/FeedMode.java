package com.soltenor.client.model;

/**
 * Enum representation of the feed modes of SolteNor.
 */
public enum FeedMode {
    WORLD_FEED,
    MY_FEED,
    BY_USER
}
