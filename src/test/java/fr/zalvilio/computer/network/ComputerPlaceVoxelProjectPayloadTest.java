/*
 * Sends a placement payload through its stream codec and a voxel project through its JSON codec,
 * and compares each decoded value with what went in. It also checks the JSON field names, the
 * defaults of the optional fields and that the id is required.
 */
package fr.zalvilio.computer.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import fr.zalvilio.computer.voxel.ComputerVoxelProject;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;

class ComputerPlaceVoxelProjectPayloadTest {
	// Everything the client sends comes back equal on the server side, and the buffer is read to its end.
	@Test
	void payloadSurvivesTheStreamCodec() {
		// The project is 16x3x8, and its second cell, 15,2,7, is the far corner, so any swapped or
		// lost size breaks the equality.
		ComputerVoxelProject project = new ComputerVoxelProject("vox-1", "Tour", 16, 3, 8, List.of("minecraft:stone", "minecraft:dirt"),
				Map.of("0,0,0", "minecraft:stone", "15,2,7", "minecraft:dirt"), 12L, 34L);
		// The position has a negative x and a z beyond 16 bits, and it goes in with a direction
		// and a mode string. All of them take part in the equality below.
		ComputerPlaceVoxelProjectPayload payload = new ComputerPlaceVoxelProjectPayload(project, new BlockPos(-5, 70, 123456), Direction.WEST, "creative_direct");
		RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
		ComputerPlaceVoxelProjectPayload.STREAM_CODEC.encode(buffer, payload);
		assertEquals(payload, ComputerPlaceVoxelProjectPayload.STREAM_CODEC.decode(buffer));
		// No bytes left means the decoder read exactly what the encoder wrote.
		assertEquals(0, buffer.readableBytes());
	}

	// The project codec writes created_at / updated_at, fills the optional fields with their defaults and needs the id.
	@Test
	void projectCodecNamesAndDefaults() {
		ComputerVoxelProject project = new ComputerVoxelProject("a", "A", 2, 2, 2, List.of("minecraft:stone"), Map.of("1,1,1", "minecraft:stone"), 5L, 6L);
		JsonElement json = ComputerVoxelProject.CODEC.encodeStart(JsonOps.INSTANCE, project).getOrThrow();
		assertEquals(6L, json.getAsJsonObject().get("updated_at").getAsLong());
		assertEquals(project, ComputerVoxelProject.CODEC.parse(JsonOps.INSTANCE, json).getOrThrow());

		// Only the id is given here, so the name falls back to Untitled, sizes and times to 0, and
		// palette and cells to empty.
		assertEquals(new ComputerVoxelProject("a", "Untitled", 0, 0, 0, List.of(), Map.of(), 0L, 0L),
				ComputerVoxelProject.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString("{\"id\":\"a\"}")).getOrThrow());
		// With no id, parsing yields an error and getOrThrow throws.
		assertThrows(RuntimeException.class, () -> ComputerVoxelProject.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString("{\"name\":\"b\"}")).getOrThrow());
	}
}
