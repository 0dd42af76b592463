package com.velrelin.betterweatherwidget;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Keeps httpclient's org.apache.http classes ahead of android-all's inside the sandbox, so that
 * DefaultHttpClient reaches the stand-in server over https.
 */
public class WidgetTestRunner extends RobolectricTestRunner {

    public WidgetTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquireClass(WidgetTestRunner.class.getName())
                .build();
    }
}
