// Stand-in for the host platform: entity types by number, from the metadata resources.
package kd.bos.entity;

import kd.bos.metadata.FormMeta;

public final class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String number) {
        return FormMeta.get(number).getEntityType();
    }
}
