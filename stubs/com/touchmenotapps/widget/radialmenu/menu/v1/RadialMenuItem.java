// Stand-in for RadialMenuItem of the radial menu widget (com.touchmenotapps, not served by any
// registry): one wedge of a RadialMenuWidget, with an icon or a label and a tap action.
package com.touchmenotapps.widget.radialmenu.menu.v1;

public class RadialMenuItem {

    public interface RadialMenuItemClickListener {
        void execute();
    }

    final String name;
    final String label;
    int iconRes;
    RadialMenuItemClickListener listener;
    RadialMenuWidget widget;

    public RadialMenuItem(String name, String label) {
        this.name = name;
        this.label = label;
    }

    public void setDisplayIcon(int drawableRes) {
        iconRes = drawableRes;
        if (widget != null) widget.invalidate();
    }

    public void setOnMenuItemPressed(RadialMenuItemClickListener listener) {
        this.listener = listener;
    }
}
