/*
 * Tests the static ConditionParser against real SharedPreferences under Robolectric. Values are
 * written to the "profile" file that the parser's profile names read from. The listener turns each
 * callback into a string in calls, so a test can compare the exact order of callbacks. The tests
 * cover name lookup, blocks with nested #if, alternatives joined by ||, JSON-array value lists,
 * the hide, show, return and gotoPage actions, template substitution with URL encoding, and case
 * rules.
 */
package au.com.welvavan.evie.Models.conditions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import au.com.welvavan.evie.Core.ConditionListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConditionParserTest {
    private Context context;
    private final List<String> calls = new ArrayList<>();
    private final ConditionListener listener = new ConditionListener() {
        @Override
        public void onFinished() {
            calls.add("finished");
        }

        @Override
        public void goToPage(int a, int b) {
            calls.add("page " + a + "," + b);
        }
    };

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    private void store(String key, String value) {
        // commit() makes the value visible in the shared preferences before the parser reads it in
        // the next call.
        context.getSharedPreferences("profile", Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    private void logIn() {
        context.getSharedPreferences("profile", Context.MODE_PRIVATE).edit().putBoolean("loggedIn", true).commit();
    }

    private boolean run(String block) {
        // Cleared before each block so that calls holds only the callbacks from this run.
        calls.clear();
        return ConditionParser.evaluateBlock(context, block, listener);
    }

    @Test
    public void resolvesNames() {
        // Lookup ignores case here: Platform resolves the same as platform in the blocks below.
        assertEquals("android", ConditionParser.resolveVariable(context, "Platform"));
        // The loggedIn boolean is returned as text, "false" until logIn() stores true.
        assertEquals("false", ConditionParser.resolveVariable(context, "profile.loggedIn"));
        logIn();
        assertEquals("true", ConditionParser.resolveVariable(context, "profile.loggedIn"));
        store("email", "ann@example.com");
        assertEquals("ann@example.com", ConditionParser.resolveVariable(context, "profile.email"));
        // A profile key with nothing stored gives an empty string, and a name that is not
        // recognised, like yes, comes back unchanged.
        assertEquals("", ConditionParser.resolveVariable(context, "profile.missing"));
        assertEquals("yes", ConditionParser.resolveVariable(context, "yes"));

        String id = ConditionParser.resolveVariable(context, "profile.profileId");
        // profileId is the stored install UUID: 36 characters, made on first lookup and the same
        // on every later lookup.
        assertEquals(36, id.length());
        assertEquals(id, ConditionParser.resolveVariable(context, "profile.profileId"));
    }

    @Test
    public void blockRunsNestedIfsAlternativesAndActions() {
        store("plan", "silver");
        String block = "#if profile.loggedIn == true\n"
                + "#if platform == android\n"
                + "hide()\n"
                + "#endif\n"
                + "#endif\n"
                + "#if platform == ios || profile.plan == [\"gold\",\"silver\"]\n"
                + "gotoPage(3, 12)\n"
                + "#endif\n"
                + "hide()";
        // Not logged in, so the outer #if skips the nested hide(). The second #if is true through
        // its second alternative because silver is in the array, so gotoPage(3, 12) is reported
        // and the block returns true.
        assertTrue(run(block));
        assertEquals(List.of("page 3,12", "finished"), calls);

        logIn();
        // Once logged in on android, the nested hide() runs: the block returns false and gotoPage
        // is never reported, which shows that evaluation stops at hide().
        assertFalse(run(block));
        assertEquals(List.of("finished"), calls);

        // plan != ["silver"] is false, so the first hide() is skipped. The \r\n line ending is
        // accepted, and show() makes the block true despite the hide() that follows.
        assertTrue(run("#if profile.plan != [\"silver\"]\nhide()\n#endif\r\nshow()\nhide()"));
        assertEquals(List.of("finished"), calls);

        // The block still returns true even though a hide() follows the return line.
        assertTrue(run("platform == ios return\nhide()"));
        assertEquals(List.of("finished"), calls);

        // An empty block still reports finished, and a null block with a null listener returns
        // true without throwing.
        assertTrue(run(""));
        assertEquals(List.of("finished"), calls);
        assertTrue(ConditionParser.evaluateBlock(context, null, null));
    }

    @Test
    public void templateIsFilledAndEncoded() {
        store("email", "ann b@example.com");
        String id = ConditionParser.resolveVariable(context, "profile.profileId");
        // {d} becomes the profile id, values are form-encoded (space becomes +, @ becomes %40),
        // and a missing profile key becomes empty.
        assertEquals("https://x.test/?d=" + id + "&e=ann+b%40example.com&p=android&u=",
                ConditionParser.substituteVariables(context,
                        "https://x.test/?d={d}&e={profile.email}&p={platform}&u={profile.none}"));
        assertEquals("no names", ConditionParser.substituteVariables(context, "no names"));
        // Only {b} is a placeholder: b is not a known name, so it resolves to itself, while the
        // unmatched "{a" stays as text, giving "{ab".
        assertEquals("{ab", ConditionParser.substituteVariables(context, "{a{b}"));
    }

    @Test
    public void conditionRules() {
        JSONArray ab = new JSONArray(List.of("a", "B"));
        // Matching ignores case: "b" matches "B".
        assertTrue(ConditionParser.anyValueMatches(ab, new JSONArray(List.of("b"))));
        // "A" and "a" do not count as different, and an empty second array never differs.
        assertFalse(ConditionParser.anyValueDiffers(new JSONArray(List.of("A")), new JSONArray(List.of("a"))));
        assertFalse(ConditionParser.anyValueDiffers(ab, new JSONArray()));

        assertEquals(ConditionResult.ENDIF, ConditionParser.evaluateCondition(context, "#endif", listener));
        // For an #if, any one true alternative is enough: false || true gives EQUALIF, while false
        // || false gives NOTEQUALIF.
        assertEquals(ConditionResult.EQUALIF, ConditionParser.evaluateCondition(context, "#if platform == ios || platform != ios", listener));
        assertEquals(ConditionResult.NOTEQUALIF, ConditionParser.evaluateCondition(context, "#if platform == ios || platform != android", listener));

        // A line that is neither a directive nor a condition counts as NOTEQUALIF, and a bare
        // return gives RETURN.
        assertEquals(ConditionResult.NOTEQUALIF, ConditionParser.evaluateCondition(context, "plain text", listener));
        assertEquals(ConditionResult.RETURN, ConditionParser.evaluateCondition(context, "return", listener));

        calls.clear();
        // The false first alternative falls through to gotoPage, which calls the listener once
        // with 1 and 2.
        assertEquals(ConditionResult.GOTOPAGE, ConditionParser.evaluateCondition(context, "platform == ios || gotoPage(1, 2)", listener));
        assertEquals(List.of("page 1,2"), calls);

        calls.clear();
        // A one-argument or non-numeric gotoPage still returns GOTOPAGE but reports nothing, and
        // an upper-case call with a null listener returns GOTOPAGE without throwing.
        assertEquals(ConditionResult.GOTOPAGE, ConditionParser.evaluateCondition(context, "gotoPage(3)", listener));
        assertEquals(ConditionResult.GOTOPAGE, ConditionParser.evaluateCondition(context, "gotoPage(a, 2)", listener));
        assertEquals(ConditionResult.GOTOPAGE, ConditionParser.evaluateCondition(context, "GOTOPAGE(1, 2)", null));
        assertTrue(calls.isEmpty());
    }
}
