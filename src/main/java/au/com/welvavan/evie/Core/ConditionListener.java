/*
 * Receives the two things evaluating a condition block can report: that the block ended, and a
 * page jump with two integer arguments.
 */
package au.com.welvavan.evie.Core;

/**
 * Told by ConditionParser.evaluateBlock when a block has finished, and when it reaches a
 * gotoPage(a, b) action.
 */
public interface ConditionListener {
    void onFinished();

    void goToPage(int a, int b);
}
