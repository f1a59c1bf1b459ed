/*
 * The game's shared state that SpriteFont reads. GameMIDlet sets it from its lifecycle.
 */
public final class GameState {
    // the font whose N, P, T and I inline codes draw 2 pixels narrower
    public static SpriteFont activeFont;
    // set while the game shuts down
    public static boolean exiting;
    // set while the game is paused or hidden
    public static boolean paused;

    // no bank is parsed and no text wrapped while this is true
    public static boolean shouldAbort() {
        return exiting;
    }

    // nothing is drawn while this is true
    public static boolean shouldSkip() {
        return paused;
    }
}
