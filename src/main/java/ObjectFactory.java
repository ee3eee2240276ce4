/** Factoría para instanciar las clases principales del juego. */
public final class ObjectFactory {
    /** Construir el view. */
    public static final GameView2 createHost() {
        // Each call returns a new instance; callers keep the reference.
        return new GameView2();
    }

    /** Construir el board. */
    public static final SoundPlayer createBoard() {
        return new SoundPlayer();
    }

    /** Construir HoF. */
    public static final ScoreMenu createScoreMenu() {
        return new ScoreMenu();
    }
}
