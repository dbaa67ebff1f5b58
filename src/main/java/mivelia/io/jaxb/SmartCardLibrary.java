/*
 * Holds one smart-card library entry, with name, path and os stored as XML attributes. Besides
 * plain getters and setters, it offers index-based access so the three fields can be shown and
 * edited as table columns. getNumFields, getValue, setValue and getColumnName all share one
 * numbering: 0 is name, 1 is path and 2 is os.
 */
package mivelia.io.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SmartCardLibrary")
public class SmartCardLibrary
{
    @XmlAttribute
    protected String                name;
    @XmlAttribute
    protected String                path;
    @XmlAttribute
    protected String                os;

    private static final int        NAME = 0;
    private static final int        PATH = 1;
    private static final int        OS   = 2;

    /**
     * The constant order must match the NAME, PATH and OS indices above, because getColumnName
     * looks names up by ordinal.
     */
    private static enum FieldNames
    {
        NAME, PATH, OS;
    }

    public SmartCardLibrary() {}

    public static int getNumFields()
    {
        // This must stay equal to the number of FieldNames constants and to the cases handled in
        // getValue and setValue.
        return 3;
    }

    public String getValue(int i)
    {
        switch (i)
        {
            case NAME:
            {
                return getName();
            }
            case PATH:
            {
                return getPath();
            }
            case OS:
            {
                return getOs();
            }
            default:
                break;
        }
        // Any index outside 0 to 2 returns null.
        return null;
    }

    public void setValue(int i, String data)
    {
        switch (i)
        {
            case NAME:
            {
                setName(data);
                break;
            }
            case PATH:
            {
                setPath(data);
                break;
            }
            case OS:
            {
                setOs(data);
                break;
            }
            default:
                // Indices outside 0 to 2 are ignored and leave every field unchanged.
                break;
        }
    }

    public static String getColumnName(int i)
    {
        // Unlike getValue, an index outside 0 to 2 throws ArrayIndexOutOfBoundsException instead
        // of returning null; for example, 1 gives "PATH".
        return FieldNames.values()[i].toString();
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getPath()
    {
        return path;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public String getOs()
    {
        return os;
    }

    public void setOs(String os)
    {
        this.os = os;
    }
}
