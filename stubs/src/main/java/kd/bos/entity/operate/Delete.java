// Stand-in for the host platform: the Delete operation.
package kd.bos.entity.operate;

public class Delete extends DefaultEntityOperate {
}
