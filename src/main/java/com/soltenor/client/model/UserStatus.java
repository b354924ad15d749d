package com.soltenor.client.model;

/**
 * Enum representation of the available user statuses.
 */
public enum UserStatus {
    /**
     * User.toJsonObj writes these names as Status, so renaming a constant changes the JSON.
     */
    ACTIVE,
    INACTIVE
}
