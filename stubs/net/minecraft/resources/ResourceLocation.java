/* Stand-in for Minecraft's net.minecraft.resources.ResourceLocation, used only to build and run MC-Sync here, not shipped. */
package net.minecraft.resources;

/**
 * A namespaced id, {@code namespace:path}.
 */
public final class ResourceLocation {

    private final String namespace;
    private final String path;

    private ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    /**
     * @param id {@code namespace:path}, or just {@code path} for the {@code minecraft} namespace
     * @return the id
     */
    public static ResourceLocation parse(String id) {
        int colon = id.indexOf(':');
        return (colon < 0) ? new ResourceLocation("minecraft", id)
                : new ResourceLocation(id.substring(0, colon), id.substring(colon + 1));
    }

    /** @return the namespace, e.g. {@code minecraft} */
    public String getNamespace() {
        return namespace;
    }

    /** @return the path, e.g. {@code story/mine_stone} */
    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object other) {
        return (other instanceof ResourceLocation) && ((ResourceLocation) other).namespace.equals(namespace)
                && ((ResourceLocation) other).path.equals(path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
