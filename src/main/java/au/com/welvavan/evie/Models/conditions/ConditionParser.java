/*
 * Evaluates a small line-based condition script and fills {name} placeholders in text.
 * evaluateBlock splits the text into lines and hands each one to evaluateCondition, using a depth
 * counter to skip every line inside a failed #if up to its matching #endif. The first HIDE, SHOW,
 * RETURN or GOTOPAGE result ends the walk. evaluateCondition splits a line on "||" and compares
 * the two sides of each part after resolveVariable maps "platform" and "profile." names to values,
 * comparing JSON array values element by element. substituteVariables uses the same
 * resolveVariable to replace tokens with URL-encoded values.
 */
package au.com.welvavan.evie.Models.conditions;

import android.content.Context;
import android.text.TextUtils;

import au.com.welvavan.evie.Core.ConditionListener;
import au.com.welvavan.evie.Models.ProfileIdProvider;
import au.com.welvavan.evie.Models.ProfileStore;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ConditionParser {
    /**
     * "platform" is matched case-insensitively, but the "profile." prefix is case-sensitive. Any
     * other text comes back unchanged, so literal comparison values such as "true" are compared as
     * themselves.
     */
    public static String resolveVariable(Context context, String item) {
        // platform
        if (item.equalsIgnoreCase("platform")) {
            return "android";
        }

        // profile.*
        if (item.startsWith("profile.")) {
            // Drops the eight characters of "profile.", so "profile.loggedIn" gives the key
            // "loggedIn".
            String key = item.substring(8);
            if (key.equals("loggedIn"))
                return ProfileStore.getInstance(context).isLoggedIn() ? "true" : "false";

            if (key.equals("profileId"))
                return ProfileIdProvider.getProfileId(context);

            return ProfileStore.getInstance(context).getValue(key);
        }

        // other
        return item;
    }

    /**
     * Returns false only when a HIDE action is reached outside a skipped block. Empty text, any
     * other ending action and running off the end all return true, and each of these return paths
     * calls onFinished once.
     */
    public static boolean evaluateBlock(Context context, String text, ConditionListener listener) {
        if (TextUtils.isEmpty(text)) {
            if(listener != null) listener.onFinished();
            return true;
        }

        // Counts the failed #if levels around the current line; lines are evaluated only while it
        // is 0.
        int ifDepth = 0;
        String lines[] = text.split("\\r?\\n");
        for (String line : lines) {
            // when evaluating conditions at this level, make sure all nested blocks are skipped
            if (ifDepth > 0) {
                // Inside a failed block, a nested #if raises the depth and an #endif lowers it.
                // For example, a failing "#if a==b" sets 1, an inner "#if" makes 2, and two
                // "#endif" lines bring it back to 0. The last of those then reaches
                // evaluateCondition, whose ENDIF result is ignored.
                if (line.toLowerCase().contains("#if"))
                    ifDepth++;
                else if (line.toLowerCase().contains("#endif"))
                    ifDepth--;
            }

            // skip empty lines and lines inside a failed block
            if (TextUtils.isEmpty(line) || ifDepth > 0)
                continue;

            // evaluate condition
            ConditionResult result = evaluateCondition(context, line, listener);

            switch (result) {
                // No part of the line held, so the lines that follow are skipped until the
                // matching #endif.
                case NOTEQUALIF:
                    ifDepth++;
                    break;
                case HIDE:
                    if(listener != null) listener.onFinished();
                    return false;
                case SHOW:
                // RETURN and GOTOPAGE end evaluation with the same true result as SHOW.
                case RETURN:
                case GOTOPAGE:
                    if(listener != null) listener.onFinished();
                    return true;
                // EQUALIF and ENDIF fall through to the next line. A passing #if does not raise
                // the depth, so its body is evaluated and its #endif is simply passed over.
                default:
                    break;
            }
        }

        if(listener != null) listener.onFinished();
        return true;
    }

    /**
     * Returns true as soon as any pair compares unequal ignoring case. ["a","b"] against ["a"]
     * gives true, ["a","a"] against ["a"] gives false, and an empty array on either side gives
     * false. An element that cannot be read as a string is logged and skipped.
     */
    public static boolean anyValueDiffers(JSONArray values, JSONArray selected) {
        for (int i = 0; i < values.length(); i++) {
            for (int j = 0; j < selected.length(); j++) {
                try {
                    if (!values.getString(i).equalsIgnoreCase(selected.getString(j)))
                        return true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    /**
     * Returns true on the first pair that is equal ignoring case; ["x","Y"] against ["y"] gives
     * true, while an empty array on either side gives false.
     */
    public static boolean anyValueMatches(JSONArray values, JSONArray selected) {
        for (int i = 0; i < values.length(); i++) {
            for (int j = 0; j < selected.length(); j++) {
                try {
                    if (values.getString(i).equalsIgnoreCase(selected.getString(j)))
                        return true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    /**
     * Parts separated by "||" are tried in order, and the first decisive part wins. EQUALIF means
     * some comparison held, and NOTEQUALIF means none did.
     */
    public static ConditionResult evaluateCondition(Context context, String input, ConditionListener listener) {
        // multiple conditions separated by || means that if any condition true show
        String[] conditions = input.replace("\r", "").split("\\|\\|");

        for (int i = 0; i < conditions.length; i++) {
            String condition = conditions[i].trim();

            // is this a rule or an action?
            boolean asRule = condition.contains("==");
            boolean notEqual = condition.contains("!=");
            if (!asRule && !notEqual) {
                // evaluate end if
                if (condition.toLowerCase().startsWith("#endif"))
                    return ConditionResult.ENDIF;

                // evaluate action
                if (condition.toLowerCase().contains("hide()"))
                    return ConditionResult.HIDE;
                if (condition.toLowerCase().contains("show()"))
                    return ConditionResult.SHOW;

                // evaluate goto action
                if (condition.toLowerCase().startsWith("gotopage")) {
                    // Strips the keyword, parentheses and spaces, so "gotoPage(2, 5)" becomes
                    // ["2","5"] and calls goToPage(2, 5). A wrong argument count or a non-numeric
                    // argument skips the call, but GOTOPAGE is still returned.
                    String[] parts = condition.toLowerCase().replace("gotopage", "").replace("(", "").replace(")", "").replace(" ", "").split(",");
                    if(listener != null && parts.length == 2) {
                        try {
                            listener.goToPage(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }

                    return ConditionResult.GOTOPAGE;
                }

                // must be a rule so fall through
            }

            // "return" anywhere in the part, in any case, makes the part return RETURN no matter
            // what the comparison would give.
            boolean isReturn = condition.toLowerCase().contains("return");

            // perform condition parsing
            int op = condition.indexOf(asRule ? "==" : "!=");
            // Text with neither operator is a rule that cannot be satisfied, unless it is a return.
            if (op < 0) {
                if (isReturn)
                    return ConditionResult.RETURN;
                continue;
            }
            // For "#if profile.loggedIn == true" the left side becomes "profile.loggedIn" and the
            // right side "true".
            String variable = condition.substring(0, op).replace("#if", "").trim();
            String comparison = condition.substring(op + 2).trim();

            // variable values
            String variableValue = ConditionParser.resolveVariable(context, variable);
            String comparisonValue = ConditionParser.resolveVariable(context, comparison);

            // convert the resulting values to JSON
            JSONArray variableItems;
            JSONArray comparisonItems;
            // A value that parses as a JSON array, such as ["a","b"], is compared per element. Any
            // other value is wrapped as a one-element array.
            try {
                variableItems = new JSONArray(variableValue);
            } catch (JSONException e) {
                variableItems = new JSONArray();
                variableItems.put(variableValue);
            }
            try {
                comparisonItems = new JSONArray(comparisonValue);
            } catch (JSONException e) {
                comparisonItems = new JSONArray();
                comparisonItems.put(comparisonValue);
            }

            // apply equality or non-equality to the given json arrays
            if (asRule) {
                if (isReturn)
                    return ConditionResult.RETURN;
                // any matching value satisfies this condition
                if (ConditionParser.anyValueMatches(variableItems, comparisonItems))
                    return ConditionResult.EQUALIF;
            } else {
                if (isReturn)
                    return ConditionResult.RETURN;
                // any differing value satisfies this condition
                if (ConditionParser.anyValueDiffers(variableItems, comparisonItems))
                    return ConditionResult.EQUALIF;
            }
        }

        // Reached when every part either had no operator or failed its comparison.
        return ConditionResult.NOTEQUALIF;
    }

    /**
     * Text without "{" is returned untouched. {d} is replaced first with the raw profile id, and
     * the remaining tokens get URL-encoded values.
     */
    public static String substituteVariables(Context context, String text) {
        // is there anything in this text that could be a variable?
        if (!text.contains("{"))
            return text;

        // substitute static {d} for the profile id
        text = text.replace("{d}", ProfileIdProvider.getProfileId(context));

        // find all variables in the text
        ArrayList<String> matches = new ArrayList<>();
        String inner = "";
        boolean inside = false;
        // Collects each "{...}" up to the next "}". A "{" met inside a token restarts it, so
        // "a{x{y}b" yields only "{y}". A token with no closing brace is dropped.
        for (int i = 0; i < text.length(); i++) {
            if (inside) {
                if (text.charAt(i) == '}') {
                    matches.add(inner + "}");
                    inside = false;
                    inner = "";
                    // Skips the brace check below for the closing "}" just consumed.
                    continue;
                } else {
                    inner += text.charAt(i);
                }
            }

            if (text.charAt(i) == '{') {
                inner = "{";
                inside = true;
            }
        }

        // replace all of the variables with their resolved values
        for (int i = 0; i < matches.size(); i++) {
            try {
                // replace all occurrences
                String variableName = matches.get(i);
                // variable inside {}
                variableName = variableName.substring(1).substring(0, variableName.length() - 2);
                // resolve value
                String value = ConditionParser.resolveVariable(context, variableName);
                // encode for url
                value = URLEncoder.encode(value, "UTF-8");
                // substitute in string
                text = text.replace(matches.get(i), value);
            } catch (Exception e) {
            }
        }

        return text;
    }
}
