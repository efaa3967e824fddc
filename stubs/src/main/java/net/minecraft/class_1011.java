// Stand-in for Minecraft (host), written from how VotiveRitesFx calls it: only those members.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/** Image, read from PNG with javax.imageio; pixels as ABGR. */
public final class class_1011 implements AutoCloseable {
    private final BufferedImage image;

    private class_1011(BufferedImage image) {
        this.image = image;
    }

    public static class_1011 method_4309(InputStream in) throws IOException {
        BufferedImage image = ImageIO.read(in);
        if (image == null) throw new IOException("not a readable image");
        return new class_1011(image);
    }

    public int method_4307() { return image.getWidth(); }
    public int method_4323() { return image.getHeight(); }

    public int method_4315(int x, int y) {
        int argb = image.getRGB(x, y);
        // ARGB to ABGR: swap red and blue.
        return (argb & 0xFF00FF00) | ((argb >> 16) & 0xFF) | ((argb & 0xFF) << 16);
    }

    @Override
    public void close() {}
}
