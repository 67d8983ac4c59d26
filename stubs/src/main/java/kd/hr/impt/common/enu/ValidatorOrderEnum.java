// Stand-in for the host platform: how a validator takes part in an import (IGNORE: it is not run).
package kd.hr.impt.common.enu;

public enum ValidatorOrderEnum {
    DEFAULT,
    IGNORE
}
