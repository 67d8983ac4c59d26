// Stand-in for the host platform: a reference field of the common filter row of a list.
package kd.bos.filter;

public class CommonBaseDataFilterColumn extends CommonFilterColumn {
}
