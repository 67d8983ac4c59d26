// Stand-in for the host platform: the base of the operations that act on the entity's data (save, submit, delete).
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class DefaultEntityOperate extends FormOperate {
}
