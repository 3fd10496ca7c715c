/*
 * Enumerates image task settings; every watermark-prefixed name maps to a media processor
 * Parameter, and the last two choose delivering originals.
 */
package dalveza.portfolio.server.dto;

/**
 * Settings of an image task; their names are the keys of imageOptions.
 */
public enum TaskSetting {
    watermarkType,
    watermark,
    watermarkTransparency,
    watermarkFont,
    watermarkFontSize,
    watermarkColor,
    watermarkPosition,
    watermarkIsTiled,
    watermarkTileSpacing,
    watermarkFontStyle,
    processImageFilesOnly,
    originalOnly
}
