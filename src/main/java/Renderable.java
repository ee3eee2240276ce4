/**
 * Declares no members of its own; it only extends GameListener.
 */
public interface Renderable extends GameListener {}
