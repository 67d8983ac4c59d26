// Stand-in for the host platform: a field of the filter scheme of a list.
package kd.bos.filter;

public class SchemeFilterColumn extends FilterColumn {
}
