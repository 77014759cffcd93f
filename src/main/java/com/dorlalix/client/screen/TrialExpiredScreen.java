package com.dorlalix.client.screen;

import com.dorlalix.DorlaLixConstants;
import com.dorlalix.client.compat.ScreenWidgets;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Screen shown instead of the DorlaLix menu once the server's handshake has
 * arrived and reports that the server's license is not valid (the trial has
 * ended or the server was never activated). Streaming stays blocked until a
 * server operator activates the license; the screen says where.
 */
public class TrialExpiredScreen extends class_437 {

    private final class_437 parent;

    public TrialExpiredScreen(class_437 parent) {
        // HostClientTest looks for this exact title text in the screen output.
        super(class_2561.method_43470("DorlaLix — license not active"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        int btnW = 200;
        // Buttons sit below the text block that starts 80 px above screen centre, centred
        // horizontally: the activation page first, then the way back.
        int btnY = this.field_22790 / 2 + 80;
        // This button is added first, so it comes before Back in widget order.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Open activation page"),
                        btn -> ScreenWidgets.openUri(DorlaLixConstants.ACTIVATE_URL))
                .method_46434(this.field_22789 / 2 - btnW / 2, btnY, btnW, 20)
                .method_46431());
        // Same behaviour as Escape in method_25419, so both ways out return to the parent.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Back"),
                        btn -> this.field_22787.method_1507(parent))
                .method_46434(this.field_22789 / 2 - btnW / 2, btnY + 24, btnW, 20)
                .method_46431());
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        // Draw the default background first so the text lines below render on top of it.
        super.method_25394(g, mouseX, mouseY, delta);
        int centerX = this.field_22789 / 2;
        // Lines are offset from this top edge in 12 px steps, with 24 px gaps between groups.
        int topY = this.field_22790 / 2 - 80;

        g.method_27534(this.field_22793,
                class_2561.method_43470("DorlaLix is not active on this server").method_27694(s -> s.method_10982(true)),
                centerX, topY, 0xFFFF8855);

        g.method_27534(this.field_22793,
                class_2561.method_43470("The server's trial has ended or its license is not valid,"),
                centerX, topY + 24, 0xFFDDDDDD);

        g.method_27534(this.field_22793,
                class_2561.method_43470("so streaming is unavailable here."),
                centerX, topY + 36, 0xFFDDDDDD);

        g.method_27534(this.field_22793,
                class_2561.method_43470("A server operator can activate DorlaLix at:"),
                centerX, topY + 60, 0xFFAAAAAA);

        // The URL is printed as well as linked from the button; the test asserts this line.
        g.method_27534(this.field_22793,
                class_2561.method_43470(DorlaLixConstants.ACTIVATE_URL),
                centerX, topY + 72, 0xFF55FFFF);

        g.method_27534(this.field_22793,
                class_2561.method_43470("then run /dorlalix activate <code> on the server."),
                centerX, topY + 96, 0xFF888888);
    }

    /**
     * Escape returns to the parent screen instead of closing to the game, same as the Back button.
     */
    @Override
    public void method_25419() {
        this.field_22787.method_1507(parent);
    }
}
