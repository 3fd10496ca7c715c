package dalveza.portfolio.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dalveza.portfolio.server.mediaprocessorclient.Parameter;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.EnumMap;
import java.util.Map;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;

class MediaUtilsTest {

    @Test
    void drawsTheWatermarkWhereThePositionSays() throws Exception {
        ByteArrayOutputStream black = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB), "PNG", black);
        Map<Parameter, String> parameters = new EnumMap<>(Parameter.class);
        parameters.put(Parameter.WatermarkType, "text");
        parameters.put(Parameter.Watermark, "WWW");
        parameters.put(Parameter.WatermarkTransparency, "0");
        parameters.put(Parameter.WatermarkFontStyle, "bold");
        parameters.put(Parameter.WatermarkFontSize, "30");
        parameters.put(Parameter.WatermarkColor, "#ff0000");
        parameters.put(Parameter.WatermarkPosition, "bottomRight");

        BufferedImage result = ImageIO.read(new ByteArrayInputStream(MediaUtils.applyWatermark(parameters, black.toByteArray(), "PNG")));

        int red = 0;
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                int rgb = result.getRGB(x, y) & 0xffffff;
                if (x < 100 || y < 100) {
                    assertEquals(0, rgb, "changed at " + x + "," + y);
                } else if (rgb == 0xff0000) {
                    red++;
                }
            }
        }
        assertTrue(red > 50, "red pixels in the bottom right: " + red);
    }
}
