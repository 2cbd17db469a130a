// Stand-in for In-Game Account Switcher's config: whether its button and text show on the title
// screen.
package ru.vidtu.ias.config;

public final class IASConfig {
    public static boolean titleButton = true;
    public static boolean titleText = true;

    private IASConfig() {
    }
}
