/*
 * Client-side loader abstraction whose INSTANCE is the first ServiceLoader implementation found;
 * initializing the interface throws if none is present.
 */
package com.dorlalix.loader;

import java.util.ServiceLoader;

import net.minecraft.class_8710;

public interface DorlaLixClientLoaderAdapter {
    DorlaLixClientLoaderAdapter INSTANCE = ServiceLoader.load(DorlaLixClientLoaderAdapter.class)
            .findFirst()
            .orElseThrow(() -> new IllegalStateException("No DorlaLixClientLoaderAdapter found"));

    void sendToServer(class_8710 payload);
}
