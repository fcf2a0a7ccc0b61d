/*
 * Lets a settings page reload its controls on request; both hooks default to doing nothing, so
 * either may be called on any page.
 */
package app.hud.settings;

/**
 * A settings page that reloads its controls from the engine. Each page overrides the one it has.
 */
public interface Refreshable {
    default void refreshColors() {}

    default void refresh() {}
}
