package app.jalvenex.engine.model

/** Input / Look / Lens catalog. */
object Catalog {
    private val SGAMUT3CINE_709 =
        floatArrayOf(1.6269f, -0.1370f, 0.0110f, -0.3367f, 1.4759f, -0.2236f, -0.2902f, -0.3389f, 1.2127f)
    private val VGAMUT_709 =
        floatArrayOf(1.806576f, -0.170090f, -0.025206f, -0.697279f, 1.305955f, -0.154468f,
                     -0.109297f, -0.135865f, 1.179674f)
    private val AWG_709 =
        floatArrayOf(1.617523f, -0.070573f, -0.021102f, -0.537287f, 1.334613f, -0.226954f,
                     -0.080237f, -0.264040f, 1.248056f)

    val INPUTS = listOf(
        InputProfile("linear", "Linear", 1.00f),
        InputProfile("slog3", "S-Log3", 1.06f, SGAMUT3CINE_709),
        InputProfile("vlog", "V-Log", 1.05f, VGAMUT_709),
        InputProfile("", "Log-C", 1.05f, AWG_709),
        InputProfile("flat", "Flat / Cine", 1.12f),
    )

    private val FILM_XTALK = floatArrayOf(0.92f,0.05f,0.03f, 0.05f,0.92f,0.03f, 0.03f,0.03f,0.94f)
    private val ALEXA_XTALK = floatArrayOf(0.95f,0.03f,0.02f, 0.03f,0.95f,0.02f, 0.02f,0.02f,0.96f)
    private val PRIMARY_SPLIT = floatArrayOf(1.10f,-0.03f,-0.07f, -0.04f,1.08f,-0.04f, -0.06f,-0.05f,1.11f)

    val LOOKS = listOf(
        // Neutral
        Look("standard", "Standard", LookKind.FILM,
            shadowLift = 0.10f, colorBoost = 0.02f, redGain = 1.04f,
            shadowTint = 0.04f, toneShoulder = 0.05f, lift = floatArrayOf(0f, 0f, 0f),
            filmGrain = 0f, ccGain = floatArrayOf(1.00f, 1.00f, 1.00f)),
        Look("portra400", "Portrait 400", LookKind.FILM,
            "luts/rec709/kodak_portra_400.cube",
            shadowLift = 0.04f, colorBoost = 0.12f, redGain = 0.93f,
            shadowTint = 0.09f, toneShoulder = 0.10f, lift = floatArrayOf(0.04f, 0.02f, -0.02f),
            filmGrain = 0.045f, ccGain = floatArrayOf(1.03f, 1.01f, 0.98f), xtalk = FILM_XTALK),
        Look("ektar100", "Vivid 100", LookKind.FILM,
            "luts/rec709/kodak_ektar_100.cube",
            shadowLift = 0.20f, colorBoost = -0.01f, redGain = 1.34f,
            shadowTint = 0.03f, toneShoulder = 0.03f, lift = floatArrayOf(0f, 0.01f, 0.02f),
            filmGrain = 0f, ccGain = floatArrayOf(1.00f, 0.99f, 0.96f)),
        Look("", "Night 800T", LookKind.FILM,
            shadowLift = 0.12f, colorBoost = -0.09f, redGain = 1.06f,
            shadowTint = 0.24f, toneShoulder = 0.12f, lift = floatArrayOf(0f, -0.01f, 0.07f),
            filmGrain = 0.05f, ccGain = floatArrayOf(0.97f, 1.00f, 1.09f)),
        Look("", "Cine 500T", LookKind.FILM,
            "luts/rec709/kodak_vision3_500t.cube",
            shadowLift = 0.10f, colorBoost = -0.04f, redGain = 1.03f,
            shadowTint = 0.09f, toneShoulder = 0.12f, lift = floatArrayOf(0.02f,-0.01f,0.03f),
            filmGrain = 0.035f, ccGain = floatArrayOf(0.99f,1.00f,1.04f), xtalk = FILM_XTALK),
        Look("", "Cine 250D", LookKind.FILM,
            "luts/rec709/kodak_vision3_250d.cube",
            shadowLift = 0.12f, colorBoost = 0.03f, redGain = 1.08f,
            shadowTint = 0.06f, toneShoulder = 0.08f, lift = floatArrayOf(0.01f,0.01f,-0.02f),
            filmGrain = 0.025f, ccGain = floatArrayOf(1.00f,1.01f,0.99f), xtalk = FILM_XTALK),
        Look("", "Cine 50D", LookKind.FILM,
            shadowLift = 0.14f, colorBoost = 0.04f, redGain = 1.12f,
            shadowTint = 0.04f, toneShoulder = 0.04f, lift = floatArrayOf(0.01f,0.02f,-0.02f),
            filmGrain = 0.01f, ccGain = floatArrayOf(0.99f,1.00f,0.98f), xtalk = FILM_XTALK),
        Look("", "Cine Soft 250", LookKind.FILM,
            "luts/rec709/fuji_eterna_250d.cube",
            shadowLift = 0.06f, colorBoost = -0.01f, redGain = 0.92f,
            shadowTint = 0.05f, toneShoulder = 0.07f, filmGrain = 0.03f),
        Look("", "Cine Vivid 500", LookKind.FILM,
            "luts/rec709/fuji_eterna_vivid_500.cube",
            shadowLift = 0.12f, redGain = 1.10f,
            shadowTint = 0.07f, toneShoulder = 0.11f),
        Look("", "Pastel 160C", LookKind.FILM,
            "luts/rec709/fuji_160c.cube",
            shadowLift = 0.06f, colorBoost = -0.03f, redGain = 0.90f,
            shadowTint = 0.07f, toneShoulder = 0.10f, lift = floatArrayOf(-0.01f,0.01f,0.01f),
            filmGrain = 0.04f, ccGain = floatArrayOf(1.00f,1.03f,1.02f), xtalk = FILM_XTALK),
        Look("classicchrome", "Muted Chrome", LookKind.FILM,
            "luts/rec709/fuji_xtrans_iii_classic_chrome.cube",
            shadowLift = 0.16f, colorBoost = 0.02f, redGain = 0.84f,
            shadowTint = 0.05f, toneShoulder = 0.09f, lift = floatArrayOf(0.01f,-0.01f,-0.02f),
            filmGrain = 0.04f, ccGain = floatArrayOf(0.97f,1.02f,1.08f)),
        Look("classicneg", "Retro Neg", LookKind.FILM,
            shadowLift = 0.18f, colorBoost = 0.04f, redGain = 0.95f,
            shadowTint = 0.08f, toneShoulder = 0.14f, lift = floatArrayOf(0.02f,-0.01f,-0.04f),
            filmGrain = 0.05f, ccGain = floatArrayOf(0.97f,1.00f,1.08f), xtalk = FILM_XTALK),
        Look("kodachrome", "Chrome 64", LookKind.FILM,
            "luts/rec709/kodak_kodachrome_64.cube",
            shadowLift = 0.22f, colorBoost = 0.08f, redGain = 1.10f,
            shadowTint = 0.06f, toneShoulder = 0.10f, lift = floatArrayOf(0.03f,0.00f,-0.03f),
            filmGrain = 0f, ccGain = floatArrayOf(0.96f,1.00f,1.06f)),
        Look("kodachrome25", "Chrome 25", LookKind.FILM, "luts/rec709/kodak_kodachrome_25.cube",
            shadowTint = 0.02f, toneShoulder = 0.03f),
        Look("", "Slide 100D", LookKind.FILM,
            "luts/rec709/kodak_ektachrome_100d.cube",
            shadowLift = 0.26f, colorBoost = 0.02f, redGain = 1.24f,
            shadowTint = 0.03f, toneShoulder = 0.05f, lift = floatArrayOf(0.01f,0.00f,-0.01f),
            filmGrain = 0f, ccGain = floatArrayOf(0.94f,0.97f,1.02f)),
        // Stylized / emulated
        Look("pierrotpop", "Pierrot Pop", LookKind.FILM,
            shadowLift = 0.24f, colorBoost = 0.02f, redGain = 1.10f,
            shadowTint = 0.02f, toneShoulder = 0.05f, lift = floatArrayOf(0.02f,-0.005f,0.01f),
            filmGrain = 0f, ccGain = floatArrayOf(0.96f,0.99f,1.05f), xtalk = PRIMARY_SPLIT, sat = 1.0f),
        Look("positivefilm", "Positive Film", LookKind.FILM,
            shadowLift = 0.20f, colorBoost = 0.03f, redGain = 1.20f,
            shadowTint = 0.05f, toneShoulder = 0.06f, lift = floatArrayOf(0.01f,0.00f,-0.01f),
            filmGrain = 0f, ccGain = floatArrayOf(0.98f,1.00f,1.00f)),
        Look("foveon", "Crisp Digital", LookKind.FILM,
            shadowLift = 0.18f, colorBoost = -0.02f, redGain = 1.18f,
            shadowTint = 0.02f, toneShoulder = 0.02f, lift = floatArrayOf(0f,0f,0.01f),
            filmGrain = 0f, ccGain = floatArrayOf(1f,1f,1.01f)),
        Look("alexa", "Cine Digital", LookKind.FILM,
            shadowLift = 0.08f, colorBoost = 0.02f, redGain = 0.95f,
            shadowTint = 0.03f, toneShoulder = 0.03f, lift = floatArrayOf(0.01f,0f,0f),
            filmGrain = 0.025f, ccGain = floatArrayOf(1.01f,1.00f,1.00f), xtalk = ALEXA_XTALK),
        Look("ludwig", "Ludwig", LookKind.FILM,
            shadowLift = 0.10f, colorBoost = 0.04f, redGain = 0.90f,
            shadowTint = 0.06f, toneShoulder = 0.04f, lift = floatArrayOf(0.02f,0.01f,0f),
            filmGrain = 0.06f, ccGain = floatArrayOf(1.03f,1.02f,1.00f)),
        Look("juno", "Juno", LookKind.FILM,
            shadowLift = 0.14f, colorBoost = 0.10f, redGain = 1.15f,
            shadowTint = 0.05f, toneShoulder = 0.05f, lift = floatArrayOf(0.03f,0.01f,-0.02f),
            filmGrain = 0.02f, ccGain = floatArrayOf(0.99f,1.00f,1.02f)),
        // Monochrome
        Look("acros", "Fine Mono", LookKind.FILM, "luts/rec709/fuji_neopan_acros_100.cube",
            shadowLift = 0.20f, colorBoost = 0f, redGain = 0f,
            shadowTint = 0.03f, toneShoulder = 0.07f, lift = floatArrayOf(0f,0f,0f),
            filmGrain = 0.01f, desat = true),
        Look("trix400", "Grit 400", LookKind.FILM, "luts/rec709/kodak_tri-x_400.cube",
            shadowLift = 0.28f, colorBoost = 0f, redGain = 0f,
            shadowTint = 0.02f, toneShoulder = 0.14f, lift = floatArrayOf(0f,0f,0f),
            filmGrain = 0f, ccGain = floatArrayOf(0.94f,0.94f,0.94f), desat = true),
        Look("doublex", "Cine Mono", LookKind.FILM, "luts/rec709/kodak_doublex_5222_bw.cube",
            shadowLift = 0.22f, colorBoost = 0f, redGain = 0f,
            shadowTint = 0.03f, toneShoulder = 0.12f, desat = true),
    )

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

    fun lookById(id: String) = LOOKS.firstOrNull { it.id == id } ?: LOOKS.first()
    fun lensById(id: String) = LENSES.firstOrNull { it.id == id } ?: LENSES.first()
    fun inputById(id: String) = INPUTS.firstOrNull { it.id == id } ?: INPUTS.first()
}
