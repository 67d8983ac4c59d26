// Stand-in for the host platform: a numbering rule of an entity.
package kd.bos.coderule.api;

public class CodeRuleInfo {
}
