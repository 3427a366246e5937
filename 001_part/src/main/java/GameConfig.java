/**
 * The device profile: static settings that the renderers, the loaders and the canvas only read.
 * Where two names are one setting, the second is defined from the first so they cannot disagree.
 */
final class GameConfig {

    /**
     * Game units per M3G unit. Meshes, effects, road and camera share one M3G world and one
     * camera, so worldScale must be the same value.
     */
    static final float unitScale = 100.0F;
    static final float worldScale = unitScale;

    // 45 road segments are built and drawn ahead instead of 35, and the camera reaches 12000
    // instead of 8500. The three settings below pick the same 12000/8500 pair.
    static final boolean highDetail = true;
    static final boolean extendedRange = true;
    static final boolean extendedView = true;
    static final boolean longSpawnDistance = true;

    // Track objects whose level byte is above this value are not created.
    static final int lodDistance = 255;
    static final boolean shadows = true;
    static final boolean linearFiltering = true;
    static final boolean disableScaling = false;

    // The background is drawn with Graphics before the 3-D band is cleared, or as M3G sprites
    // after it. A colour clear of the band would wipe the Graphics background, so it is on only
    // with the M3G background.
    static final boolean m3gBackground = false;
    static final boolean lateBackground = m3gBackground;
    static final boolean clearBackground = m3gBackground;

    // Sprite-backed textures are decoded straight into their Image2D instead of being painted
    // through an lcdui Image.
    static final boolean directTextureUpload = true;
    // Without the fast path the player's car textures are built at half size (TextureSlot flag
    // 4), and the decal rectangle drawn over them must be halved to match.
    static final boolean useFastPath = true;
    static final boolean halfResolution = !useFastPath;

    // The player's side particle emitters exist only with this setting, and only then are they
    // drawn.
    static final boolean enableSideLayers = true;
    static final boolean wheelParticles = enableSideLayers;

    // The race effect model (carModel) is created and drawn only with this setting.
    static final boolean effectsEnabled = true;
    // The result fonts are kept after loading, which the hint overlay draws from.
    static final boolean keepResultFonts = true;
    static final boolean showHints = keepResultFonts;
    static final boolean opponentShadows = true;
    static final boolean touchEffect = true;
    static final boolean hasBackground = true;
    static final boolean hasTrackImage = true;
    static final boolean useAltLabels = false;
    static final boolean musicOff = false;
    static final boolean fadeIntro = true;

    // The garage: shadow decals, preview textures, and the colour fade of the previewed car,
    // either by palette or by frames.
    static final boolean simpleLighting = false;
    static final boolean texturesEnabled = true;
    static final boolean keepTextures = false;
    static final boolean paletteEffects = true;
    static final boolean paletteFade = paletteEffects;
    static final boolean extraEffects = false;
    static final boolean frameFade = extraEffects;
    static final boolean directRender = false;

    // VolumeControl level, 0 to 100.
    static final int volume = 100;
}
