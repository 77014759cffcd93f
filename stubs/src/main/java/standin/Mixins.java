// Part of the stand-in host (not SpongePowered Mixin): runs the mod's @Inject handlers at HEAD or TAIL of stand-in methods.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * No transformer: the host reads the mixin configs, makes one instance of each (abstract) mixin
 * class through a Byte Buddy subclass, and each stand-in target method calls {@link #fire} at its
 * HEAD and TAIL, which runs the @Inject handlers naming that method there, in config order.
 */
public final class Mixins {
    public static final String HEAD = "HEAD";
    public static final String TAIL = "TAIL";

    private record Handler(Object mixin, Method method) {}

    /** "targetClass#method@point" to its handlers. */
    private static final Map<String, List<Handler>> HANDLERS = new ConcurrentHashMap<>();

    private Mixins() {}

    /**
     * Registers the mixins each config lists for this side ("mixins" and "client" or "server").
     * As with {@code defaultRequire: 1}, a handler whose target method the stand-in lacks fails.
     */
    public static void load(List<String> configs, String side) throws ReflectiveOperationException {
        for (String config : configs) {
            JsonObject json;
            try (InputStream in = Mixins.class.getClassLoader().getResourceAsStream(config)) {
                if (in == null) throw new IllegalStateException("Mixin config " + config + " is not on the classpath");
                json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (java.io.IOException e) {
                throw new IllegalStateException("Cannot read mixin config " + config, e);
            }
            String pkg = json.get("package").getAsString();
            List<String> names = new ArrayList<>();
            for (String list : List.of("mixins", side)) {
                JsonArray array = json.getAsJsonArray(list);
                if (array != null) array.forEach(e -> names.add(e.getAsString()));
            }
            for (String name : names) register(Class.forName(pkg + "." + name));
            Host.LOGGER.info("Mixin config {}: {} {} mixin(s) applied", config, names.size(), side);
        }
    }

    private static void register(Class<?> mixinClass) throws ReflectiveOperationException {
        Mixin mixin = mixinClass.getAnnotation(Mixin.class);
        if (mixin == null) throw new IllegalStateException(mixinClass.getName() + " has no @Mixin");
        // One shared instance per mixin class; unlike Mixin, a handler's this is never the target
        // object, so mixin fields are shared across all targets.
        Object instance = instantiate(mixinClass);
        for (Method method : mixinClass.getDeclaredMethods()) {
            Inject inject = method.getAnnotation(Inject.class);
            if (inject == null) continue;
            method.setAccessible(true);
            int args = method.getParameterCount() - 1; // the last parameter is the CallbackInfo
            for (String target : inject.method()) {
                String name = target.contains("(") ? target.substring(0, target.indexOf('(')) : target;
                for (Class<?> targetClass : mixin.value()) {
                    boolean found = Arrays.stream(targetClass.getDeclaredMethods())
                            .anyMatch(m -> m.getName().equals(name) && m.getParameterCount() == args);
                    if (!found) {
                        throw new IllegalStateException("@Inject " + mixinClass.getSimpleName() + "." + method.getName()
                                + ": no target " + target + " in " + targetClass.getName());
                    }
                    for (At at : inject.at()) {
                        HANDLERS.computeIfAbsent(key(targetClass, name, at.value()), k -> new CopyOnWriteArrayList<>())
                                .add(new Handler(instance, method));
                    }
                }
            }
        }
    }

    /** An instance of the abstract mixin class: a subclass defined beside it, made by Byte Buddy. */
    private static Object instantiate(Class<?> mixinClass) throws ReflectiveOperationException {
        Class<?> concrete = new ByteBuddy().subclass(mixinClass).make()
                .load(mixinClass.getClassLoader(), ClassLoadingStrategy.UsingLookup.of(
                        MethodHandles.privateLookupIn(mixinClass, MethodHandles.lookup())))
                .getLoaded();
        Constructor<?> constructor = concrete.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    /** Runs the handlers injected at this point of target.method with the method's arguments. */
    public static void fire(Class<?> target, String method, String point, Object... args) {
        List<Handler> handlers = HANDLERS.get(key(target, method, point));
        if (handlers == null) return;
        Object[] withInfo = Arrays.copyOf(args, args.length + 1);
        // The CallbackInfo never reaches the caller, so unlike Mixin, cancel() cannot end the
        // target method here.
        withInfo[args.length] = new CallbackInfo();
        for (Handler handler : handlers) {
            try {
                handler.method().invoke(handler.mixin(), withInfo);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException r) throw r;
                if (e.getCause() instanceof Error err) throw err;
                throw new IllegalStateException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static String key(Class<?> target, String method, String point) {
        return target.getName() + "#" + method + "@" + point;
    }
}
