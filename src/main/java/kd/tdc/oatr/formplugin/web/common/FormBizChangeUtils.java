/*
 * Sets or clears the business-changed flag on named properties of a dynamic object through its
 * DataEntityState. It applies the same flag to the same-named properties on every row of each
 * top-level entry collection. For base-data properties, the matching "_id" property gets the flag
 * too, when the type declares one. The flag methods are static and keep no state, so the
 * holder-backed getInstance is not needed to call them.
 */
package kd.tdc.oatr.formplugin.web.common;

import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

import org.apache.commons.collections.CollectionUtils;

public class FormBizChangeUtils {

	/**
	 * 获取单例
	 */
	public static FormBizChangeUtils getInstance() {
		return DispatchFormCommonMethodHolder.INSTANCE;
	}

	/**
	 * 静态内部类单例模式
	 */
	private static class DispatchFormCommonMethodHolder {
		private static final FormBizChangeUtils INSTANCE = new FormBizChangeUtils();
	}

	/**
	 * Defaults isChanged to false, so this overload clears the flag for the given keys.
	 */
	public static void setBizChanged(DynamicObject dataEntity, String... propKeys) {
		setBizChanged(dataEntity, false, propKeys);
	}
	// 批量改变值
	public static void setBizChanged(DynamicObject dataEntity, boolean isChanged, String... propKeys) {

		DataEntityState dataEntityState = dataEntity.getDataEntityState();
		DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
		for (String propKey : propKeys) {
			// Keys the header type does not declare return null and are skipped, so one key list
			// can mix header and entry fields.
			IDataEntityProperty property = properties.get(propKey);
			// 不存在返回为null
			if (property != null) {
				dataEntityState.setBizChanged(property.getOrdinal(), isChanged);
				if (property instanceof BasedataProp) {
					// A base-data field also has an "_id" companion holding the raw id. Flagging
					// only one of the two would leave the pair out of step.
					property = properties.get(propKey + "_id");
					Optional.ofNullable(property)
							.ifPresent(p -> dataEntityState.setBizChanged(p.getOrdinal(), isChanged));
				}
			}
		}
		// 获取到所有分录
		List<ICollectionProperty> collectionProperties = properties.getCollectionProperties(false);
		for (ICollectionProperty collectionProperty : collectionProperties) {
			// Only entry properties are walked, and entryPropertyBizChange does not go deeper.
			// Sub-entries nested inside an entry row are left untouched.
			if (collectionProperty instanceof EntryProp) {
				// 获取分录Key
				String entryKey = collectionProperty.getName();
				// 获取到对应的分录
				DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection(entryKey);
				entryPropertyBizChange(isChanged, entryColl, propKeys);
			}
		}

	}
	/**
	 * Applies the flag to each row of one entry collection. A null or empty collection is a no-op.
	 * A key that the entry row type lacks is skipped, so header-only keys do nothing here.
	 */
	private static void entryPropertyBizChange(boolean isChanged, DynamicObjectCollection entryColl, String[] propKeys) {

		if (CollectionUtils.isNotEmpty(entryColl)) {
			for (DynamicObject entryDynamicObject : entryColl) {
				DataEntityState entryEntityState = entryDynamicObject.getDataEntityState();
				for (String propKey : propKeys) {
					// Every row shares the collection's row type, so this lookup gives the same
					// result on each pass.
					DataEntityPropertyCollection entityProperties = entryColl.getDynamicObjectType().getProperties();
					IDataEntityProperty prop = entityProperties.get(propKey);
					// 不存在返回为null
					if (prop != null) {
						entryEntityState.setBizChanged(prop.getOrdinal(), isChanged);
					}
					if (prop instanceof BasedataProp) {
						IDataEntityProperty propId = entityProperties.get(propKey + "_id");
						// 不存在返回为null
						if (propId != null) {
							entryEntityState.setBizChanged(propId.getOrdinal(), isChanged);
						}
					}
				}
			}
		}
	}
}
