// Stand-in for the host platform: the type of an entity or form, built from its metadata resource.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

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

    /** Every field by key: the header's and those of its entries. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (DynamicProperty property : getProperties()) {
            if (property instanceof EntryProp) {
                for (DynamicProperty field : ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperties()) {
                    fields.putIfAbsent(field.getName(), field);
                }
            } else {
                fields.put(property.getName(), property);
            }
        }
        return fields;
    }
}
