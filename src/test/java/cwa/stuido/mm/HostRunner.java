/*
 * Extends Robolectric's runner so that tests using it load CwaActivity inside the sandbox, where
 * its Activity superclass is Robolectric's Android one.
 */
package cwa.stuido.mm;

import java.util.ArrayList;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric never loads javax.* classes into its Android sandbox, so the host activity
 * javax.microedition.lcdui.CwaActivity would extend the plain Activity outside it. This runner has
 * the sandbox load that class too, as a device's class loader does.
 */
public class HostRunner extends RobolectricTestRunner {

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Starts from the default configuration, so every other rule stays as Robolectric sets it.
        final InstrumentationConfiguration.Builder b =
                new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
        // Rebuilds the configuration from the builder's fields inside an anonymous subclass, which
        // lets shouldAcquire be overridden.
        return new InstrumentationConfiguration(b.classNameTranslations, b.interceptedMethods,
                new ArrayList<>(b.instrumentedPackages), b.instrumentedClasses, b.classesToNotAcquire,
                b.packagesToNotAcquire, b.classesToNotInstrument, b.packagesToNotInstrument,
                b.classesToNotInstrumentRegex) {
            @Override
            public boolean shouldAcquire(String name) {
                // Acquiring a class means the sandbox's class loader loads it itself; every other
                // name keeps the default answer.
                return name.equals("javax.microedition.lcdui.CwaActivity") || super.shouldAcquire(name);
            }
        };
    }
}
