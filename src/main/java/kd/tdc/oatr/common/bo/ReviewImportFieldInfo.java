/*
 * Describes one dynamic column of the import template: the key and display name used for the
 * column, plus maps holding the parts each is built from.
 */
package kd.tdc.oatr.common.bo;

import java.util.Map;

/**
 * 导入模板的动态列：列标识、列名称及其组成部分
 */
public class ReviewImportFieldInfo {
    private String key;
    private String name;
    private Map<String, Object> keyMap;
    private Map<String, Object> nameMap;

    public ReviewImportFieldInfo() {
    }

    /**
     * keyMap and nameMap stay null after this constructor until their setters are called.
     */
    public ReviewImportFieldInfo(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * 列标识的组成：dimId（维度id）、evaluationItemNum（评估项编码）
     */
    public Map<String, Object> getKeyMap() {
        return keyMap;
    }

    /**
     * Stores the caller's map itself, so later changes to that map show through this object.
     */
    public void setKeyMap(Map<String, Object> keyMap) {
        this.keyMap = keyMap;
    }

    /**
     * 列名称的组成：dimName（维度名称）、evaluationItemName（评估项名称）
     */
    public Map<String, Object> getNameMap() {
        return nameMap;
    }

    public void setNameMap(Map<String, Object> nameMap) {
        this.nameMap = nameMap;
    }
}
