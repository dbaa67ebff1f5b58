/*
 * Three choices for where output files are placed, each carrying a short label and a longer
 * explanation returned through the MenuItemable getters.
 */
package mivelia.ui.bits;

public enum OutputLocation implements MenuItemable
{
    SAME("Same as input", "Put output files in the same folder as the input"),
    ASK("Ask user", "Ask for the output location each time"),
    FIXED("Fixed location", "Put output files in an unchanging location");

    private final String desc_short;
    private final String desc_long;

    private OutputLocation(final String short_name, final String long_name)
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
