// Stand-in for the game's UI element: parent, name, visibility and key event interest.
package zombie.ui;

public class UIElement implements UIElementInterface {
    public UIElement parent;
    public String uiName = "";
    public boolean visible = true;
    public boolean wantKeyEvents;

    public UIElement getParent() {
        return parent;
    }

    public String getUIName() {
        return uiName;
    }

    @Override
    public Boolean isVisible() {
        return visible;
    }

    @Override
    public boolean isWantKeyEvents() {
        return wantKeyEvents;
    }
}
