// Stand-in for Fabric API's LivingEntityFeatureRendererRegistrationCallback (net.fabricmc.fabric.api.client.rendering.v1.LivingEntityFeatureRendererRegistrationCallback) in the stand-in host, not the real thing.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_3883;
import net.minecraft.class_3887;

/** Called for each living-entity renderer; the entity type and renderer context are not modelled (the mod ignores them). */
public interface LivingEntityFeatureRendererRegistrationCallback {
    Event<LivingEntityFeatureRendererRegistrationCallback> EVENT = new Event<>();

    void registerRenderers(Object entityType, class_3883<?, ?> entityRenderer, RegistrationHelper registrationHelper, Object context);

    interface RegistrationHelper {
        void register(class_3887<?, ?> featureRenderer);
    }
}
