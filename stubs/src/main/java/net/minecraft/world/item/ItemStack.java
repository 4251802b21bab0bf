// Stand-in of Minecraft 26.x's net.minecraft.world.item.ItemStack (written from the mod's call sites; not the game's code).
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class ItemStack {
	/**
	 * This stub uses one limit for every item, while the game takes the limit from each item's own
	 * maximum stack size.
	 */
	public static final int MAX_STACK_SIZE = 64;
	public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);
	private final Item item;
	private int count;

	public ItemStack(Item item) {
		this(item, 1);
	}

	public ItemStack(Item item, int count) {
		this.item = item;
		this.count = count;
	}

	public boolean isEmpty() {
		return item == Items.AIR || count <= 0;
	}

	public Item getItem() {
		return isEmpty() ? Items.AIR : item;
	}

	public int getCount() {
		return isEmpty() ? 0 : count;
	}

	public void grow(int amount) {
		count += amount;
	}

	public void shrink(int amount) {
		count -= amount;
	}

	// Stand-in: the English name made from the item's id ("oak_log" -> "Oak Log").
	public Component getHoverName() {
		Identifier id = BuiltInRegistries.ITEM.getKey(getItem());
		StringBuilder name = new StringBuilder();
		for (String word : (id == null ? "" : id.getPath()).split("_")) {
			if (!word.isEmpty()) {
				name.append(name.isEmpty() ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
			}
		}
		return Component.literal(name.toString());
	}

	@Override
	public String toString() {
		return getCount() + " " + BuiltInRegistries.ITEM.getKey(getItem());
	}
}
