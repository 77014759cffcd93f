package com.dorlalix.client.update;

import com.dorlalix.client.compat.UpdateUiCompat;

import net.minecraft.class_2561;

/**
 * Once per session, if the update check has populated UpdateState and the
 * installed version is outdated, fire a single "update available" toast.
 */
public final class UpdateToastNotifier {

    private UpdateToastNotifier() {}

    public static void fireIfOutdated() {
        if (!UpdateState.isOutdated()) return;
        // Check-then-mark is not atomic, so two concurrent callers could each show a toast.
        if (UpdateState.isToastShownThisSession()) return;

        String latest = UpdateState.getLatestVersion();
        String url = UpdateState.getReleaseUrl();
        // Nothing to show without a version; the toast flag stays unset so a later call can still
        // fire.
        if (latest == null) return;

        UpdateUiCompat.addUpdateToast(
            class_2561.method_43470("DorlaLix update available"),
            class_2561.method_43470(url != null ? latest + " — see " + url : latest));

        // Marked only after the toast is queued, so an exception from the UI call leaves it
        // eligible to retry.
        UpdateState.markToastShown();
    }
}
