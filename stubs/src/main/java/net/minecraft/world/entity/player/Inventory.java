// Stand-in of Minecraft 26.x's net.minecraft.world.entity.player.Inventory (written from the mod's call sites; not the game's code).
// 36 slots; 0-8 are the hotbar.
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Inventory {
	private final ItemStack[] items = new ItemStack[36];
	private int selected;

	public Inventory() {
		Arrays.fill(items, ItemStack.EMPTY);
	}

	public int getContainerSize() {
		return items.length;
	}

	public ItemStack getItem(int slot) {
		return items[slot];
	}

	public void setSelectedSlot(int slot) {
		selected = slot;
	}

	public ItemStack getSelectedItem() {
		return items[selected];
	}

	// Tops up stacks of the same item, then fills empty slots; the stack shrinks by what fit. True if all fit.
	public boolean add(ItemStack stack) {
		Item item = stack.getItem();
		for (int slot = 0; slot < items.length && !stack.isEmpty(); slot++) {
			if (!items[slot].isEmpty() && items[slot].getItem() == item) {
				int moved = Math.min(stack.getCount(), ItemStack.MAX_STACK_SIZE - items[slot].getCount());
				items[slot].grow(moved);
				stack.shrink(moved);
			}
		}
		for (int slot = 0; slot < items.length && !stack.isEmpty(); slot++) {
			if (items[slot].isEmpty()) {
				int moved = Math.min(stack.getCount(), ItemStack.MAX_STACK_SIZE);
				items[slot] = new ItemStack(item, moved);
				stack.shrink(moved);
			}
		}
		return stack.isEmpty();
	}
}
