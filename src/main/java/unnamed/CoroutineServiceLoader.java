/*
 * Supplies coroutine service providers without classpath scanning: each method builds a
 * one-element array holding a single Android implementation and returns an iterator over it. Each
 * call creates new provider instances. Construction failures surface as ServiceConfigurationError,
 * the same error type ServiceLoader raises.
 */
package unnamed;

import java.util.Arrays;
import java.util.Iterator;
import java.util.ServiceConfigurationError;

import kotlinx.coroutines.CoroutineExceptionHandler;
import kotlinx.coroutines.android.AndroidDispatcherFactory;
import kotlinx.coroutines.android.AndroidExceptionPreHandler;
import kotlinx.coroutines.internal.MainDispatcherFactory;

// Fixed replacement for ServiceLoader lookups of the coroutine service providers.
public final class CoroutineServiceLoader {

	/**
	 * The raw Iterator yields exactly one AndroidDispatcherFactory; because Arrays.asList is
	 * fixed-size, calling remove on it throws UnsupportedOperationException.
	 */
	public static Iterator loadMainDispatcherFactories() {
        try {
        	MainDispatcherFactory[] elements = new MainDispatcherFactory[] {
        			new AndroidDispatcherFactory()
        	};
        	return Arrays.asList(elements).iterator();
        } catch (Throwable ex) {
            // The cause keeps the original throwable; the message is null if the cause had none.
            throw new ServiceConfigurationError(ex.getMessage(), ex);
        }
	}


	/**
	 * Follows the same pattern, yielding a single AndroidExceptionPreHandler.
	 */
	public static Iterator loadExceptionPreHandlers() {
        try {
        	CoroutineExceptionHandler[] elements = new CoroutineExceptionHandler[] {
        			new AndroidExceptionPreHandler()
        	};
        	return Arrays.asList(elements).iterator();
        } catch (Throwable ex) {
            throw new ServiceConfigurationError(ex.getMessage(), ex);
        }
	}

}
