/** Shared constant texts. */
public final class Texts {
    public static final String empty = "";
}
