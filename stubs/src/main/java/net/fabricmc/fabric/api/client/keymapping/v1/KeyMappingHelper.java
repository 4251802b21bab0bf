// Stand-in of Fabric API's KeyMappingHelper (written from the mod's call sites; not Fabric's code).
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
	private static final List<KeyMapping> REGISTERED = new ArrayList<>();

	private KeyMappingHelper() {
	}

	public static KeyMapping registerKeyMapping(KeyMapping mapping) {
		REGISTERED.add(mapping);
		return mapping;
	}

	// Stand-in: the mappings registered so far, in order (read by the launcher).
	public static List<KeyMapping> registered() {
		return Collections.unmodifiableList(REGISTERED);
	}
}
