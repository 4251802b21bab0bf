// Stand-in of Fabric Loader's net.fabricmc.api.ModInitializer (written from the mod's call sites; not Fabric's code).
package net.fabricmc.api;

@FunctionalInterface
public interface ModInitializer {
	void onInitialize();
}
