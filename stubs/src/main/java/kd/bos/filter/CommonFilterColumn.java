// Stand-in for the host platform: a field of the common filter row of a list.
package kd.bos.filter;

public class CommonFilterColumn extends FilterColumn {
}
