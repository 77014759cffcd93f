/*
 * Declares the version-specific operations (ids and display block save and load). INSTANCE binds
 * the first implementation ServiceLoader finds, and throws RuntimeException when none is
 * registered.
 */
package com.dorlalix.compat;

import com.dorlalix.block.DisplayBlockEntity;

import java.util.ServiceLoader;

import net.minecraft.class_2960;

public interface DorlaLixVersionAdapter {
    DorlaLixVersionAdapter INSTANCE = ServiceLoader.load(DorlaLixVersionAdapter.class)
            .findFirst()
            .orElseThrow(() -> new RuntimeException("No DorlaLixVersionAdapter found"));

    class_2960 createId(String namespace, String path);

    void saveDisplayBlockData(DisplayBlockEntity be, Object output);

    void loadDisplayBlockData(DisplayBlockEntity be, Object input);
}
