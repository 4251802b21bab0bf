/*
 * Carries a voxel project, an anchor position, a facing and a mode string for placing that
 * project. The codec writes the four in declaration order, the project through its own Codec. The
 * constants name three mode values, but any other string is accepted here.
 */
package fr.zalvilio.computer.network;

import fr.zalvilio.computer.ComputerMod;
import fr.zalvilio.computer.voxel.ComputerVoxelProject;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ComputerPlaceVoxelProjectPayload(
		ComputerVoxelProject project,
		BlockPos anchor,
		Direction facing,
		String mode
) implements CustomPacketPayload {
	public static final String MODE_CREATIVE_DIRECT = "creative_direct";
	public static final String MODE_UNDO = "undo";
	public static final String MODE_REDO = "redo";
	public static final Type<ComputerPlaceVoxelProjectPayload> TYPE = new Type<>(ComputerMod.id("place_voxel_project"));
	public static final StreamCodec<RegistryFriendlyByteBuf, ComputerPlaceVoxelProjectPayload> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.fromCodec(ComputerVoxelProject.CODEC), ComputerPlaceVoxelProjectPayload::project,
			BlockPos.STREAM_CODEC, ComputerPlaceVoxelProjectPayload::anchor,
			Direction.STREAM_CODEC, ComputerPlaceVoxelProjectPayload::facing,
			ByteBufCodecs.STRING_UTF8, ComputerPlaceVoxelProjectPayload::mode,
			ComputerPlaceVoxelProjectPayload::new
	);

	/**
	 * Runs for local construction and for decoding alike, since the codec calls this constructor:
	 * a null project becomes empty(), a null anchor the origin, a null facing NORTH, and " undo "
	 * becomes "undo". immutable() stops a mutable position from changing after it is stored.
	 */
	public ComputerPlaceVoxelProjectPayload {
		project = project == null ? ComputerVoxelProject.empty() : project;
		anchor = anchor == null ? BlockPos.ZERO : anchor.immutable();
		facing = facing == null ? Direction.NORTH : facing;
		mode = mode == null ? "" : mode.strip();
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
