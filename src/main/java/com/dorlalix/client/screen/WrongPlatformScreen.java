/*
 * Displays a notice that the installed build targets a different platform than the one running,
 * with both platform strings, instructions and one Back button. The constructor stores the parent
 * and the two strings. method_25426 places the button, and method_25394 draws the text rows on
 * each call. The button and method_25419 both pass the stored parent to method_1507, so leaving
 * the notice goes back to where the player came from.
 */
package com.dorlalix.client.screen;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Screen shown when the installed DorlaLix JAR is built for a different
 * platform variant than the one currently running. Tells the player which
 * variant to download instead.
 */
public class WrongPlatformScreen extends class_437 {

    /**
     * Screen handed back to method_1507 when the notice is left, either by the Back button or by
     * method_25419.
     */
    private final class_437 parent;
    private final String jarPlatform;
    private final String runtimePlatform;

    public WrongPlatformScreen(class_437 parent, String jarPlatform, String runtimePlatform) {
        super(class_2561.method_43470("DorlaLix — wrong platform variant"));
        this.parent = parent;
        this.jarPlatform = jarPlatform;
        this.runtimePlatform = runtimePlatform;
    }

    @Override
    protected void method_25426() {
        int btnW = 200;
        // The button sits 80 px below the vertical centre, and the text block starts 80 px above
        // it. With a height of 240 this puts the heading at y=40 and the button at y=200.
        int btnY = this.field_22790 / 2 + 80;
        // Subtracting half of the 200 px width centres the button. For example, a width of 320
        // gives x = 160 - 100 = 60.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Back"),
                        btn -> this.field_22787.method_1507(parent))
                .method_46434(this.field_22789 / 2 - btnW / 2, btnY, btnW, 20)
                .method_46431());
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        super.method_25394(g, mouseX, mouseY, delta);
        int centerX = this.field_22789 / 2;
        int topY = this.field_22790 / 2 - 80;

        // Rows are offset from topY: the heading at 0, platform lines at 24 and 36, instructions
        // at 60 and 72, and the closing note at 96. The colours are ARGB with a full 0xFF alpha.
        g.method_27534(this.field_22793,
                class_2561.method_43470("Wrong DorlaLix variant installed").method_27694(s -> s.method_10982(true)),
                centerX, topY, 0xFFFF8855);

        g.method_27534(this.field_22793,
                class_2561.method_43470("This JAR is built for: " + jarPlatform),
                centerX, topY + 24, 0xFFDDDDDD);

        g.method_27534(this.field_22793,
                class_2561.method_43470("Your platform is: " + runtimePlatform),
                centerX, topY + 36, 0xFFDDDDDD);

        // runtimePlatform, not jarPlatform, is named here, because the replacement file must match
        // the platform that is running.
        g.method_27534(this.field_22793,
                class_2561.method_43470("Download the " + runtimePlatform + " variant of DorlaLix"),
                centerX, topY + 60, 0xFFAAAAAA);

        g.method_27534(this.field_22793,
                class_2561.method_43470("and replace the file in your mods/ folder."),
                centerX, topY + 72, 0xFFAAAAAA);

        g.method_27534(this.field_22793,
                class_2561.method_43470("Receive-only mode (watching others' streams) still works."),
                centerX, topY + 96, 0xFF888888);
    }

    @Override
    public void method_25419() {
        this.field_22787.method_1507(parent);
    }
}
