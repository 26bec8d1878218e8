/*
 * Outcomes of evaluating one condition line: if-branch taken or not, endif, an action, return, or
 * a page jump.
 */
package au.com.welvavan.evie.Models.conditions;

public enum ConditionResult {
    EQUALIF, NOTEQUALIF, ENDIF, HIDE, SHOW, RETURN, GOTOPAGE
}
