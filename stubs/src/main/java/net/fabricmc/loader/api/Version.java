// Stand-in for Fabric Loader's Version (net.fabricmc.loader.api.Version) in the stand-in host, not the real thing.
package net.fabricmc.loader.api;

public final class Version {
    private final String text;

    Version(String text) {
        this.text = text;
    }

    public String getFriendlyString() {
        return text;
    }
}
