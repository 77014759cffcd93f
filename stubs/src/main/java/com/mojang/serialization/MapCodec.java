// Stand-in for DataFixerUpper's MapCodec (com.mojang.serialization.MapCodec) in the stand-in host, not the real thing.
package com.mojang.serialization;

/** Only names the type a block's codec has; nothing is encoded or decoded with it. */
public abstract class MapCodec<A> {
}
