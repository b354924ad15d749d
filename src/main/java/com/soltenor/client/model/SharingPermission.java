/*
 * Defines three privacy levels, each with a numeric id and an active flag. It also maps display
 * labels back to constant names.
 */
package com.soltenor.client.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Enum representation of the available sharing permissions.
 */
public enum SharingPermission {
    WORLD (1, true),
    FRIENDS (2, true),
    ONLY_ME (3, true);

    private int permissionId;
    private boolean isActive;

    SharingPermission(int permissionId, boolean isActive ) {
        this.permissionId = permissionId;
        this.isActive = isActive;
    }

    public boolean isActive() {
        return isActive;
    }

    /**
     * These are display labels in the same order as the constants, unlike the constant-style
     * strings from Drop.getSharingPermissionList.
     */
    public static List<String> permissionList() {
        List<String> permissions = new ArrayList<String>();
        permissions.add("World");
        permissions.add("Friends");
        permissions.add("Only Me");
        return permissions;
    }

    /**
     * The trimmed key is compared ignoring case, so " friends " gives "FRIENDS". "Only Me" and
     * "ONLY_ME" give "ONLY_ME", and so does any unmatched key.
     */
    public static String getEnumString(String key) {
        return key.trim().equalsIgnoreCase("World") ? WORLD.toString() : key.trim().equalsIgnoreCase("Friends") ? FRIENDS.toString() :
               (key.trim().equalsIgnoreCase("Only Me") || key.equalsIgnoreCase("ONLY_ME")) ? ONLY_ME.toString() : ONLY_ME.toString();
    }
}
