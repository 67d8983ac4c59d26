/*
 * Functional interface for a no-argument action with no result, run through execute.
 */
package kd.tdc.oatr.formplugin.web.common;

@FunctionalInterface
public interface ReviewFunction {

    void execute();
}
