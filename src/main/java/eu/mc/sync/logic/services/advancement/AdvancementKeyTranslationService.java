package eu.mc.sync.logic.services.advancement;

/**
 * Turns advancement ids into the keys the game translates them with.
 */
public final class AdvancementKeyTranslationService {

    private static final String RECIPES = "recipes/";

    private AdvancementKeyTranslationService() {
    }

    /**
     * @param key an advancement id such as {@code minecraft:recipes/misc/stick}
     * @return whether the id is a recipe unlock rather than a real advancement
     */
    public static boolean isRecipeUnlock(String key) {
        return key != null && path(key).startsWith(RECIPES);
    }

    /**
     * @param key an advancement id such as {@code minecraft:story/mine_stone}
     * @return its title's translation key, e.g. {@code advancements.story.mine_stone.title}
     */
    public static String translateToTranslatableKey(String key) {
        return "advancements." + path(key).replace('/', '.') + ".title";
    }

    /** The id without its namespace. */
    private static String path(String key) {
        return key.substring(key.indexOf(':') + 1);
    }
}
