/*
 * Wraps a core evaluation result. Its value is converted on the first getResult call and cached,
 * castTo asks the core object for a conversion to a given return type, and equality is decided by
 * the core objects.
 */
package com.esri.arcgisruntime.arcade;

import com.esri.arcgisruntime.internal.jni.CoreArcadeEvaluationResult;
import com.esri.arcgisruntime.internal.util.f;
import com.esri.arcgisruntime.internal.util.i;
import com.esri.arcgisruntime.internal.util.j;

public class ArcadeEvaluationResult {

    private Object mResult;
    private final CoreArcadeEvaluationResult mCoreArcadeEvaluationResult;

    private ArcadeEvaluationResult(CoreArcadeEvaluationResult coreArcadeEvaluationResult) {
        mCoreArcadeEvaluationResult = coreArcadeEvaluationResult;
    }

    public static ArcadeEvaluationResult createFromInternal(CoreArcadeEvaluationResult coreArcadeEvaluationResult) {
        return coreArcadeEvaluationResult == null ? null :
                new ArcadeEvaluationResult(coreArcadeEvaluationResult);
    }

    public Object castTo(ArcadeExpressionReturnType toType) {
        f.b(toType, "toType");
        return i.a(mCoreArcadeEvaluationResult.a(j.a(toType)));
    }

    /**
     * Takes this type, not Object, so it overloads rather than overrides Object.equals. It is
     * reached only through a static type of ArcadeEvaluationResult.
     */
    public boolean equals(ArcadeEvaluationResult other) {
        return other != null && mCoreArcadeEvaluationResult.a(
                other.mCoreArcadeEvaluationResult);
    }

    public CoreArcadeEvaluationResult getInternal() {
        return mCoreArcadeEvaluationResult;
    }

    public Object getResult() {
        // A null converted value is not cached, so the conversion runs again on each call.
        if (mResult == null) {
            mResult = i.a(mCoreArcadeEvaluationResult.c());
        }

        return mResult;
    }
}
