/*
 * Drives client-side placement of a voxel project in the world. start puts the controller into an
 * anchor-picking state. On each end tick, onEndTick drains the key presses, moves the anchor to
 * follow the crosshair, takes the anchor on confirm, and draws gizmos for the outline, the cells
 * and the progress. In blueprint mode the player builds by hand and the preview tracks which cells
 * already hold the right block. Creative-direct mode sends one placement payload to the server and
 * resets. All of this state is static and shared, and the keys do nothing until initialize has
 * registered them.
 */
package fr.zalvilio.computer.client.voxel;

import com.mojang.blaze3d.platform.InputConstants;

import fr.zalvilio.computer.network.ComputerPlaceVoxelProjectPayload;
import fr.zalvilio.computer.voxel.ComputerVoxelPlacement;
import fr.zalvilio.computer.voxel.ComputerVoxelProject;
import fr.zalvilio.computer.voxel.ComputerVoxelRequirements;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.gizmos.TextGizmo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ComputerBuildPlacementController {
    /**
     * Reach, in blocks, of the crosshair ray used to pick the preview anchor.
     */
    private static final double RAYCAST_DISTANCE = 128.0D;
    private static final int BLUEPRINT_COLOR = 0xFF62D6A4;
    private static final int DIRECT_COLOR = 0xFFFFC857;
    private static final int CURRENT_COLOR = 0xFFB7F7FF;
    /**
     * Upper bound on cell boxes drawn per tick; see the stride in renderProjectCells.
     */
    private static final int MAX_PREVIEW_CELLS = 4096;
    /**
     * Per block-id colour cache filled lazily by blockPreviewColor; it is only touched from the
     * client tick, so a plain HashMap is used.
     */
    private static final Map<String, Integer> BLOCK_COLOR_CACHE = new HashMap<>();

    private static KeyMapping rotate;
    private static KeyMapping cancel;
    private static KeyMapping confirm;
    private static KeyMapping undo;
    private static KeyMapping redo;
    /**
     * Non-null while a construction is in progress; isConstructionActive and most of onEndTick key
     * off this.
     */
    private static ComputerVoxelProject activeProject;
    private static Mode mode = Mode.BLUEPRINT;
    /**
     * The anchor is null until first resolved. It keeps moving while awaitingAnchor is true and is
     * fixed once confirmAnchor runs.
     */
    private static BlockPos anchor;
    private static Direction facing = Direction.NORTH;
    /**
     * True from start until an anchor is confirmed; rotation and use-key anchoring only work while
     * it is set.
     */
    private static boolean awaitingAnchor;
    private static boolean previewVisible = true;

    private ComputerBuildPlacementController() {
    }

    public static void initialize() {
        // Returns early once the mappings exist, so a second call does not register the same keys
        // again.
        if (rotate != null && cancel != null && confirm != null) {
            return;
        }
        rotate = KeyMappingHelper.registerKeyMapping(new KeyMapping(
            "key.computer.rotate_blueprint",
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_R,
            KeyMapping.Category.INVENTORY
        ));
        cancel = KeyMappingHelper.registerKeyMapping(new KeyMapping(
            "key.computer.cancel_blueprint",
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_V,
            KeyMapping.Category.INVENTORY
        ));
        confirm = KeyMappingHelper.registerKeyMapping(new KeyMapping(
            "key.computer.confirm_blueprint",
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_RETURN,
            KeyMapping.Category.INVENTORY
        ));
        undo = KeyMappingHelper.registerKeyMapping(new KeyMapping(
            "key.computer.undo_construction",
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_Z,
            KeyMapping.Category.INVENTORY
        ));
        redo = KeyMappingHelper.registerKeyMapping(new KeyMapping(
            "key.computer.redo_construction",
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_Y,
            KeyMapping.Category.INVENTORY
        ));
    }

    public static void startBlueprint(ComputerVoxelProject project) {
        start(project, Mode.BLUEPRINT);
    }

    public static void startCreativeDirect(ComputerVoxelProject project) {
        Minecraft client = Minecraft.getInstance();
        // Refused only when a player exists and is not in creative; with no player loaded, direct
        // mode still starts.
        if (client.player != null && !client.player.isCreative()) {
            client.player.sendOverlayMessage(Component.literal("Pose directe reservee au mode creatif."));
            return;
        }
        start(project, Mode.CREATIVE_DIRECT);
    }

    /**
     * Facing is left as is, because start recomputes it from the player's direction.
     */
    public static void reset() {
        activeProject = null;
        anchor = null;
        awaitingAnchor = false;
        mode = Mode.BLUEPRINT;
        previewVisible = true;
    }

    public static boolean isConstructionActive() {
        return activeProject != null;
    }

    public static void onEndTick(Minecraft client) {
        if (client.player == null || client.level == null) {
            // Leaving the world drops any active construction so it does not carry over into the
            // next session.
            if (activeProject != null) {
                reset();
            }
            return;
        }

        if (client.screen == null) {
            // Each queued undo or redo press sends one request, even when no construction is
            // active.
            while (undo != null && undo.consumeClick()) {
                requestHistory(ComputerPlaceVoxelProjectPayload.MODE_UNDO);
            }
            while (redo != null && redo.consumeClick()) {
                requestHistory(ComputerPlaceVoxelProjectPayload.MODE_REDO);
            }
        }

        if (activeProject == null) {
            // Presses with no construction are dropped here; left queued, they would act on the next one.
            while (rotate != null && rotate.consumeClick() || cancel != null && cancel.consumeClick() || confirm != null && confirm.consumeClick()) {
            }
            return;
        }

        if (awaitingAnchor) {
            // Recomputed every tick while anchoring, so the preview follows the crosshair.
            anchor = resolvePreviewAnchor(client);
        }

        if (client.screen == null) {
            while (rotate != null && rotate.consumeClick()) {
                // Rotation only applies before anchoring; later presses are swallowed. Each press
                // turns 90 degrees clockwise, e.g. NORTH to EAST.
                if (awaitingAnchor) {
                    facing = facing.getClockWise();
                }
            }
            while (cancel != null && cancel.consumeClick()) {
                // Extra cancel presses in the same tick reset again and repeat the message; reset
                // has no further effect.
                reset();
                client.player.sendOverlayMessage(Component.literal("Blueprint annule."));
            }
            // Every press is consumed, but only the first one anchors: confirmAnchor passes once
            // the anchor is taken.
            while (confirm != null && confirm.consumeClick()) {
                if (anchor != null) {
                    confirmAnchor(anchor);
                }
            }
            // The loop checks awaitingAnchor, so once an anchor is taken the remaining use clicks
            // stay queued for normal use handling.
            while (awaitingAnchor && client.options.keyUse.consumeClick()) {
                if (anchor != null) {
                    confirmAnchor(anchor);
                }
            }
        }
        // Auto-completion applies only to anchored blueprints. Because total must be positive, an
        // empty project never finishes itself. Example: 3 cells all matching gives done 3 >= total
        // 3, which resets.
        if (!awaitingAnchor && mode == Mode.BLUEPRINT && anchor != null && activeProject != null) {
            Progress progress = progress(client, activeProject, anchor, facing);
            if (progress.total() > 0 && progress.done() >= progress.total()) {
                reset();
                client.player.sendOverlayMessage(Component.literal("Blueprint termine."));
                return;
            }
        }

        if (previewVisible) {
            render(client);
        }
    }

    /**
     * The anchor is the cell next to the clicked face, where a placed block would go: attacking
     * the top of (0,64,0) anchors at (0,65,0).
     */
    public static InteractionResult confirmFromAttack(BlockPos pos, Direction face) {
        if (face == null) {
            return InteractionResult.PASS;
        }
        return confirmAnchor(pos.relative(face));
    }

    public static InteractionResult confirmFromUse(BlockHitResult hitResult) {
        return confirmAnchor(hitResult.getBlockPos().relative(hitResult.getDirection()));
    }

    public static InteractionResult confirmCurrentAnchor() {
        if (anchor == null) {
            return InteractionResult.PASS;
        }
        return confirmAnchor(anchor);
    }

    /**
     * Clears any previous anchor and faces the preview the way the player looks, so a new start
     * replaces whatever was active.
     */
    private static void start(ComputerVoxelProject project, Mode nextMode) {
        activeProject = project;
        mode = nextMode;
        awaitingAnchor = true;
        anchor = null;
        previewVisible = true;
        Minecraft client = Minecraft.getInstance();
        if (client.player != null) {
            facing = horizontal(client.player.getDirection());
            client.player.sendOverlayMessage(Component.literal(nextMode == Mode.CREATIVE_DIRECT
                ? "Choisis l'ancre de pose directe."
                : "Choisis l'ancre du blueprint."));
        }
    }

    /**
     * Returns PASS when nothing was waiting for an anchor and FAIL once one is taken, so a caller
     * can tell whether the click was used for anchoring.
     */
    private static InteractionResult confirmAnchor(BlockPos selectedAnchor) {
        if (activeProject == null || !awaitingAnchor) {
            return InteractionResult.PASS;
        }
        // Copied as immutable because the incoming position may be a mutable BlockPos that is
        // changed after this call.
        anchor = selectedAnchor.immutable();
        awaitingAnchor = false;
        Minecraft client = Minecraft.getInstance();
        if (mode == Mode.CREATIVE_DIRECT) {
            // The send happens only if the server accepts this payload type; either way the direct
            // placement is reset, so it is not retried.
            if (ClientPlayNetworking.canSend(ComputerPlaceVoxelProjectPayload.TYPE)) {
                ClientPlayNetworking.send(new ComputerPlaceVoxelProjectPayload(activeProject, anchor, facing, ComputerPlaceVoxelProjectPayload.MODE_CREATIVE_DIRECT));
            }
            reset();
        } else if (client.player != null) {
            client.player.sendOverlayMessage(Component.literal("Blueprint actif: construis le bloc indique."));
        }
        return InteractionResult.FAIL;
    }

    private static void requestHistory(String action) {
        if (ClientPlayNetworking.canSend(ComputerPlaceVoxelProjectPayload.TYPE)) {
            // History requests reuse the placement payload type; the action string selects undo or
            // redo.
            ClientPlayNetworking.send(new ComputerPlaceVoxelProjectPayload(ComputerVoxelProject.empty(), BlockPos.ZERO, Direction.NORTH, action));
        }
    }

    private static void render(Minecraft client) {
        if (anchor == null || activeProject == null) {
            return;
        }

        // Gizmos live for the current tick only, which is why onEndTick calls render again on
        // every tick.
        try (Gizmos.TemporaryCollection ignored = client.collectPerTickGizmos()) {
            AABB box = projectBox(activeProject, anchor, facing);
            int color = mode == Mode.CREATIVE_DIRECT ? DIRECT_COLOR : BLUEPRINT_COLOR;
            // The whole project's bounding box is drawn with a faint fill (alpha 24 of 255) and
            // kept on top of world geometry.
            Gizmos.cuboid(box, GizmoStyle.strokeAndFill(color, 2.0F, withAlpha(color, 24)), false).setAlwaysOnTop();
            renderProjectCells(client, activeProject, anchor, facing);

            Vec3 center = box.getCenter();
            String title = mode == Mode.CREATIVE_DIRECT
                ? "Pose creative: " + activeProject.name()
                : activeProject.name();
            Gizmos.billboardText(
                title,
                new Vec3(center.x, box.maxY + 1.25D, center.z),
                TextGizmo.Style.forColorAndCentered(color).withScale(0.78F)
            ).setAlwaysOnTop();

            // While anchoring, only the control hint is shown; progress is meaningless until the
            // anchor is fixed.
            if (awaitingAnchor) {
                Gizmos.billboardText(
                    "Clic droit/Entree ancrer | R tourner | V annuler",
                    new Vec3(center.x, box.maxY + 0.72D, center.z),
                    TextGizmo.Style.forColorAndCentered(0xFFD3ECFF).withScale(0.58F)
                ).setAlwaysOnTop();
                return;
            }

            // Progress is recomputed by scanning every cell against the world each tick, after the
            // check already made in onEndTick.
            Progress progress = progress(client, activeProject, anchor, facing);
            Gizmos.billboardText(
                progress.done() + " / " + progress.total(),
                new Vec3(center.x, box.maxY + 0.72D, center.z),
                TextGizmo.Style.forColorAndCentered(0xFFD3ECFF).withScale(0.62F)
            ).setAlwaysOnTop();

            // current is the first unplaced cell in orderedCells order, highlighted as the next
            // block to build.
            if (progress.current() != null) {
                BlockPos pos = ComputerVoxelPlacement.transform(activeProject, progress.current(), anchor, facing);
                Gizmos.cuboid(new AABB(pos), GizmoStyle.strokeAndFill(CURRENT_COLOR, 2.8F, withAlpha(CURRENT_COLOR, 53)), false).setAlwaysOnTop();
                Gizmos.billboardText(
                    ComputerVoxelRequirements.shortId(progress.current().blockId()),
                    new Vec3(pos.getX() + 0.5D, pos.getY() + 1.25D, pos.getZ() + 0.5D),
                    TextGizmo.Style.forColorAndCentered(CURRENT_COLOR).withScale(0.55F)
                ).setAlwaysOnTop();
            }
        }
    }

    /**
     * Walks cells in placement order, counting those whose world block already matches and keeping
     * the first mismatch. Example: cells A, B, C with A and C placed gives done 2, total 3,
     * current B.
     */
    private static Progress progress(Minecraft client, ComputerVoxelProject project, BlockPos anchor, Direction facing) {
        List<ComputerVoxelPlacement.Cell> cells = ComputerVoxelPlacement.orderedCells(project);
        int done = 0;
        ComputerVoxelPlacement.Cell current = null;
        for (ComputerVoxelPlacement.Cell cell : cells) {
            BlockPos worldPos = ComputerVoxelPlacement.transform(project, cell, anchor, facing);
            if (matches(client, worldPos, cell.blockId())) {
                done++;
            } else if (current == null) {
                current = cell;
            }
        }
        return new Progress(done, cells.size(), current);
    }

    private static boolean matches(Minecraft client, BlockPos pos, String blockId) {
        if (client.level == null) {
            return false;
        }
        // An id that fails to parse or names no registered block never matches, so that cell
        // always counts as not placed.
        Identifier id = Identifier.tryParse(blockId);
        Optional<Block> block = id == null ? Optional.empty() : BuiltInRegistries.BLOCK.getOptional(id);
        return block.isPresent() && client.level.getBlockState(pos).getBlock() == block.get();
    }

    private static void renderProjectCells(Minecraft client, ComputerVoxelProject project, BlockPos anchor, Direction facing) {
        List<ComputerVoxelPlacement.Cell> cells = ComputerVoxelPlacement.orderedCells(project);
        // Large projects are sampled so at most MAX_PREVIEW_CELLS cells are drawn.
        int stride = Math.max(1, (int) Math.ceil(cells.size() / (double) MAX_PREVIEW_CELLS));
        for (int i = 0; i < cells.size(); i += stride) {
            ComputerVoxelPlacement.Cell cell = cells.get(i);
            BlockPos pos = ComputerVoxelPlacement.transform(project, cell, anchor, facing);
            int color = blockPreviewColor(client, cell.blockId());
            // Each cell is drawn in its block's colour with a translucent outline (0xB8) and a
            // fainter fill (0x48).
            Gizmos.cuboid(new AABB(pos), GizmoStyle.strokeAndFill(withAlpha(color, 0xB8), 0.25F, withAlpha(color, 0x48)), false).setAlwaysOnTop();
        }
    }

    private static int blockPreviewColor(Minecraft client, String blockId) {
        Integer cached = BLOCK_COLOR_CACHE.get(blockId);
        if (cached != null) {
            return cached;
        }

        Identifier id = Identifier.tryParse(blockId);
        Block block = id == null ? Blocks.AIR : BuiltInRegistries.BLOCK.getOptional(id).orElse(Blocks.AIR);

        // Grey is used for air, unknown ids or an unparsable id, and is cached like any other
        // colour.
        int color = 0xFF7F7F7F;
        if (block != Blocks.AIR && client.level != null) {
            MapColor mapColor = block.defaultBlockState().getMapColor(client.level, BlockPos.ZERO);
            // The map colour's RGB is kept and its alpha forced to opaque, so withAlpha later
            // controls transparency alone.
            color = 0xFF000000 | (mapColor.calculateARGBColor(MapColor.Brightness.NORMAL) & 0x00FFFFFF);
        }
        BLOCK_COLOR_CACHE.put(blockId, color);
        return color;
    }

    /**
     * Computes the world-space bounds of all transformed cells; the +1 on each max covers the unit
     * block at that corner. An empty project gives the single block at the anchor.
     */
    private static AABB projectBox(ComputerVoxelProject project, BlockPos anchor, Direction facing) {
        List<ComputerVoxelPlacement.Cell> cells = ComputerVoxelPlacement.orderedCells(project);
        if (cells.isEmpty()) {
            return new AABB(anchor);
        }
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (ComputerVoxelPlacement.Cell cell : cells) {
            BlockPos pos = ComputerVoxelPlacement.transform(project, cell, anchor, facing);
            minX = Math.min(minX, pos.getX());
            minY = Math.min(minY, pos.getY());
            minZ = Math.min(minZ, pos.getZ());
            maxX = Math.max(maxX, pos.getX());
            maxY = Math.max(maxY, pos.getY());
            maxZ = Math.max(maxZ, pos.getZ());
        }
        return new AABB(minX, minY, minZ, maxX + 1.0D, maxY + 1.0D, maxZ + 1.0D);
    }

    private static BlockPos resolvePreviewAnchor(Minecraft client) {
        Entity cameraEntity = client.getCameraEntity();
        if (cameraEntity == null) {
            cameraEntity = client.player;
        }
        if (cameraEntity == null) {
            // With no camera entity or player, the previous anchor, possibly null, is kept.
            return anchor;
        }

        BlockHitResult hit = resolvePreviewHit(client);
        if (hit != null) {
            // A block hit within RAYCAST_DISTANCE puts the anchor on the cell beside the hit face.
            // A miss uses the point 8 blocks along the view ray, so the preview still floats in
            // front of the player.
            return hit.getBlockPos().relative(hit.getDirection()).immutable();
        }

        Vec3 from = cameraEntity.getEyePosition();
        Vec3 to = from.add(cameraEntity.getViewVector(1.0F).scale(8.0D));
        return BlockPos.containing(to).immutable();
    }

    private static BlockHitResult resolvePreviewHit(Minecraft client) {
        if (client.level == null) {
            return null;
        }

        Entity cameraEntity = client.getCameraEntity();
        if (cameraEntity == null) {
            cameraEntity = client.player;
        }
        if (cameraEntity == null) {
            return null;
        }

        Vec3 from = cameraEntity.getEyePosition();
        Vec3 to = from.add(cameraEntity.getViewVector(1.0F).scale(RAYCAST_DISTANCE));
        // Outline shapes are used and fluids are ignored, so the ray passes through water to the
        // block behind it.
        BlockHitResult hitResult = client.level.clip(new ClipContext(
            from,
            to,
            ClipContext.Block.OUTLINE,
            ClipContext.Fluid.NONE,
            cameraEntity
        ));
        return hitResult.getType() == HitResult.Type.BLOCK ? hitResult : null;
    }

    private static Direction horizontal(Direction direction) {
        // Vertical or missing directions become NORTH, keeping rotation in the horizontal plane.
        if (direction == Direction.UP || direction == Direction.DOWN || direction == null) {
            return Direction.NORTH;
        }
        return direction;
    }

    private static String shortId(String id) {
        // Drops the namespace: "minecraft:stone" gives "stone", and an id without ':' is returned
        // unchanged.
        int split = id.indexOf(':');
        return split >= 0 ? id.substring(split + 1) : id;
    }

    private static int withAlpha(int color, int alpha) {
        // Replaces the top byte: withAlpha(0xFF62D6A4, 24) gives 0x1862D6A4.
        return (alpha << 24) | (color & 0xFFFFFF);
    }

    private enum Mode {
        BLUEPRINT,
        CREATIVE_DIRECT
    }

    /**
     * done counts cells already holding their block, total is the cell count, and current is the
     * first unplaced cell or null when none remain.
     */
    private record Progress(
        int done,
        int total,
        ComputerVoxelPlacement.Cell current
    ) {
    }
}
