// Stand-in for Minecraft (host), written from how VotiveRitesFx calls it: only those members.
package net.minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Sound manager. The sound system is not rebuilt: each sound goes to the log. */
public class class_1144 {
    private static final Logger LOG = LoggerFactory.getLogger("Minecraft");

    public void method_4873(class_1113 sound) {
        LOG.info("[sound] {}", sound);
    }
}
