// Stand-in for Minecraft's CyclingButtonWidget (net.minecraft.class_5676) in the stand-in host, not the real thing.
package net.minecraft;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

/**
 * A button that steps through a list of values; its label is "option: value" (or the value alone).
 * A press moves to the next value (wrapping round) and calls the update callback with it.
 */
public class class_5676<T> extends class_339 {
    private final class_2561 optionText;
    private final List<T> values;
    private final Function<T, class_2561> valueToText;
    private final boolean omitKeyText;
    private final class_5678<T> callback;
    private T value;

    private class_5676(int x, int y, int width, int height, class_2561 optionText, List<T> values,
                       Function<T, class_2561> valueToText, boolean omitKeyText, class_5678<T> callback, T value) {
        super(x, y, width, height, optionText);
        this.optionText = optionText;
        this.values = values;
        this.valueToText = valueToText;
        this.omitKeyText = omitKeyText;
        this.callback = callback;
        this.value = value;
        showValue();
    }

    /** builder(valueToText) */
    public static <T> class_5677<T> method_32606(Function<T, class_2561> valueToText) {
        return new class_5677<>(valueToText);
    }

    /** onOffBuilder(initial): true shows ON, false shows OFF. */
    public static class_5677<Boolean> method_32613(boolean initial) {
        // Labels are the literal ON and OFF in this stub, unlike Minecraft, which uses its
        // translated on/off texts.
        return new class_5677<Boolean>(on -> class_2561.method_43470(on ? "ON" : "OFF"))
                .method_32624(Boolean.TRUE, Boolean.FALSE).method_32619(initial);
    }

    /** getValue() */
    public T method_32603() {
        return value;
    }

    @Override
    public void press() {
        // Always steps forward one value in this stub, unlike Minecraft, which steps back while
        // Shift is held.
        value = values.get((values.indexOf(value) + 1) % values.size());
        showValue();
        callback.onValueChange(this, value);
    }

    private void showValue() {
        class_2561 shown = valueToText.apply(value);
        method_25355(omitKeyText ? shown : optionText.method_27661().method_10852(class_2561.method_43470(": ")).method_10852(shown));
    }

    /** Stand-in for CyclingButtonWidget.UpdateCallback (net.minecraft.class_5676.class_5678). */
    public interface class_5678<T> {
        void onValueChange(class_5676<T> button, T value);
    }

    /** Stand-in for CyclingButtonWidget.Builder (net.minecraft.class_5676.class_5677). */
    public static final class class_5677<T> {
        private final Function<T, class_2561> valueToText;
        private List<T> values = List.of();
        private T initial;
        private boolean omitKeyText;

        private class_5677(Function<T, class_2561> valueToText) {
            this.valueToText = valueToText;
        }

        /** initially(value) */
        public class_5677<T> method_32619(T value) {
            this.initial = value;
            return this;
        }

        /** values(collection) */
        public class_5677<T> method_32620(Collection<T> values) {
            this.values = List.copyOf(values);
            return this;
        }

        /** values(array) */
        @SafeVarargs
        public final class_5677<T> method_32624(T... values) {
            return method_32620(Arrays.asList(values));
        }

        /** omitKeyText(): the label shows the value alone. */
        public class_5677<T> method_32616() {
            this.omitKeyText = true;
            return this;
        }

        /** build(x, y, width, height, optionText, callback); with no initial value, the first value. */
        public class_5676<T> method_32617(int x, int y, int width, int height, class_2561 optionText, class_5678<T> callback) {
            if (values.isEmpty()) {
                throw new IllegalStateException("No values for cycle button");
            }
            T value = initial != null ? initial : values.getFirst();
            return new class_5676<>(x, y, width, height, optionText, values, valueToText, omitKeyText, callback, value);
        }
    }
}
