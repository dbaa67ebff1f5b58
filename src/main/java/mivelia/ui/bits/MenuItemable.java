package mivelia.ui.bits;

/**
 * A choice that can be offered as a menu item: a short label and a longer description.
 */
public interface MenuItemable
{
    String getShortDesc();

    String getLongDesc();
}
