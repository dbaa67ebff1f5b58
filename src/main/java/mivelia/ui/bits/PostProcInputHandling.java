package mivelia.ui.bits;

/**
 * What happens to the input files once a transform has succeeded. The declaration order matches
 * the menu buttons.
 */
public enum PostProcInputHandling implements MenuItemable
{
    NOTHING("Keep input files", "Leave the input files in place after processing"),
    DELETE("Delete input files", "Delete the input files after successful processing"),
    ASK("Ask each time", "Ask whether to delete the input files after successful processing");

    private final String desc_short;
    private final String desc_long;

    private PostProcInputHandling(final String short_name, final String long_name)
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
