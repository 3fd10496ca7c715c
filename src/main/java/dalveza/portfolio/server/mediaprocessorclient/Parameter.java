/*
 * Names the settings a media processing operation may take, all of them for watermarking.
 */
package dalveza.portfolio.server.mediaprocessorclient;

/**
 * Parameters of a media processing operation.
 */
public enum Parameter {
    WatermarkType,
    Watermark,
    WatermarkTransparency,
    WatermarkFont,
    WatermarkFontSize,
    WatermarkColor,
    WatermarkPosition,
    WatermarkIsTiled,
    WatermarkTileSpacing,
    WatermarkFontStyle
}
