// Stand-in for Mojang authlib's GameProfile (com.mojang.authlib.GameProfile) in the stand-in host, not the real thing.
package com.mojang.authlib;

import java.util.UUID;

/** A player's id and name. */
public record GameProfile(UUID id, String name) {
}
