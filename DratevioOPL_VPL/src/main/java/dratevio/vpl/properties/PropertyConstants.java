/*
 * Key for the VPL ID persistent project property, with an empty qualifier.
 */
package dratevio.vpl.properties;

import org.eclipse.core.runtime.QualifiedName;

public class PropertyConstants {
    public static final QualifiedName VPLID_PROPERTY = new QualifiedName("", "VPL_ID");
}
