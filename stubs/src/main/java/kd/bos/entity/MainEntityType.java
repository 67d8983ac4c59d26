// Stand-in for the host platform: the type of an entity or form, built from its metadata resource.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    private String displayName;

    public MainEntityType(String name) {
        super(name);
    }

    /** The name the metadata gives the entity (its number when none). */
    public LocaleString getDisplayName() {
        return new LocaleString(displayName == null ? getName() : displayName);
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
