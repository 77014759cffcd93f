/*
 * Holds one active streamer's id, name, player and track types.
 */
package com.dorlalix.proximity;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_3222;

public record StreamerEntry(UUID uuid, String name, class_3222 player, List<String> trackTypes) {}
