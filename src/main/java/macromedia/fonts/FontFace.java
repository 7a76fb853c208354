package macromedia.fonts;

/**
 * A font face found by a {@link FontManager}.
 */
public class FontFace {
}
