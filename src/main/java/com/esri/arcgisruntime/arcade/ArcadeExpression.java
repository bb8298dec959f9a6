/*
 * Wraps a core Arcade expression that holds the script text, an optional title and name, and a
 * return type, and serializes it to and from JSON. Public constructors check their arguments in
 * static helpers and hand the resulting core object to the private constructor. fromJson and
 * createFromInternal wrap an existing core object instead. Getters and toJson read from the core
 * object, and the unknown and unsupported JSON maps are built once and cached as unmodifiable
 * views.
 */
package com.esri.arcgisruntime.arcade;

import com.esri.arcgisruntime.internal.jni.CoreArcadeExpression;
import com.esri.arcgisruntime.internal.util.f;
import com.esri.arcgisruntime.internal.util.j;
import com.esri.arcgisruntime.internal.util.m;
import com.esri.arcgisruntime.io.JsonSerializable;

import java.util.Collections;
import java.util.Map;

public final class ArcadeExpression implements JsonSerializable {

    private Map<String, Object> mUnknownJson;
    private Map<String, Object> mUnsupportedJson;
    private final CoreArcadeExpression mCoreArcadeExpression;

    private ArcadeExpression(CoreArcadeExpression coreArcadeExpression) {
        mCoreArcadeExpression = coreArcadeExpression;
    }

    /**
     * Java requires this(...) to come first in a constructor, so the argument checks live in
     * static helpers whose result becomes the this(...) argument. The checks therefore run before
     * any core object is created.
     */
    private static CoreArcadeExpression createCoreExpression(String expression) {
        f.b(expression, "expression");
        return new CoreArcadeExpression(expression);
    }

    public static ArcadeExpression createFromInternal(CoreArcadeExpression coreArcadeExpression) {
        return coreArcadeExpression == null ? null :
                new ArcadeExpression(coreArcadeExpression);
    }

    public static ArcadeExpression fromJson(String jsonText) {
        // The JSON text goes through f.a, where the other entry points use f.b.
        f.a(jsonText, "json");
        return createFromInternal(CoreArcadeExpression.a(jsonText));
    }

    /**
     * Overloads Object.equals instead of overriding it. A null argument returns false; otherwise
     * the core objects decide.
     */
    public boolean equals(ArcadeExpression other) {
        return other != null && mCoreArcadeExpression.a(other.mCoreArcadeExpression);
    }

    public String getExpression() {
        return mCoreArcadeExpression.b();
    }

    public CoreArcadeExpression getInternal() {
        return mCoreArcadeExpression;
    }

    public String getName() {
        return mCoreArcadeExpression.d();
    }

    public ArcadeExpressionReturnType getReturnType() {
        return j.a(mCoreArcadeExpression.e());
    }

    public String getTitle() {
        return mCoreArcadeExpression.f();
    }

    @Override
    public Map<String, Object> getUnknownJson() {
        // Built on the first call only; later calls return the same unmodifiable map.
        if (mUnknownJson == null) {
            mUnknownJson =
                Collections.unmodifiableMap(new m<>(mCoreArcadeExpression.g()));
        }

        return mUnknownJson;
    }

    @Override
    public Map<String, Object> getUnsupportedJson() {
        if (mUnsupportedJson == null) {
            mUnsupportedJson =
                Collections.unmodifiableMap(new m<>(mCoreArcadeExpression.h()));
        }

        return mUnsupportedJson;
    }

    @Override
    public String toJson() {
        return mCoreArcadeExpression.i();
    }

    public ArcadeExpression(String expression) {
        this(createCoreExpression(expression));
    }

    private static CoreArcadeExpression createCoreExpressionWithTitleAndName(String expression, String title,
        String name) {
        f.b(expression, "expression");
        f.b(title, "title");
        f.b(name, "name");
        return new CoreArcadeExpression(expression, title, name);
    }

    public ArcadeExpression(String expression, String title, String name) {
        this(createCoreExpressionWithTitleAndName(expression, title, name));
    }

    public ArcadeExpression(String expression, String title, String name, ArcadeExpressionReturnType returnType) {
        this(createCoreExpressionWithReturnType(expression, title, name, returnType));
    }

    /**
     * Checks all four arguments, including the return type, before passing that type through j.a
     * to the core constructor.
     */
    private static CoreArcadeExpression createCoreExpressionWithReturnType(String expression, String title, String name,
        ArcadeExpressionReturnType returnType) {
        f.b(expression, "expression");
        f.b(title, "title");
        f.b(name, "name");
        f.b(returnType, "returnType");
        return new CoreArcadeExpression(expression, title, name, j.a(returnType));
    }
}
