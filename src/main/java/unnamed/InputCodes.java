package unnamed;

// Emoticon codes typed as "/code"
public final class InputCodes {
    public static String[] codes = { "wx", "pz", "se", "fd", "dy", "ll", "hx", "bz", "shui", "dk", "gg", "fn", "tp", "cy", "jy", "ng" };
}
