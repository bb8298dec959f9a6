/*
 * Runs a formula with Rhino. The trimmed formula, minus its first character, becomes the body of a
 * one-parameter function named jsFunction. That function is declared in a fresh standard scope and
 * called with a single argument. getResultFromJS returns the raw Rhino result, getDateFromJs
 * converts it to a Date, and getJs stringifies it after passing a fixed placeholder argument.
 * Every call enters a Rhino Context and exits it in a finally block. The rhino field is
 * overwritten on each call.
 */
package br.evvotec.gisagri.utils;

import java.util.Date;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

public class JavaScriptHelper {

    /**
     * Context of the call in progress; set by init and released by end.
     */
    private Context rhino = null;

    private void init() {
        // Binds a Context to the current thread; each enter must be matched by exactly one exit.
        rhino = Context.enter();
    }

    public Object getResultFromJS(String formula, Object value, String name) {
        String js_statement;
        init();
        // The formula body refers to the value by this parameter name, "execution" by default.
        if (name == null || name.equals(""))
            name = "execution";

        //initialise o parametro
        Object[] params = new Object[]{value};

        //evaluating
        rhino.setOptimizationLevel(-1);
        try {
            // A new scope per call, so nothing defined by one formula survives into the next.
            Scriptable scope = rhino.initStandardObjects();
            //define a function name chamada "jsFunction"; the first character of the formula is skipped
            js_statement = "function jsFunction(" + name + ")\n";
            // Trim and drop one character: "X{ return execution * 2; }" becomes "{ return
            // execution * 2; }". An empty formula throws here and is caught below.
            js_statement += formula.trim().substring(1);
            String script = "var log = Packages.io.vec.ScriptAPI.log;" + js_statement;
            rhino.evaluateString(scope, script,
                    "ScriptAPI", 1, null);
            // If the script defines no function named jsFunction, the cast or lookup fails and the
            // catch returns null.
            Function jsFunction = (Function) scope.get("jsFunction", scope);

            // The scope serves as both the scope and this; the result is a Rhino value and is not
            // converted.
            return jsFunction.call(rhino, scope, scope, params);
        } catch (Exception e) {
            // Syntax errors, runtime errors and bad casts all come back as null, so a null result
            // cannot be told apart from a formula that returned null.
            e.printStackTrace();
            return null;
        } finally {
            // Runs on success and on failure, keeping enter and exit balanced.
            end();
        }
    }

    public String getJs(String formula) {
        String js_statement;

        String name = "execution";

        //define a function name chamada "jsFunction"; the first character of the formula is skipped
        js_statement = "function jsFunction(" + name + ")\n";
        // This runs before any Context is entered, so an empty formula throws to the caller
        // without touching Rhino.
        js_statement += formula.trim().substring(1);

        //initialise o parametro
        Object[] params = new Object[]{"javaScriptParam"};

        //evaluating
        Context cx = Context.enter();
        // Unlike the other methods, this one has no catch, so script errors reach the caller;
        // finally still exits the Context.
        cx.setOptimizationLevel(-1);
        try {
            Scriptable s = cx.initStandardObjects();
            String script = "var log = Packages.io.vec.ScriptAPI.log;" + js_statement;
            cx.evaluateString(s, script,
                    "ScriptAPI", 1, null);

            Object obj = s.get("jsFunction", s);
            // Returns null instead of failing when jsFunction is missing or is not a function.
            if (obj instanceof Function) {
                Function jsFunction = (Function) obj;

                // The argument is the literal string "javaScriptParam", not a caller value.
                Object result2 = jsFunction.call(cx, s, s, params);
                // JavaScript string conversion: 2 becomes "2" and undefined becomes "undefined".
                return Context.toString(result2);
            } else
                return null;
        } finally {
            Context.exit();
        }
    }

    public Date getDateFromJs(Object data) {
        // Converts a Rhino value to a Date; a value that cannot be converted raises an exception
        // from Rhino.
        return (Date) Context.jsToJava(data, Date.class);
    }

    /**
     * Same path as getResultFromJS, except the result is converted to a Date; a failed conversion
     * is caught and gives null.
     */
    public Date getDateFromJs(String formula, Object value, String name) {
        String js_statement;
        init();
        if (name == null || name.equals(""))
            name = "execution";
        Object[] params = new Object[]{value};
        rhino.setOptimizationLevel(-1);
        try {
            Scriptable scope = rhino.initStandardObjects();
            js_statement = "function jsFunction(" + name + ")\n";
            js_statement += formula.trim().substring(1);
            Object result = null;
            String script = "var log = Packages.io.vec.ScriptAPI.log;" + js_statement;
            rhino.evaluateString(scope, script,
                    "ScriptAPI", 1, null);
            Function jsFunction = (Function) scope.get("jsFunction", scope);

            result = jsFunction.call(rhino, scope, scope, params);
            // The conversion runs before finally exits the Context, while Rhino is still entered.
            return getDateFromJs(result);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            end();
        }
    }

    private void end() {
        // Static exit releases the Context entered on this thread by init.
        Context.exit();
    }

}
