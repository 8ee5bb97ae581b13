/*
 * Checks the two loaders on CoroutineServiceLoader: each yields an iterator of exactly one element
 * that refuses remove. The dispatcher factory's dispatcher is shown to run work on the main
 * looper, and the pre-handler loader to build a new handler on each call.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.android.AndroidDispatcherFactory;
import kotlinx.coroutines.android.AndroidExceptionPreHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoroutineServiceLoaderTest {
    @Test
    public void mainDispatcherFactoryRunsWorkOnTheMainLooper() {
        Iterator factories = CoroutineServiceLoader.loadMainDispatcherFactories();
        // The cast fails unless the only element is an AndroidDispatcherFactory.
        AndroidDispatcherFactory factory = (AndroidDispatcherFactory) factories.next();
        assertFalse(factories.hasNext());
        assertThrows(UnsupportedOperationException.class, factories::remove);

        AtomicBoolean ranOnMain = new AtomicBoolean();
        factory.createDispatcher(Collections.emptyList()).dispatch(EmptyCoroutineContext.INSTANCE,
                () -> ranOnMain.set(Looper.myLooper() == Looper.getMainLooper()));
        // Dispatch only posts the block to the paused main looper, so nothing has run until the
        // looper is idled.
        assertFalse(ranOnMain.get());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ranOnMain.get());
    }

    @Test
    public void eachCallYieldsOneNewExceptionPreHandler() {
        Iterator handlers = CoroutineServiceLoader.loadExceptionPreHandlers();
        Object first = handlers.next();
        assertTrue(first instanceof AndroidExceptionPreHandler);
        assertFalse(handlers.hasNext());
        assertThrows(UnsupportedOperationException.class, handlers::remove);
        // A second call yields a distinct object, so handlers are not cached between calls.
        assertNotSame(first, CoroutineServiceLoader.loadExceptionPreHandlers().next());
    }
}
