/*
 * Tests the helpers behind the default PWA icon. They pull up to two uppercase initials from an
 * app name and pick a background color from a theme color. They also draw a 512x512 icon showing
 * those initials, or return the bundled logo when the name yields none.
 */
package com.vaadin.flow.server;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class PwaIconTest {

    /**
     * A single word gives its first two letters, digits and punctuation are skipped, and a name
     * with no letters gives an empty string.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "My App|MA",
            "my app|MA",
            "Vaadin Flow Application|VF",
            "StarPass|SP",
            "Inventory|IN",
            "iPhone|IP",
            "X|X",
            "Café-Bar 2|CB",
            "' ** '|''"
    })
    void getInitials(String appName, String initials) {
        Assertions.assertEquals(initials, PwaIcon.getInitials(appName));
    }

    /**
     * White in six- or three-digit hex and a named color all fall back to 0d72f8. Other hex colors
     * are kept, so #0a8 becomes 00aa88.
     */
    @ParameterizedTest
    @CsvSource({
            "#ffffff,0d72f8",
            "#FFF,0d72f8",
            "red,0d72f8",
            "#e0552e,e0552e",
            "#0a8,00aa88"
    })
    void getInitialsBackground(String themeColor, String rgb) {
        // Masking with 0xffffff drops the alpha byte so only RGB is compared.
        Assertions.assertEquals(Integer.parseInt(rgb, 16),
                PwaIcon.getInitialsBackground(themeColor).getRGB() & 0xffffff);
    }

    /**
     * Each row gives the expected background and text color: white text on the blue fallback, dark
     * 1a1a1a text on light yellow.
     */
    @ParameterizedTest
    @CsvSource({
            "#ffffff,0d72f8,ffffff",
            "#ffeb3b,ffeb3b,1a1a1a"
    })
    void drawDefaultBaseImage_initialsOnThemeColor(String themeColor, String background, String text)
            throws IOException {
        BufferedImage image = PwaIcon.drawDefaultBaseImage("My App", themeColor);
        Assertions.assertEquals(512, image.getWidth());
        Assertions.assertEquals(512, image.getHeight());

        Assertions.assertEquals(Integer.parseInt(background, 16),
                image.getRGB(0, 0) & 0xffffff);
        Assertions.assertEquals(Integer.parseInt(background, 16),
                image.getRGB(511, 511) & 0xffffff);

        // Over 50 text-colored pixels on row 256 shows the initials were drawn centered, without
        // relying on exact font rendering.
        long textPixels = 0;
        for (int x = 0; x < 512; x++) {
            if ((image.getRGB(x, 256) & 0xffffff) == Integer.parseInt(text, 16)) {
                textPixels++;
            }
        }
        Assertions.assertTrue(textPixels > 50, "Expected initials in #" + text
                + " in the middle, found " + textPixels + " pixels");
    }

    @Test
    void drawDefaultBaseImage_noInitials_bundledLogo() throws IOException {
        // A name with no letters gives no initials, so the image must equal the bundled logo in
        // size and every pixel.
        BufferedImage image = PwaIcon.drawDefaultBaseImage("***", "#e0552e");

        BufferedImage logo;
        try (InputStream stream = BootstrapHandler.class.getResourceAsStream("default-logo.png")) {
            logo = ImageIO.read(stream);
        }
        Assertions.assertEquals(logo.getWidth(), image.getWidth());
        Assertions.assertEquals(logo.getHeight(), image.getHeight());
        Assertions.assertArrayEquals(
                logo.getRGB(0, 0, logo.getWidth(), logo.getHeight(), null, 0, logo.getWidth()),
                image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth()));
    }
}
