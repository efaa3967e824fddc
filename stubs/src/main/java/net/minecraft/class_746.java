// Stand-in for Minecraft (host), written from how VotiveRitesFx calls it: only those members.
package net.minecraft;

import com.mojang.authlib.GameProfile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Client player. The HUD is not rebuilt: messages go to the log. */
public class class_746 {
    private static final Logger LOG = LoggerFactory.getLogger("Minecraft");

    private final GameProfile profile;
    private final double x, y, z;

    public class_746(GameProfile profile, double x, double y, double z) {
        this.profile = profile;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public GameProfile method_7334() { return profile; }
    public double method_23317() { return x; }
    public double method_23318() { return y; }
    public double method_23321() { return z; }

    public void method_7353(class_2561 message, boolean overlay) {
        LOG.info("[{}] {}", overlay ? "action bar" : "chat", message);
    }
}
