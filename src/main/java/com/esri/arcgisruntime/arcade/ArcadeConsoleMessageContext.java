/*
 * Wraps a core console-message context and exposes its information as a string map, along with its
 * profile. The map is built from the core object on first request and then cached as an
 * unmodifiable view. Callers cannot change it, and later calls return the same instance.
 */
package com.esri.arcgisruntime.arcade;

import com.esri.arcgisruntime.internal.jni.CoreArcadeConsoleMessageContext;
import com.esri.arcgisruntime.internal.util.j;
import com.esri.arcgisruntime.internal.util.m;

import java.util.Collections;
import java.util.Map;

public final class ArcadeConsoleMessageContext {

    private Map<String, String> mInformation;
    private final CoreArcadeConsoleMessageContext mCoreArcadeConsoleMessageContext;

    private ArcadeConsoleMessageContext(CoreArcadeConsoleMessageContext coreArcadeConsoleMessageContext) {
        mCoreArcadeConsoleMessageContext = coreArcadeConsoleMessageContext;
    }

    public static ArcadeConsoleMessageContext createFromInternal(CoreArcadeConsoleMessageContext coreArcadeConsoleMessageContext) {
        // A null core object yields null instead of a wrapper.
        return coreArcadeConsoleMessageContext == null ? null :
                new ArcadeConsoleMessageContext(coreArcadeConsoleMessageContext);
    }

    public Map<String, String> getInformation() {
        if (mInformation == null) {
          mInformation = Collections.unmodifiableMap(new m<>(
              mCoreArcadeConsoleMessageContext.d()));
        }
        
        return mInformation;
    }

    public CoreArcadeConsoleMessageContext getInternal() {
        return mCoreArcadeConsoleMessageContext;
    }

    public ArcadeProfile getProfile() {
        return j.a(mCoreArcadeConsoleMessageContext.e());
    }
}
