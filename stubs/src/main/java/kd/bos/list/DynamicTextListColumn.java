// Stand-in for the host platform: a list column whose text a plug-in fills (not a stored field).
package kd.bos.list;

public class DynamicTextListColumn extends ListColumn {
    @Override
    public void setKey(String key) {
        super.setKey(key);
        setListFieldKey(key);
    }
}
