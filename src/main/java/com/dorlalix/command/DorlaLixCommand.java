/*
 * Builds the /dorlalix command tree and its handlers, which read state from the DorlaLix
 * singleton's license manager, streamer registry, config and share broker, and from the static
 * share records in DorlaLixNetworking. Activation takes two steps: the code alone only prints a
 * waiver, and the trailing agree literal starts the license activation. Activation and share
 * minting finish in callbacks that are run through the executor from method_9211(). Their replies
 * and payload sends therefore happen after the handler has already returned 1.
 */
package com.dorlalix.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.dorlalix.DorlaLix;
import com.dorlalix.loader.DorlaLixLoaderAdapter;
import com.dorlalix.network.DorlaLixNetworking;
import com.dorlalix.network.payloads.LicenseStatusS2C;
import com.dorlalix.network.payloads.ShareResponseS2C;

import java.util.List;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

/**
 * Registers the /dorlalix tree: activate and reload need permission level 4, status needs level
 * 2, and the share subcommands have no permission check, so any player can run them.
 */
public class DorlaLixCommand {

    /**
     * Each subcommand is a child literal of the root node, so permission checks sit on the
     * activate, status and reload nodes themselves. Handlers return 1 when the command went ahead
     * and 0 when a share command refuses.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("dorlalix")
                .then(class_2170.method_9247("activate")
                        .requires(source -> source.method_9259(4)) // OP level 4
                        .then(class_2170.method_9244("code", StringArgumentType.string())
                                .executes(DorlaLixCommand::executeActivateShowWaiver)
                                .then(class_2170.method_9247("agree")
                                        .executes(DorlaLixCommand::executeActivate))))
                .then(class_2170.method_9247("status")
                        .requires(source -> source.method_9259(2)) // OP level 2
                        .executes(DorlaLixCommand::executeStatus))
                .then(class_2170.method_9247("reload")
                        .requires(source -> source.method_9259(4)) // OP level 4
                        .executes(DorlaLixCommand::executeReload))
                .then(class_2170.method_9247("share")
                        .then(class_2170.method_9247("info")
                                .executes(DorlaLixCommand::executeShareInfo))
                        .then(class_2170.method_9247("start")
                                .executes(DorlaLixCommand::executeShareStart))
                        .then(class_2170.method_9247("stop")
                                .executes(DorlaLixCommand::executeShareStop)))
        );
    }

    /**
     * Gate for /dorlalix activate <code>.
     *
     * Without the trailing "agree" argument this only prints the waiver text.
     * The activation itself runs via "/dorlalix activate <code> agree".
     */
    private static int executeActivateShowWaiver(CommandContext<class_2168> context) {
        String code = StringArgumentType.getString(context, "code");
        class_2168 source = context.getSource();

        source.method_9226(() -> class_2561.method_43470(
                "§eBefore activating: §7by activating, you request that DorlaLix Live begin immediately and acknowledge that you lose your 14-day right to withdraw (EU/UK) once the service has been fully performed. Details: §fcastsite.example/cancel §7and §fcastsite.example/terms"), false);
        // The code is echoed back inside the suggested command so the operator can repeat it with
        // agree. Nothing is activated or stored here, and the handler always returns 1.
        source.method_9226(() -> class_2561.method_43470(
                "§7To accept and activate, run: §f/dorlalix activate " + code + " agree"), false);
        return 1;
    }

    /**
     * Sends the activation request and returns 1 before it completes; the outcome is reported only
     * later, by the success or error callback.
     */
    private static int executeActivate(CommandContext<class_2168> context) {
        String code = StringArgumentType.getString(context, "code");
        class_2168 source = context.getSource();
        DorlaLix instance = DorlaLix.getInstance();

        // Operator identity; null when not run by a player (console, command block).
        class_3222 operator = source.method_44023();
        // Console or command block runs pass null for both the uuid and the name to activate.
        String operatorUuid = operator != null ? operator.method_5667().toString() : null;
        String operatorName = operator != null ? operator.method_5477().getString() : null;

        source.method_9226(() -> class_2561.method_43470(
                "Activating license with code: " + code + "..."), true);

        // Both callbacks wrap their work in method_9211().execute, so the expiry message, the
        // player broadcast and the error reply run through that executor rather than on whichever
        // thread invokes the callback.
        instance.getLicenseManager().activate(code, operatorUuid, operatorName, () -> source.method_9211().execute(() -> {
            source.method_9226(() -> class_2561.method_43470(
                    "§aLicense activated! Expires: " + instance.getLicenseManager().getExpiresAt()), true);

            // Push the licensed status to every client that can receive it.
            LicenseStatusS2C payload =
                    new LicenseStatusS2C(true, null);
            // One payload built with (true, null) is reused for each qualifying player in the list
            // from method_3760().method_14571().
            for (class_3222 player : source.method_9211().method_3760().method_14571()) {
                // Players for whom canSendToPlayer reports false for LicenseStatusS2C.TYPE are
                // skipped, not sent the payload.
                if (DorlaLixLoaderAdapter.INSTANCE.canSendToPlayer(
                        player,
                        LicenseStatusS2C.TYPE)) {
                    DorlaLixLoaderAdapter.INSTANCE.sendToPlayer(
                            player, payload);
                }
            }
        }), error -> source.method_9211().execute(() -> {
            // Strip any stacked "prefix: detail" shape down to the reason
            // after the last colon-space.
            String msg = error;
            if (msg != null && msg.contains(": ")) {
                // For example, "Activation failed: HTTP 400: Code already used" becomes "Code
                // already used". A message without ": " is shown unchanged.
                msg = msg.substring(msg.lastIndexOf(": ") + 2);
            }
            source.method_9213(class_2561.method_43470(
                    "§c" + msg));
        }));

        return 1;
    }

    /**
     * Reads license state, expiry, active streamer count and the feature flag without changing
     * anything, and always returns 1.
     */
    private static int executeStatus(CommandContext<class_2168> context) {
        DorlaLix instance = DorlaLix.getInstance();
        var lm = instance.getLicenseManager();
        var sr = instance.getStreamerRegistry();

        // A null expiry prints "Expires: N/A". An active count of 2 with the feature on prints
        // "Active Streamers: 2" and "Feature Enabled: Yes".
        String status = String.format(
                "DorlaLix Status:\n" +
                        "  License: %s\n" +
                        "  Expires: %s\n" +
                        "  Active Streamers: %d\n" +
                        "  Feature Enabled: %s",
                lm.getState(),
                lm.getExpiresAt() != null ? lm.getExpiresAt() : "N/A",
                sr.getActiveCount(),
                lm.isFeatureEnabled() ? "Yes" : "No");

        // The report is sent as one message with embedded newlines, not as one message per line.
        context.getSource().method_9226(() -> class_2561.method_43470(status), false);
        return 1;
    }

    /**
     * /dorlalix share info — report whether a share is currently minted
     * for the caller.
     */
    private static int executeShareInfo(CommandContext<class_2168> context) {
        class_2168 source = context.getSource();
        class_3222 player = source.method_44023();
        // Share state is keyed by the player's UUID, so callers without a player, such as the
        // console, are refused with 0.
        if (player == null) {
            source.method_9213(class_2561.method_43470("§cShare commands must be run by a player."));
            return 0;
        }

        // Reads only the record that share start stores and share stop clears; the share broker is
        // not queried here.
        String code = DorlaLixNetworking.getActiveShareCode(player.method_5667());
        if (code == null) {
            source.method_9226(() -> class_2561.method_43470(
                    "§7No active share. Use §f/dorlalix share start§7 to mint a URL."), false);
        } else {
            // The viewer count is shown by the HUD widget; the command shows the code.
            source.method_9226(() -> class_2561.method_43470(
                    "§aActive share: §fcastsite.example/" + code + " §7(see HUD widget for live viewer count)"), false);
        }
        // Returns 1 whether or not a share is recorded.
        return 1;
    }

    /** /dorlalix share start — mint a share code explicitly. */
    private static int executeShareStart(CommandContext<class_2168> context) {
        class_2168 source = context.getSource();
        class_3222 player = source.method_44023();
        if (player == null) {
            source.method_9213(class_2561.method_43470("§cShare commands must be run by a player."));
            return 0;
        }
        // The checks run in a fixed order: player, license, config, broadcasting, age, existing
        // share. The first one that fails replies and returns 0, so later checks and the broker
        // call never run.
        DorlaLix instance = DorlaLix.getInstance();
        if (!instance.getLicenseManager().isFeatureEnabled()) {
            source.method_9213(class_2561.method_43470("§cDorlaLix is not licensed on this server."));
            return 0;
        }
        if (!instance.getConfig().isAllowWebSharing()) {
            source.method_9213(class_2561.method_43470("§cWeb sharing is disabled by the server operator."));
            return 0;
        }
        // Refuse with next-action guidance when the player is not broadcasting.
        if (!instance.getStreamerRegistry().isStreaming(player.method_5667())) {
            source.method_9213(class_2561.method_43470(
                    "§cStart broadcasting first — viewers would land in an empty room. "
                            + "Press §f'§c (apostrophe) to open the DorlaLix menu, "
                            + "enable webcam or screen share, then try this again."));
            return 0;
        }
        if (DorlaLixNetworking.isUnder13Session(player.method_5667())) {
            source.method_9213(class_2561.method_43470("§cShare links are not available for players under 13."));
            return 0;
        }
        // Skip if already has active code
        if (DorlaLixNetworking.getActiveShareCode(player.method_5667()) != null) {
            source.method_9226(() -> class_2561.method_43470(
                    "§7Share already active — use §f/dorlalix share info§7."), false);
            return 1;
        }
        source.method_9226(() -> class_2561.method_43470("§7Requesting share URL…"), false);
        // mintShare returns a future, and the handler returns 1 right after this call. The
        // response is handled later on the method_9211() executor, and the request asks for both
        // WEBCAM and SCREEN.
        instance.getShareBroker().mintShare(
                instance.getLicenseManager().getLicenseKey(),
                instance.getLicenseManager().getServerId(),
                player.method_5667(),
                player.method_5477().getString(),
                List.of("WEBCAM", "SCREEN")
        ).thenAccept(resp -> source.method_9211().execute(() -> {
            // Success needs both a null error and a non-null code. The code is recorded before the
            // ShareResponseS2C is sent, so share info and share stop can see it.
            if (resp.error() == null && resp.code() != null) {
                DorlaLixNetworking.recordActiveShare(player.method_5667(), resp.code());
                DorlaLixLoaderAdapter.INSTANCE.sendToPlayer(player,
                        new ShareResponseS2C(resp.code(), resp.viewerUrl(), resp.expiresAtEpochMillis(), null));
            } else {
                source.method_9213(class_2561.method_43470(
                        "§cShare failed: " + resp.error()));
            }
        }));
        return 1;
    }

    private static int executeShareStop(CommandContext<class_2168> context) {
        class_2168 source = context.getSource();
        class_3222 player = source.method_44023();
        if (player == null) {
            source.method_9213(class_2561.method_43470("§cShare commands must be run by a player."));
            return 0;
        }
        String code = DorlaLixNetworking.getActiveShareCode(player.method_5667());
        // With nothing recorded it says so and still returns 1, so stopping twice is not treated
        // as a failure.
        if (code == null) {
            source.method_9226(() -> class_2561.method_43470("§7No active share to stop."), false);
            return 1;
        }
        // The local record is cleared before revokeShare is called, and its result is not waited
        // for, so "Share stopped." is printed straight after the call.
        DorlaLixNetworking.clearActiveShare(player.method_5667());
        DorlaLix.getInstance().getShareBroker().revokeShare(
                DorlaLix.getInstance().getLicenseManager().getLicenseKey(), code);
        source.method_9226(() -> class_2561.method_43470("§aShare stopped."), false);
        return 1;
    }

    private static int executeReload(CommandContext<class_2168> context) {
        DorlaLix instance = DorlaLix.getInstance();
        var sr = instance.getStreamerRegistry();

        // Force re-validation
        int players = context.getSource().method_9211().method_3760().method_14574();
        instance.getLicenseManager().forceRevalidation(sr.getActiveCount(), players);

        context.getSource().method_9226(() -> class_2561.method_43470(
                "DorlaLix config reloaded, forcing license revalidation..."), true);

        return 1;
    }
}
