// Stand-in for the host platform: the Save operation.
package kd.bos.entity.operate;

public class Save extends DefaultEntityOperate {
}
