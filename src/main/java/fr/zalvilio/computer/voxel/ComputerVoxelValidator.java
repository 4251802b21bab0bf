/*
 * Checks a voxel project against size limits and a block whitelist, returning the first failure as
 * a ValidationResult instead of throwing. validate runs cheap checks on id, dimensions and
 * collection sizes first, then each distinct palette id, then each cell's position and block.
 * isBuildableFullBlock is the shared block test, and isOpaquePaletteBlock adds occlusion checks on
 * top of it. No state is kept between calls.
 */
package fr.zalvilio.computer.voxel;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class ComputerVoxelValidator {
    public static final int MAX_DIMENSION = 32;
    /**
     * The cap on filled cells is tighter than the grid: a 32 by 32 by 32 project has 32768
     * positions but may fill only 8192.
     */
    public static final int MAX_CELLS = 8192;
    public static final int MAX_PALETTE = 1024;

    private ComputerVoxelValidator() {
    }

    public static ValidationResult validate(ComputerVoxelProject project) {
        if (project == null) {
            return ValidationResult.error("Projet absent.");
        }
        if (project.id() == null || project.id().isBlank()) {
            return ValidationResult.error("Identifiant de projet invalide.");
        }
        if (!validDimension(project.width()) || !validDimension(project.height()) || !validDimension(project.depth())) {
            return ValidationResult.error("Dimensions invalides. Maximum " + MAX_DIMENSION + " par axe.");
        }
        if (project.cells().size() > MAX_CELLS) {
            return ValidationResult.error("Structure trop grande. Maximum " + MAX_CELLS + " voxels.");
        }
        if (project.palette().size() > MAX_PALETTE) {
            return ValidationResult.error("Palette trop grande. Maximum " + MAX_PALETTE + " blocs.");
        }

        // Duplicates in the palette list collapse here, so each id is checked once and the cell
        // loop gets fast membership tests.
        Set<String> paletteSet = new HashSet<>(project.palette());
        for (String paletteId : paletteSet) {
            if (!isBuildableFullBlock(paletteId)) {
                return ValidationResult.error("Bloc non constructible dans la palette: " + paletteId);
            }
        }
        for (Map.Entry<String, String> entry : project.cells().entrySet()) {
            // A key that cannot be parsed yields null and is reported like an out-of-range cell;
            // axes are zero-based, so a width of 4 allows x from 0 to 3.
            BlockPos cell = ComputerVoxelPlacement.parseCell(entry.getKey());
            if (cell == null
                    || cell.getX() < 0 || cell.getY() < 0 || cell.getZ() < 0
                    || cell.getX() >= project.width() || cell.getY() >= project.height() || cell.getZ() >= project.depth()) {
                return ValidationResult.error("Cellule hors limites: " + entry.getKey());
            }
            String blockId = entry.getValue();
            if (!paletteSet.contains(blockId)) {
                return ValidationResult.error("Cellule hors palette: " + blockId);
            }
            if (!isBuildableFullBlock(blockId)) {
                return ValidationResult.error("Bloc non constructible dans une cellule: " + blockId);
            }
        }

        return ValidationResult.ok();
    }

    public static boolean isBuildableFullBlock(String blockId) {
        Identifier id = Identifier.tryParse(blockId);
        if (id == null) {
            return false;
        }
        // Unknown ids fall back to air, so one comparison rejects both missing and air blocks, and
        // blocks with no item form are rejected too.
        Block block = BuiltInRegistries.BLOCK.getOptional(id).orElse(Blocks.AIR);
        if (block == Blocks.AIR || block.asItem() == Items.AIR) {
            return false;
        }
        BlockState state = block.defaultBlockState();
        // The default state is tested against an empty world at the origin, so the result does not
        // depend on any placed position.
        return !state.isAir() && state.isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
    }

    public static boolean isOpaquePaletteBlock(String blockId) {
        if (!isBuildableFullBlock(blockId)) {
            return false;
        }
        Identifier id = Identifier.tryParse(blockId);
        if (id == null) {
            return false;
        }
        BlockState state = BuiltInRegistries.BLOCK.getOptional(id).orElse(Blocks.AIR).defaultBlockState();
        // Both tests must hold for the default state, so a full block that light or sight passes
        // through fails here.
        return state.canOcclude() && state.isSolidRender();
    }

    private static boolean validDimension(int value) {
        // Accepts 1 through 32 on each axis; zero and negative sizes fail.
        return value > 0 && value <= MAX_DIMENSION;
    }

    /**
     * The message is never null: ok uses an empty string and error replaces a null argument with a
     * generic text.
     */
    public record ValidationResult(boolean valid, String message) {
        public static ValidationResult ok() {
            return new ValidationResult(true, "");
        }

        public static ValidationResult error(String message) {
            return new ValidationResult(false, message == null ? "Projet invalide." : message);
        }
    }
}
