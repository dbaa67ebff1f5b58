package mivelia.ui.bits;

/**
 * How listed files are named. The declaration order indexes the menu buttons and the render
 * formats, so it must not change.
 */
public enum FileDisplayStyle implements MenuItemable
{
    FULL_PATH("Full path", "Show each file with its full path"),
    RELATIVE_PATH("Relative path", "Show each file with its path relative to where it was added from"),
    NAME("Name only", "Show only the name of each file");

    private final String desc_short;
    private final String desc_long;

    private FileDisplayStyle(final String short_name, final String long_name)
    {
        this.desc_short = short_name;
        this.desc_long = long_name;
    }

    @Override
    public String getShortDesc()
    {
        return this.desc_short;
    }

    @Override
    public String getLongDesc()
    {
        return this.desc_long;
    }
}
