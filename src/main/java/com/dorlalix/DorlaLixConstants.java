package com.dorlalix;

import com.dorlalix.loader.DorlaLixLoaderAdapter;

/**
 * Central constants for DorlaLix — mod identity, cross-subsystem protocol identifier.
 */
public final class DorlaLixConstants {

    /**
     * Holds only constants and is never instantiated. MINECRAFT_VERSION and LOADER_NAME are read
     * from DorlaLixLoaderAdapter.INSTANCE when this class is initialized, so that adapter must
     * be usable before either is first read.
     */
    private DorlaLixConstants() {}

    /** Mod ID used across all loaders. */
    public static final String MOD_ID = "dorlalix";

    /** Registry namespace for block/item/block-entity-type registration. */
    public static final String REGISTRY_NAMESPACE = "dorlalix-server";

    /** Current mod version. */
    public static final String MOD_VERSION = "0.12.1";

    /** Wire protocol version. */
    public static final int PROTOCOL_VERSION = 7;

    /** Current terms version string. */
    public static final String TERMS_VERSION = "1.1";

    /** Default proximity detection radius in blocks. */
    public static final int DEFAULT_PROXIMITY_RANGE = 32;

    /** Tick interval for proximity checks. */
    public static final int TICK_INTERVAL = 20;

    /** Periodic validation interval in hours. */
    public static final int VALIDATION_HOURS = 24;

    /** Grace period in days after validation failure. */
    public static final int GRACE_DAYS = 7;

    /** Community chat invite URL. */
    public static final String DISCORD_URL = "https://chat.example/invite";

    /** Membership page URL. */
    public static final String PATREON_URL = "https://members.example/join";

    /** URL where server operators activate their license. */
    public static final String ACTIVATE_URL = "https://activate.example/en/activate?product=dorlalix";

    /** Minecraft version this JAR targets. Sourced from the active loader adapter. */
    public static final String MINECRAFT_VERSION = DorlaLixLoaderAdapter.INSTANCE.getMinecraftVersion();

    /** Loader name, sourced from the active loader adapter. */
    public static final String LOADER_NAME = DorlaLixLoaderAdapter.INSTANCE.getLoaderName();

}
