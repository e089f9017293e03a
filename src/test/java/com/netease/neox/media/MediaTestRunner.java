package com.netease.neox.media;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Instruments the media package for its native methods but leaves CodecState alone, whose frame
 * pacing reads the real System.nanoTime.
 */
public class MediaTestRunner extends RobolectricTestRunner {
    public MediaTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // The build starts from the default configuration, so the rest of the media package stays
        // instrumented and only CodecState is excluded.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotInstrumentClass(CodecState.class.getName())
                .build();
    }
}
