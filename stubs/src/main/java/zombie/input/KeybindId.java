// Stand-in for the game's key binding names: the two bindings the agent reports.
package zombie.input;

public enum KeybindId {
    TOGGLE_INVENTORY,
    MAIN_MENU
}
