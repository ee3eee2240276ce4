/** Factory for the main objects of the game. */
public final class ObjectFactory {
    /** Builds the canvas. */
    public static final GameView createCanvas() {
        // Each call returns a new instance; callers keep the reference.
        return new GameView();
    }

    /** Builds the sound player. */
    public static final SoundPlayer createSoundPlayer() {
        return new SoundPlayer();
    }

    /** Builds the Hall of Fame. */
    public static final ScoreMenu createScoreMenu() {
        return new ScoreMenu();
    }
}
