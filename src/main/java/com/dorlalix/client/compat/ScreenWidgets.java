package com.dorlalix.client.compat;

import java.net.URI;
import java.util.function.Function;

import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_5676;

/**
 * Small helpers around screen widgets and platform actions.
 */
public final class ScreenWidgets {
  private ScreenWidgets() {}

  /**
   * Creates a cycle button builder with the given value formatter and initial value.
   *
   * @param cycleValuesFunc function mapping a cycle value to its display text
   * @param initialValue the initial selected value
   * @param <T> the value type the cycle button holds
   * @return a cycle button builder ready for further customisation
   */
  public static <T> class_5676.class_5677<T> cycleBuilder(Function<T, class_2561> cycleValuesFunc, T initialValue) {
    // The formatter is fixed when the builder is created and the initial value is applied right
    // after, so callers only need to add the remaining options before building.
    return class_5676.method_32606(cycleValuesFunc).method_32619(initialValue);
  }

  /**
   * Opens a URI in the system browser.
   *
   * <p>{@link URI#create} throws {@link IllegalArgumentException} for strings it cannot parse.
   *
   * @param uri the URI string to open in the system browser
   */
  public static void openUri(String uri) {
    // A malformed string throws from URI.create before anything is handed to the platform opener,
    // so nothing opens.
    class_156.method_668().method_673(URI.create(uri));
  }
}
