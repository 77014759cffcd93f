// Part of the stand-in host (not Minecraft): prints what the player and the operator would see.
package standin;

/** One line per line of text, each with its prefix ([feedback], [error], [s2c], ...); § formatting codes are dropped. */
public final class Out {
    private Out() {}

    public static synchronized void lines(String prefix, String text) {
        for (String line : text.replaceAll("§.", "").split("\n", -1)) {
            System.out.println(prefix + " " + line);
        }
        System.out.flush();
    }
}
