/*
 * Holds fixed in-memory lists of input profiles, looks and lenses built from float constants, plus
 * lookups that map a stored id back to an entry. The shared matrices come first because object
 * properties initialize in declaration order and the lists below read them. Each lookup scans for
 * the first matching id and falls back to the list's first entry, so it never yields null.
 */
package app.jalvenex.engine.model

/** Input / Look / Lens catalog. */
object Catalog {
    /**
     * Nine floats for the slog3 input. Elements at stride three (indices 0,3,6; 1,4,7; 2,5,8) sum
     * to about 1.0, e.g. 1.6269 - 0.3367 - 0.2902 = 1.0000, so if loaded as a column-major mat3
     * and multiplied by a colour, equal R, G and B stay equal.
     */
    private val SGAMUT3CINE_709 =
        floatArrayOf(1.6269f, -0.1370f, 0.0110f, -0.3367f, 1.4759f, -0.2236f, -0.2902f, -0.3389f, 1.2127f)
    /**
     * Same stride-three property: 1.806576 - 0.697279 - 0.109297 = 1.0.
     */
    private val VGAMUT_709 =
        floatArrayOf(1.806576f, -0.170090f, -0.025206f, -0.697279f, 1.305955f, -0.154468f,
                     -0.109297f, -0.135865f, 1.179674f)
    /**
     * Consecutive triples here do not sum to 1 (1.617523 - 0.070573 - 0.021102 = 1.525848), while
     * stride-three groups do, so reading it in row order would tint grey.
     */
    private val AWG_709 =
        floatArrayOf(1.617523f, -0.070573f, -0.021102f, -0.537287f, 1.334613f, -0.226954f,
                     -0.080237f, -0.264040f, 1.248056f)

    /**
     * inputById falls back to the first entry, linear. Only three profiles pass a matrix; the
     * others rely on InputProfile's default for that argument.
     */
    val INPUTS = listOf(
        InputProfile("linear", "Linear", 1.00f),
        InputProfile("slog3", "S-Log3", 1.06f, SGAMUT3CINE_709),
        InputProfile("vlog", "V-Log", 1.05f, VGAMUT_709),
        InputProfile("", "Log-C", 1.05f, AWG_709),
        InputProfile("flat", "Flat / Cine", 1.12f),
    )

    /**
     * Symmetric, with every triple and every stride-three group summing to 1.0 (0.92 + 0.05 +
     * 0.03), so either reading keeps equal R, G and B unchanged while pulling each channel toward
     * the others.
     */
    private val FILM_XTALK = floatArrayOf(0.92f,0.05f,0.03f, 0.05f,0.92f,0.03f, 0.03f,0.03f,0.94f)
    /**
     * Same structure with a 0.95/0.96 diagonal, so less mixing than FILM_XTALK.
     */
    private val ALEXA_XTALK = floatArrayOf(0.95f,0.03f,0.02f, 0.03f,0.95f,0.02f, 0.02f,0.02f,0.96f)
    /**
     * Negative off-diagonal terms push channels apart; sums still give 1.0 in both reading orders,
     * e.g. 1.10 - 0.03 - 0.07.
     */
    private val PRIMARY_SPLIT = floatArrayOf(1.10f,-0.03f,-0.07f, -0.04f,1.08f,-0.04f, -0.06f,-0.05f,1.11f)

    /**
     * Every entry is LookKind.FILM and the first is lookById's fallback. The fourth positional
     * argument, when given, is a path to a .cube table; omitted named arguments, as in Chrome 25
     * which sets only halation and grain, take Look's defaults. Only the three monochrome entries
     * set bw = true, each with sat = 0f, and only pierrotpop uses PRIMARY_SPLIT and
     * primarySeparation.
     */
    val LOOKS = listOf(
        // Neutral
        Look("standard", "Standard", LookKind.FILM,
            contrast = 0.10f, warmth = 0.02f, sat = 1.04f,
            halation = 0.04f, grain = 0.05f, toneR = floatArrayOf(0f, 0f, 0f),
            lift = 0f, gamma = floatArrayOf(1.00f, 1.00f, 1.00f)),
        Look("portra400", "Portrait 400", LookKind.FILM,
            "luts/rec709/kodak_portra_400.cube",
            contrast = 0.04f, warmth = 0.12f, sat = 0.93f,
            halation = 0.09f, grain = 0.10f, toneR = floatArrayOf(0.04f, 0.02f, -0.02f),
            lift = 0.045f, gamma = floatArrayOf(1.03f, 1.01f, 0.98f), colorMatrix = FILM_XTALK),
        Look("ektar100", "Vivid 100", LookKind.FILM,
            "luts/rec709/kodak_ektar_100.cube",
            contrast = 0.20f, warmth = -0.01f, sat = 1.34f,
            halation = 0.03f, grain = 0.03f, toneR = floatArrayOf(0f, 0.01f, 0.02f),
            lift = 0f, gamma = floatArrayOf(1.00f, 0.99f, 0.96f)),
        Look("", "Night 800T", LookKind.FILM,
            contrast = 0.12f, warmth = -0.09f, sat = 1.06f,
            halation = 0.24f, grain = 0.12f, toneR = floatArrayOf(0f, -0.01f, 0.07f),
            lift = 0.05f, gamma = floatArrayOf(0.97f, 1.00f, 1.09f)),
        Look("", "Cine 500T", LookKind.FILM,
            "luts/rec709/kodak_vision3_500t.cube",
            contrast = 0.10f, warmth = -0.04f, sat = 1.03f,
            halation = 0.09f, grain = 0.12f, toneR = floatArrayOf(0.02f,-0.01f,0.03f),
            lift = 0.035f, gamma = floatArrayOf(0.99f,1.00f,1.04f), colorMatrix = FILM_XTALK),
        Look("", "Cine 250D", LookKind.FILM,
            "luts/rec709/kodak_vision3_250d.cube",
            contrast = 0.12f, warmth = 0.03f, sat = 1.08f,
            halation = 0.06f, grain = 0.08f, toneR = floatArrayOf(0.01f,0.01f,-0.02f),
            lift = 0.025f, gamma = floatArrayOf(1.00f,1.01f,0.99f), colorMatrix = FILM_XTALK),
        Look("", "Cine 50D", LookKind.FILM,
            contrast = 0.14f, warmth = 0.04f, sat = 1.12f,
            halation = 0.04f, grain = 0.04f, toneR = floatArrayOf(0.01f,0.02f,-0.02f),
            lift = 0.01f, gamma = floatArrayOf(0.99f,1.00f,0.98f), colorMatrix = FILM_XTALK),
        Look("", "Cine Soft 250", LookKind.FILM,
            "luts/rec709/fuji_eterna_250d.cube",
            contrast = 0.06f, warmth = -0.01f, sat = 0.92f,
            halation = 0.05f, grain = 0.07f, lift = 0.03f),
        Look("", "Cine Vivid 500", LookKind.FILM,
            "luts/rec709/fuji_eterna_vivid_500.cube",
            contrast = 0.12f, sat = 1.10f,
            halation = 0.07f, grain = 0.11f),
        Look("", "Pastel 160C", LookKind.FILM,
            "luts/rec709/fuji_160c.cube",
            contrast = 0.06f, warmth = -0.03f, sat = 0.90f,
            halation = 0.07f, grain = 0.10f, toneR = floatArrayOf(-0.01f,0.01f,0.01f),
            lift = 0.04f, gamma = floatArrayOf(1.00f,1.03f,1.02f), colorMatrix = FILM_XTALK),
        Look("classicchrome", "Muted Chrome", LookKind.FILM,
            "luts/rec709/fuji_xtrans_iii_classic_chrome.cube",
            contrast = 0.16f, warmth = 0.02f, sat = 0.84f,
            halation = 0.05f, grain = 0.09f, toneR = floatArrayOf(0.01f,-0.01f,-0.02f),
            lift = 0.04f, gamma = floatArrayOf(0.97f,1.02f,1.08f)),
        Look("classicneg", "Retro Neg", LookKind.FILM,
            contrast = 0.18f, warmth = 0.04f, sat = 0.95f,
            halation = 0.08f, grain = 0.14f, toneR = floatArrayOf(0.02f,-0.01f,-0.04f),
            lift = 0.05f, gamma = floatArrayOf(0.97f,1.00f,1.08f), colorMatrix = FILM_XTALK),
        Look("kodachrome", "Chrome 64", LookKind.FILM,
            "luts/rec709/kodak_kodachrome_64.cube",
            contrast = 0.22f, warmth = 0.08f, sat = 1.10f,
            halation = 0.06f, grain = 0.10f, toneR = floatArrayOf(0.03f,0.00f,-0.03f),
            lift = 0f, gamma = floatArrayOf(0.96f,1.00f,1.06f)),
        Look("kodachrome25", "Chrome 25", LookKind.FILM, "luts/rec709/kodak_kodachrome_25.cube",
            halation = 0.02f, grain = 0.03f),
        Look("", "Slide 100D", LookKind.FILM,
            "luts/rec709/kodak_ektachrome_100d.cube",
            contrast = 0.26f, warmth = 0.02f, sat = 1.24f,
            halation = 0.03f, grain = 0.05f, toneR = floatArrayOf(0.01f,0.00f,-0.01f),
            lift = 0f, gamma = floatArrayOf(0.94f,0.97f,1.02f)),
        // Stylized / emulated
        Look("pierrotpop", "Pierrot Pop", LookKind.FILM,
            contrast = 0.24f, warmth = 0.02f, sat = 1.10f,
            halation = 0.02f, grain = 0.05f, toneR = floatArrayOf(0.02f,-0.005f,0.01f),
            lift = 0f, gamma = floatArrayOf(0.96f,0.99f,1.05f), colorMatrix = PRIMARY_SPLIT, primarySeparation = 1.0f),
        Look("positivefilm", "Positive Film", LookKind.FILM,
            contrast = 0.20f, warmth = 0.03f, sat = 1.20f,
            halation = 0.05f, grain = 0.06f, toneR = floatArrayOf(0.01f,0.00f,-0.01f),
            lift = 0f, gamma = floatArrayOf(0.98f,1.00f,1.00f)),
        Look("foveon", "Crisp Digital", LookKind.FILM,
            contrast = 0.18f, warmth = -0.02f, sat = 1.18f,
            halation = 0.02f, grain = 0.02f, toneR = floatArrayOf(0f,0f,0.01f),
            lift = 0f, gamma = floatArrayOf(1f,1f,1.01f)),
        Look("alexa", "Cine Digital", LookKind.FILM,
            contrast = 0.08f, warmth = 0.02f, sat = 0.95f,
            halation = 0.03f, grain = 0.03f, toneR = floatArrayOf(0.01f,0f,0f),
            lift = 0.025f, gamma = floatArrayOf(1.01f,1.00f,1.00f), colorMatrix = ALEXA_XTALK),
        Look("ludwig", "Ludwig", LookKind.FILM,
            contrast = 0.10f, warmth = 0.04f, sat = 0.90f,
            halation = 0.06f, grain = 0.04f, toneR = floatArrayOf(0.02f,0.01f,0f),
            lift = 0.06f, gamma = floatArrayOf(1.03f,1.02f,1.00f)),
        Look("juno", "Juno", LookKind.FILM,
            contrast = 0.14f, warmth = 0.10f, sat = 1.15f,
            halation = 0.05f, grain = 0.05f, toneR = floatArrayOf(0.03f,0.01f,-0.02f),
            lift = 0.02f, gamma = floatArrayOf(0.99f,1.00f,1.02f)),
        // Monochrome
        Look("acros", "Fine Mono", LookKind.FILM, "luts/rec709/fuji_neopan_acros_100.cube",
            contrast = 0.20f, warmth = 0f, sat = 0f,
            halation = 0.03f, grain = 0.07f, toneR = floatArrayOf(0f,0f,0f),
            lift = 0.01f, bw = true),
        Look("trix400", "Grit 400", LookKind.FILM, "luts/rec709/kodak_tri-x_400.cube",
            contrast = 0.28f, warmth = 0f, sat = 0f,
            halation = 0.02f, grain = 0.14f, toneR = floatArrayOf(0f,0f,0f),
            lift = 0f, gamma = floatArrayOf(0.94f,0.94f,0.94f), bw = true),
        Look("doublex", "Cine Mono", LookKind.FILM, "luts/rec709/kodak_doublex_5222_bw.cube",
            contrast = 0.22f, warmth = 0f, sat = 0f,
            halation = 0.03f, grain = 0.12f, bw = true),
    )

    /**
     * In every entry but custom the third argument matches the label's factor, e.g. 1.3333f for
     * 1.33x; the first entry is lensById's fallback.
     */
    val LENSES = listOf(
        Lens("none", "Spherical 1.0x", 1.0f),
        Lens("saturn", "Anamorphic 1.6x", 1.6f),
        Lens("venus", "Anamorphic 1.33x", 1.3333f),
        Lens("mars", "Anamorphic 1.33x II", 1.3333f),
        Lens("", "Anamorphic 1.5x", 1.5f),
        Lens("", "Anamorphic 1.8x", 1.8f),
        Lens("", "Anamorphic 2.0x", 2.0f),
        Lens("custom", "Custom", 1.5f),
    )

    /**
     * With duplicate ids the earliest entry wins; a miss returns the first look, so callers cannot
     * tell a miss from a real match on that entry.
     */
    fun lookById(id: String) = LOOKS.firstOrNull { it.id == id } ?: LOOKS.first()
    /**
     * Same rule: an unknown id gives the none lens.
     */
    fun lensById(id: String) = LENSES.firstOrNull { it.id == id } ?: LENSES.first()
    /**
     * Same rule: an unknown id gives the linear input.
     */
    fun inputById(id: String) = INPUTS.firstOrNull { it.id == id } ?: INPUTS.first()
}
