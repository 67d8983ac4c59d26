// Stand-in for the host platform: the Submit operation.
package kd.bos.entity.operate;

public class Submit extends DefaultEntityOperate {
}
