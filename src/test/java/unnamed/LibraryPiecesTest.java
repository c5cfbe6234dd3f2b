/*
 * Unit-checks small helpers by building them directly and calling them, with no channel involved.
 * The pieces are a draw listener that fires once and then removes itself, a filter for display
 * features, a probe that finds extensions and joins wide values, and a task that passes a request
 * to its owner's emitter. It also covers how the empty execution context combines with another
 * element by key, and the counter, ratio, estimate and text helpers used in finder-pattern
 * detection.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;

import androidx.window.sidecar.SidecarDisplayFeature;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {
    /**
     * How many times the DelayedAction's runnable has run.
     */
    private int runs;

    @Test
    public void oneShotDrawListenerRunsOnTheFirstDrawOnlyAndLeaves() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = new View(activity);
        activity.setContentView(view);
        OneShotDrawListener listener = new OneShotDrawListener(view, new DelayedAction(0, (Runnable) () -> runs++));
        view.getViewTreeObserver().addOnDrawListener(listener);
        view.getViewTreeObserver().dispatchOnDraw();
        // The second draw must not run the action again, so runs stays at 1.
        view.getViewTreeObserver().dispatchOnDraw();
        assertEquals(1, runs);
        // The listener list is checked after idling, so a removal posted to the main looper is
        // also counted.
        shadowOf(Looper.getMainLooper()).idle();
        List<?> listeners = ReflectionHelpers.getField(view.getViewTreeObserver(), "mOnDrawListeners");
        assertFalse(listeners.contains(listener));
    }

    /**
     * Returns the filter's verdict for one feature; TRUE means the feature is filtered out.
     */
    private static Object invalid(int type, Rect rect) {
        SidecarDisplayFeature feature = new SidecarDisplayFeature();
        feature.setType(type);
        feature.setRect(rect);
        return FoldFeatureFilter.INSTANCE.invoke(feature);
    }

    @Test
    public void foldFeatureFilterKeepsOnlyNonEmptyFolds() {
        // Type 1 (TYPE_FOLD) with a 10×20 rectangle is kept; type 2 (TYPE_HINGE) is dropped even
        // with the same rectangle.
        assertEquals(Boolean.FALSE, invalid(1, new Rect(0, 0, 10, 20)));
        assertEquals(Boolean.TRUE, invalid(2, new Rect(0, 0, 10, 20)));
        // Left equals right, so the width is zero and the fold is dropped; the next line does the
        // same with zero height.
        assertEquals(Boolean.TRUE, invalid(1, new Rect(5, 0, 5, 20)));
        assertEquals(Boolean.TRUE, invalid(1, new Rect(0, 7, 10, 7)));
    }

    @Test
    public void extensionProbeFindsTheExtensionsAndJoinsWideValues() {
        assertEquals(Boolean.TRUE, new ExtensionProbe(0, new ExtensionLoader(getClass().getClassLoader())).invoke());
        // The three 32-bit parts are joined high first: 1·2^64 + 2·2^32 + 3 =
        // 18446744082299486211.
        BigInteger expected = BigInteger.ONE.shiftLeft(64).add(BigInteger.valueOf(2).shiftLeft(32)).add(BigInteger.valueOf(3));
        assertEquals(expected, new ExtensionProbe(1, new WideValue(1, 2, 3)).invoke());
    }

    @Test
    public void emitTaskHandsTheRequestToTheOwnersEmitter() {
        List<Request> emitted = new ArrayList<>();
        Request request = new Request() {
        };
        // invoke answers the shared VoidResult and emits the very same request object exactly
        // once.
        assertSame(VoidResult.INSTANCE, new EmitTask(new Owner(emitted::add), request).invoke());
        assertEquals(1, emitted.size());
        assertSame(request, emitted.get(0));
    }

    @Test
    public void emptyContextWithItsOwnKeyAndAnother() {
        EmptyContext context = EmptyContext.INSTANCE;
        ContextKey otherKey = new ContextKey() {
        };
        ContextElement other = new ContextElement() {
            @Override
            public Object fold(Object initial, BinaryOperation operation) {
                return operation.invoke(initial, this);
            }

            @Override
            public ContextElement get(ContextKey key) {
                return key == otherKey ? this : null;
            }

            @Override
            public ExecutionContext minusKey(ContextKey key) {
                // Removing its own key leaves NullContext, the same rule EmptyContext follows
                // below.
                return key == otherKey ? NullContext.INSTANCE : this;
            }

            @Override
            public ExecutionContext plus(ExecutionContext added) {
                return ContextSupport.plus(this, added);
            }

            @Override
            public ContextKey getKey() {
                return otherKey;
            }
        };
        // EmptyContext serves as its own key: get with itself answers itself, and removing itself
        // leaves NullContext.
        assertSame(context, context.get(context));
        assertNull(context.get(otherKey));
        assertSame(NullContext.INSTANCE, context.minusKey(context));
        assertSame(context, context.minusKey(otherKey));
        // Adding NullContext, or the context itself, answers the same instance.
        assertSame(context, context.plus(NullContext.INSTANCE));
        assertSame(context, context.plus(context));

        // The combined context finds each element by its own key, and removing either key leaves
        // the other one.
        ExecutionContext both = context.plus(other);
        assertSame(other, both.get(otherKey));
        assertSame(context, both.get(context));
        assertSame(other, both.minusKey(context));
        assertSame(context, both.minusKey(otherKey));
        // fold visits the single element once: "[" + "e" + "]" gives "[e]".
        assertEquals("[e]", context.fold("[", (text, element) -> text + "e") + "]");
        assertEquals(2, both.fold(0, (count, element) -> (Integer) count + 1));
    }

    @Test
    public void finderPatternRatioAndCounterAdjustments() {
        // Counts {4,4,1,1} pass the check; equal counts, a zero count, or all zeros fail it.
        assertTrue(FinderPatternDetector.isFinderRatio(new int[] {4, 4, 1, 1}));
        assertFalse(FinderPatternDetector.isFinderRatio(new int[] {1, 1, 1, 1}));
        assertFalse(FinderPatternDetector.isFinderRatio(new int[] {8, 0, 1, 1}));
        assertFalse(FinderPatternDetector.isFinderRatio(new int[] {0, 0, 0, 0}));

        int[] data = {5, 5, 5};
        // decrementLowest takes 1 from the entry with the smallest weight, and on a tie it picks
        // the first: weights {2,1,1} turn {5,5,5} into {5,4,5}.
        FinderPatternDetector.decrementLowest(data, new float[] {2f, 1f, 1f});
        assertArrayEquals(new int[] {5, 4, 5}, data);
        // incrementHighest adds 1 at the largest weight, first on a tie: {1,3,3} raises index 1
        // back to 5, then {1,1,3} raises index 2 to 6.
        FinderPatternDetector.incrementHighest(data, new float[] {1f, 3f, 3f});
        assertArrayEquals(new int[] {5, 5, 5}, data);
        FinderPatternDetector.incrementHighest(data, new float[] {1f, 1f, 3f});
        assertArrayEquals(new int[] {5, 5, 6}, data);
    }

    @Test
    public void candidateEstimateAlignmentAndText() {
        Candidate candidate = new Candidate(1, 2, 10, 65, 1);
        // The text is estimate|fourth argument; the estimate starts at -1 and is 9 after
        // recalculateEstimate for these arguments.
        assertEquals("-1|65", candidate.toString());
        candidate.recalculateEstimate();
        assertEquals(9, candidate.estimate);
        assertEquals("9|65", candidate.toString());
        // The expected alignment answers for these third arguments and module values; the last two
        // differ only in the sign of the third argument.
        assertFalse(new Candidate(0, 0, 0, 0, 1).isModuleAligned(-1));
        assertTrue(new Candidate(0, 0, 6, 0, 1).isModuleAligned(2));
        assertTrue(new Candidate(0, 0, -3, 0, 1).isModuleAligned(-4));
        assertFalse(new Candidate(0, 0, 3, 0, 1).isModuleAligned(-4));
    }
}
