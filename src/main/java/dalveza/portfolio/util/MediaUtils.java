/*
 * Image helpers built on Java2D and ImageIO. applyWatermark decodes the input and copies it onto a
 * canvas. It then builds the watermark from text (text) or from an image file (read) and scales it
 * down to fit. It draws the mark once at a position, or tiled, through a transparency composite,
 * and re-encodes the canvas (write). copy is the shared redraw step behind both the canvas and
 * scaled, flattening onto white when no alpha is kept. number reads optional numeric parameters
 * with defaults.
 */
package dalveza.portfolio.util;

import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.mediaprocessorclient.Parameter;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Image operations done in-process.
 */
public class MediaUtils {
    /**
     * Draws a text or image watermark on the image and encodes it in the given format. Missing
     * parameters: text type, 50 % transparency, SansSerif normal 24, white, center, not tiled,
     * tile spacing 0.
     */
    public static byte[] applyWatermark(Map<Parameter, String> parameters, byte[] image, String format) throws Exception {
        BufferedImage src = ImageIO.read(new ByteArrayInputStream(image));
        // ImageIO answers null, not an exception, for bytes it has no reader for.
        if (src == null) {
            throw new DamEspException(FaultCode.InvalidParameters, "unable to decode the image to watermark");
        }
        String content = parameters.get(Parameter.Watermark);
        // Without watermark content, the original bytes come back unchanged and are not re-encoded
        // in format.
        if (content == null || content.isEmpty()) {
            return image;
        }
        // JPEG cannot store alpha, so for jpg or jpeg targets the canvas is RGB on white; for
        // example, a transparent PNG saved as jpeg gets a white background.
        boolean alpha = src.getColorModel().hasAlpha() && !format.matches("(?i)jpe?g");
        BufferedImage canvas = copy(src, src.getWidth(), src.getHeight(), alpha);
        // For an image watermark, content is a file path read from disk; any other type value, or
        // none, draws content as text.
        BufferedImage mark = "image".equalsIgnoreCase(parameters.get(Parameter.WatermarkType))
                ? read(new File(content)) : text(content, parameters);
        int width = canvas.getWidth(), height = canvas.getHeight();
        // fit shrinks the mark but never enlarges it, and keeps its aspect ratio; for example, a
        // 400x100 mark on a 200x300 image gives fit 0.5 and is drawn at 200x50.
        double fit = Math.min(1, Math.min((double) width / mark.getWidth(), (double) height / mark.getHeight()));
        // At least 1 pixel, so the tile loops below always advance.
        int markWidth = Math.max(1, (int) (mark.getWidth() * fit)), markHeight = Math.max(1, (int) (mark.getHeight() * fit));
        Graphics2D g = canvas.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        float transparency = number(parameters, Parameter.WatermarkTransparency, 50);
        // Transparency is a percentage turned into opacity and clamped to 0..1; for example, 50
        // draws at 0.5, 120 at 0 (invisible) and -20 at 1. A non-numeric value throws
        // NumberFormatException.
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0, Math.min(1, 1 - transparency / 100))));
        if (Boolean.parseBoolean(parameters.get(Parameter.WatermarkIsTiled))) {
            // Negative spacing is raised to 0, so tiles at most touch edge to edge.
            int spacing = Math.max(0, (int) number(parameters, Parameter.WatermarkTileSpacing, 0));
            // Tiles start at the top-left corner, and the last row and column are cut off at the
            // edges; for example, a 100-wide mark with spacing 10 on a 250-wide image starts
            // columns at 0, 110 and 220.
            for (int y = 0; y < height; y += markHeight + spacing) {
                for (int x = 0; x < width; x += markWidth + spacing) {
                    g.drawImage(mark, x, y, markWidth, markHeight, null);
                }
            }
        } else {
            // String.valueOf turns a missing position into "null", which contains no keyword and
            // so centres the mark. Keywords combine, as in "bottom-right".
            String position = String.valueOf(parameters.get(Parameter.WatermarkPosition)).toLowerCase();
            // left takes precedence over right when both appear, and top over bottom below.
            // Centred coordinates round down through integer division.
            int x = position.contains("left") ? 0 : position.contains("right") ? width - markWidth : (width - markWidth) / 2;
            int y = position.contains("top") ? 0 : position.contains("bottom") ? height - markHeight : (height - markHeight) / 2;
            g.drawImage(mark, x, y, markWidth, markHeight, null);
        }
        g.dispose();
        return write(canvas, format);
    }

    /**
     * Reads an image file; fails when it is missing or not an image ImageIO can read.
     */
    public static BufferedImage read(File file) throws DamEspException {
        BufferedImage image;
        try {
            // ImageIO.read throws for a file it cannot open and answers null for a format it has
            // no reader for; both cases become UnexpectedError.
            image = ImageIO.read(file);
        } catch (IOException e) {
            throw new DamEspException(FaultCode.UnexpectedError, "unable to read image " + file, e);
        }
        if (image == null) {
            throw new DamEspException(FaultCode.UnexpectedError, "unsupported image " + file);
        }
        return image;
    }

    /**
     * The image scaled to fit within maxSize pixels (never enlarged); without alpha it is drawn on
     * white.
     */
    public static BufferedImage scaled(BufferedImage image, int maxSize, boolean alpha) {
        // The scale comes from the longer side; for example, 4000x3000 with maxSize 1000 gives
        // 0.25 and 1000x750, while a 500x300 image stays 500x300. A maxSize of 0 or less ends at
        // 1x1.
        double scale = Math.min(1, (double) maxSize / Math.max(image.getWidth(), image.getHeight()));
        int width = Math.max(1, (int) Math.round(image.getWidth() * scale));
        int height = Math.max(1, (int) Math.round(image.getHeight() * scale));
        return copy(image, width, height, alpha);
    }

    private static BufferedImage text(String content, Map<Parameter, String> parameters) {
        String styleName = String.valueOf(parameters.get(Parameter.WatermarkFontStyle));
        // Only bold or italic, in any case, changes the style; anything else, including a missing
        // value, is plain.
        int style = styleName.equalsIgnoreCase("bold") ? Font.BOLD : styleName.equalsIgnoreCase("italic") ? Font.ITALIC : Font.PLAIN;
        String fontName = parameters.get(Parameter.WatermarkFont);
        // The font size is at least 1, and a fractional size is truncated; for example, 12.7 gives
        // 12.
        Font font = new Font(fontName == null ? Font.SANS_SERIF : fontName, style, Math.max(1, (int) number(parameters, Parameter.WatermarkFontSize, 24)));
        String color = parameters.get(Parameter.WatermarkColor);
        // A throwaway 1x1 image provides a Graphics2D to measure the text before the real mark
        // size is known.
        BufferedImage mark = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics metrics = mark.createGraphics().getFontMetrics(font);
        // The mark is exactly as wide as the text and as tall as the font's line height, with a
        // zero width raised to 1.
        mark = new BufferedImage(Math.max(1, metrics.stringWidth(content)), metrics.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = mark.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(font);
        // Color.decode accepts forms such as #FF0000 or 0xFF0000; other text throws
        // NumberFormatException.
        g.setColor(color == null ? Color.WHITE : Color.decode(color));
        // Drawing at the ascent places the baseline so that the tops of the glyphs sit at the top
        // of the image.
        g.drawString(content, 0, metrics.getAscent());
        g.dispose();
        return mark;
    }

    private static float number(Map<Parameter, String> parameters, Parameter parameter, float defaultValue) {
        String value = parameters.get(parameter);
        // A missing or empty value gives the default; a non-numeric value throws
        // NumberFormatException to the caller.
        return value == null || value.isEmpty() ? defaultValue : Float.parseFloat(value);
    }

    private static BufferedImage copy(BufferedImage image, int width, int height, boolean alpha) {
        BufferedImage result = new BufferedImage(width, height, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = result.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // Without alpha, transparent pixels are filled with white instead of showing the RGB
        // image's initial black.
        g.drawImage(image, 0, 0, width, height, alpha ? null : Color.WHITE, null);
        g.dispose();
        return result;
    }

    /**
     * The image encoded in the format (an ImageIO format name).
     */
    public static byte[] write(BufferedImage image, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ImageIO.write answers false, not an exception, when it has no writer for the name, such
        // as a misspelled format; that case is turned into an IOException.
        if (!ImageIO.write(image, format, out)) {
            throw new IOException("no image writer for " + format);
        }
        return out.toByteArray();
    }
}
