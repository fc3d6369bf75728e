// Stand-in for the game's AngelCodeFont class, which the agent transforms.
package zombie.core.fonts;

public class AngelCodeFont {
}
