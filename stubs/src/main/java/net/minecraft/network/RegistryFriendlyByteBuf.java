// Stand-in of Minecraft 26.x's net.minecraft.network.RegistryFriendlyByteBuf (written from the mod's call sites; not the game's code).
// A growable byte buffer read from the front; var-ints are 7 bits a byte, low bits first.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class RegistryFriendlyByteBuf {
	private byte[] data = new byte[64];
	private int readerIndex;
	private int writerIndex;

	public int readableBytes() {
		return writerIndex - readerIndex;
	}

	public RegistryFriendlyByteBuf writeByte(int value) {
		if (writerIndex == data.length) {
			data = Arrays.copyOf(data, data.length * 2);
		}
		data[writerIndex++] = (byte) value;
		return this;
	}

	public byte readByte() {
		if (readerIndex >= writerIndex) {
			throw new IndexOutOfBoundsException("No byte left to read at " + readerIndex);
		}
		return data[readerIndex++];
	}

	public RegistryFriendlyByteBuf writeVarInt(int value) {
		return writeVarLong(value & 0xFFFFFFFFL);
	}

	public int readVarInt() {
		return (int) readVarLong();
	}

	public RegistryFriendlyByteBuf writeVarLong(long value) {
		while ((value & ~0x7FL) != 0L) {
			writeByte((int) (value & 0x7F) | 0x80);
			value >>>= 7;
		}
		return writeByte((int) value);
	}

	public long readVarLong() {
		long value = 0L;
		int shift = 0;
		byte read;
		// The loop has no byte cap, whereas the game throws on a var-int longer than five bytes.
		do {
			read = readByte();
			value |= (long) (read & 0x7F) << shift;
			shift += 7;
		} while ((read & 0x80) != 0);
		return value;
	}

	// UTF-8 bytes after their var-int length.
	public RegistryFriendlyByteBuf writeUtf(String text) {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		writeVarInt(bytes.length);
		for (byte b : bytes) {
			writeByte(b);
		}
		return this;
	}

	public String readUtf() {
		int length = readVarInt();
		// Checks only the readable bytes, whereas the game also refuses a string over its maximum
		// length, 32767 characters by default.
		if (length < 0 || length > readableBytes()) {
			throw new IndexOutOfBoundsException("String of " + length + " bytes but only " + readableBytes() + " readable");
		}
		String text = new String(data, readerIndex, length, StandardCharsets.UTF_8);
		readerIndex += length;
		return text;
	}
}
