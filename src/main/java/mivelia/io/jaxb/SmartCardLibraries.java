/*
 * Holds the XML-bound list of smart-card library entries, marshalled field by field as repeated
 * Library child elements. The list is created lazily, so add, remove and JAXB all work on the one
 * instance that getLibrary returns.
 */
package mivelia.io.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SmartCardLibraries", propOrder =
{"library"})
public class SmartCardLibraries
{
    @XmlElement(name = "Library", required = true)
    protected List<SmartCardLibrary> library;

    public SmartCardLibraries() {}

    // Returns the live list, not a copy, so any change made through it goes straight into what is
    // marshalled.
    public List<SmartCardLibrary> getLibrary()
    {
        if (library == null)
        {
            library = new ArrayList<>();
        }
        return this.library;
    }

    public void add(SmartCardLibrary lib)
    {
        this.getLibrary().add(lib);
    }

    public void remove(SmartCardLibrary lib)
    {
        this.getLibrary().remove(lib);
    }
}
