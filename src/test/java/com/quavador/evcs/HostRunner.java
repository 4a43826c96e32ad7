package com.quavador.evcs;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with the app's own ITelephony (stubs/): android-all 15's lacks the endCall() that
 * InCallActivity links against, and the platform's copy would otherwise win. JAIN-SIP's stack
 * (gov.nist) comes from the class path that javax.sip's factory loads it from.
 */
public class HostRunner extends RobolectricTestRunner {
	public HostRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquireClass("com.android.internal.telephony.ITelephony").doNotAcquirePackage("gov.nist.").build();
	}
}
