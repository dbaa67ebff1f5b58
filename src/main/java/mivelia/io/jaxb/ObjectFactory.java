/*
 * Serves as the JAXB registry for the smart-card library XML binding. It builds empty
 * SmartCardLibraries and SmartCardLibrary objects, and it wraps a SmartCardLibraries as the
 * SmartCards root element, which has no namespace.
 */
package mivelia.io.jaxb;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory
{
    private static final QName _SmartCards_QNAME = new QName("", "SmartCards");

    public ObjectFactory() {}

    public SmartCardLibraries createSmartCardLibraries()
    {
        return new SmartCardLibraries();
    }

    public SmartCardLibrary createSmartCardLibrary()
    {
        return new SmartCardLibrary();
    }

    @XmlElementDecl(namespace = "", name = "SmartCards")
    public JAXBElement<SmartCardLibraries> createSmartCards(SmartCardLibraries value)
    {
        // A null scope makes JAXBElement treat SmartCards as a global element declaration.
        return new JAXBElement<>(_SmartCards_QNAME, SmartCardLibraries.class, null, value);
    }
}
