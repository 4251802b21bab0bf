package fr.zalvilio.computer.client.gui;

import fr.zalvilio.computer.ComputerMod;
import fr.zalvilio.computer.client.voxel.ComputerBuildPlacementController;
import fr.zalvilio.computer.client.voxel.ComputerVoxelGallery;
import fr.zalvilio.computer.voxel.ComputerVoxelEditor;
import fr.zalvilio.computer.voxel.ComputerVoxelProject;
import fr.zalvilio.computer.voxel.ComputerVoxelValidator;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class ComputerDesktopScreen extends Screen {
    private static final Identifier TASKBAR_TEXTURE = ComputerMod.id("textures/gui/os/taskbar.png");
    private static final SimpleDateFormat CLOCK_FORMAT = new SimpleDateFormat("HH:mm", Locale.ROOT);

    private final List<DesktopWindow> windows = new ArrayList<>();
    private int focusedWindowId = -1;

    private List<BlocotechBlockEntry> blocotechEntries = List.of();
    private List<ComputerVoxelProject> voxelProjects = List.of();
    private ComputerVoxelEditor voxelEditor;

    private final ArrayDeque<ComputerVoxelProject> voxelUndoStack = new ArrayDeque<>();
    private final ArrayDeque<ComputerVoxelProject> voxelRedoStack = new ArrayDeque<>();

    private int voxelLayer;
    private int voxelHoverX = -1;
    private int voxelHoverY = -1;
    private int voxelHoverZ = -1;
    private VoxelFaceHit voxelHoverHit;
    /**
     * Initial camera values match resetVoxelStudioView; change both together.
     */
    private double voxelYaw = -0.78;
    private double voxelPitch = 0.68;
    private double voxelZoom = 1.0;
    private double voxelPanX;
    private double voxelPanY;
    private String voxelPaletteSearch = "";
    private String voxelRenameText = "";
    private boolean voxelRenameFocused;
    private boolean voxelCacheDirty = true;

    private int voxelSelectedProjectIndex;
    private int voxelSelectedPaletteIndex;
    private String voxelStatus = "Nouveau projet";

    /**
     * right and bottom are the exclusive far edges, used directly as fill end coordinates.
     */
    private record Rect(int x, int y, int w, int h) {
        int right() {
            return x + w;
        }

        int bottom() {
            return y + h;
        }
    }

    private record BlocotechBlockEntry(String id, String name, Item item, BlocotechDescriptions.Entry descriptionEntry,
            int color, String category, String family, String hueGroup, long mined, long picked, long crafted,
            long used, long inventory) {
        /**
         * Counts only ways of holding the block; mined and used are left out here but included in
         * the discovery score.
         */
        long obtained() {
            return picked + crafted + inventory;
        }

        long discoveryScore() {
            return mined + picked + crafted + used + inventory;
        }

        String shortFamily() {
            return family != null && !family.isBlank() ? family : "Bloc";
        }

        String description() {
            return descriptionEntry == null ? "" : descriptionEntry.description();
        }
    }

    private static final class DesktopWindow {
        private final int id;
        private final Program program;
        private int x;
        private int y;
        private int w;
        private int h;
        // Bounds to restore when leaving the maximized state.
        private int restoreX;
        private int restoreY;
        private int restoreW;
        private int restoreH;
        private boolean minimized;
        private boolean maximized;

        private DesktopWindow(int id, Program program, int x, int y, int w, int h) {
            this.id = id;
            this.program = program;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            restoreX = x;
            restoreY = y;
            restoreW = w;
            restoreH = h;
        }

        private Rect rect() {
            return new Rect(x, y, w, h);
        }
    }

    private record Theme(int panel, int content, int titlebar, int titlebarActive, int border, int borderMuted,
            int accent, int taskbar, int button, int buttonActive, int selection) {}

    private void createVoxelProject() {
        String id = "vox-" + Long.toString(System.currentTimeMillis(), 36);
        String name = "Creation " + (voxelProjects.size() + 1);
        voxelEditor = ComputerVoxelEditor.blank(id, name);
        voxelRenameText = voxelEditor.name();
        voxelRenameFocused = false;
        voxelLayer = 0;
        // -1 marks a project that is not in the gallery list yet, so rename and delete leave the
        // list alone.
        voxelSelectedProjectIndex = -1;
        voxelStatus = "Nouveau projet";
        clearVoxelHistory();
        markVoxelCacheDirty();
        ensureVoxelPaletteSelection();
    }

    private void loadVoxelProject(int index) {
        if (index < 0 || index >= voxelProjects.size()) {
            return;
        }
        voxelSelectedProjectIndex = index;
        voxelEditor = ComputerVoxelEditor.fromProject(voxelProjects.get(index));
        voxelRenameText = voxelEditor.name();
        voxelRenameFocused = false;
        // The layer is kept from the previous project when it still fits, otherwise it is clamped
        // to the new top layer.
        voxelLayer = clamp(voxelLayer, 0, Math.max(0, voxelEditor.height() - 1));
        voxelStatus = voxelEditor.name();
        clearVoxelHistory();
        markVoxelCacheDirty();
        ensureVoxelPaletteSelection();
    }

    private void saveVoxelProject() {
        ensureVoxelEditor();
        ComputerVoxelProject project = voxelEditor.toProject(System.currentTimeMillis());
        ComputerVoxelValidator.ValidationResult validation = ComputerVoxelValidator.validate(project);
        // An empty project is stored even if the validator rejects it, so a blank creation can
        // still be kept in the gallery. Only non-empty invalid projects are refused.
        if (!validation.valid() && !project.cells().isEmpty()) {
            voxelStatus = validation.message();
            return;
        }

        List<ComputerVoxelProject> next = new ArrayList<>(voxelProjects);
        int existing = voxelProjectIndex(project.id());
        if (existing >= 0) {
            next.set(existing, project);
            voxelSelectedProjectIndex = existing;
        } else {
            next.add(project);
            voxelSelectedProjectIndex = next.size() - 1;
        }
        // Newest projects come first, with name as the tie-break for equal timestamps. The index
        // set just above is stale after this sort, so it is looked up again below by id.
        next.sort(Comparator.comparingLong(ComputerVoxelProject::updatedAt).reversed().thenComparing(ComputerVoxelProject::name));
        voxelProjects = List.copyOf(next);
        // The saved project is always in the list at this point, so the lookup cannot return -1;
        // Math.max only keeps the index non-negative.
        voxelSelectedProjectIndex = Math.max(0, voxelProjectIndex(project.id()));
        ComputerVoxelGallery.save(minecraft, voxelProjects);
        voxelStatus = "Sauve: " + project.cells().size() + " voxels";
    }

    private void renameVoxelProject(String value) {
        ensureVoxelEditor();
        // Only leading spaces are removed, so a trailing space typed mid-word stays in the field.
        // The name is capped at 48 characters.
        String clean = value == null ? "" : value.stripLeading();
        if (clean.length() > 48) {
            clean = clean.substring(0, 48);
        }

        voxelRenameText = clean;
        // The field may stay blank while the project itself gets the fallback name.
        voxelEditor.setName(clean.isBlank() ? "Sans titre" : clean);
        // The list entry is replaced in memory only. Nothing is written to the gallery here, so
        // the new name persists on the next save.
        if (voxelSelectedProjectIndex >= 0 && voxelSelectedProjectIndex < voxelProjects.size()) {
            List<ComputerVoxelProject> next = new ArrayList<>(voxelProjects);
            next.set(voxelSelectedProjectIndex, voxelEditor.export());
            voxelProjects = List.copyOf(next);
        }
        voxelStatus = "Nom: " + voxelEditor.name();
    }

    private void deleteVoxelProject() {
        ensureVoxelEditor();
        if (voxelSelectedProjectIndex >= 0 && voxelSelectedProjectIndex < voxelProjects.size()) {
            List<ComputerVoxelProject> next = new ArrayList<>(voxelProjects);
            ComputerVoxelProject removed = next.remove(voxelSelectedProjectIndex);
            voxelProjects = List.copyOf(next);
            ComputerVoxelGallery.save(minecraft, voxelProjects);
            voxelStatus = "Supprime: " + removed.name();
            if (voxelProjects.isEmpty()) {
                // The editor never stays empty: deleting the last project opens a fresh one.
                createVoxelProject();
            } else {
                // After removal the same index points at the following project; clamping selects
                // the new last one when the removed project was last.
                loadVoxelProject(clamp(voxelSelectedProjectIndex, 0, voxelProjects.size() - 1));
            }
        } else {
            voxelStatus = "Projet non sauvegarde";
        }
    }

    private void undoVoxelEdit() {
        if (voxelUndoStack.isEmpty()) {
            voxelStatus = "Rien a annuler";
            return;
        }
        // The current state goes onto the opposite stack before it is replaced, so redo and undo
        // can swap states back and forth without loss.
        voxelRedoStack.push(voxelEditor.export());
        voxelEditor.replaceProject(voxelUndoStack.pop());

        // The restored snapshot may be shorter than the current one; the layer is pulled back into
        // range. Math.max keeps the bound at 0 when the height is 0.
        voxelLayer = clamp(voxelLayer, 0, Math.max(0, voxelEditor.height() - 1));
        markVoxelCacheDirty();
        voxelStatus = "Undo";
    }

    private void redoVoxelEdit() {
        if (voxelRedoStack.isEmpty()) {
            voxelStatus = "Rien a refaire";
            return;
        }
        voxelUndoStack.push(voxelEditor.export());
        voxelEditor.replaceProject(voxelRedoStack.pop());

        voxelLayer = clamp(voxelLayer, 0, Math.max(0, voxelEditor.height() - 1));
        markVoxelCacheDirty();
        voxelStatus = "Redo";
    }

    // Records an undo step only when the edit actually changed the project.
    private void finishVoxelMutation(ComputerVoxelProject before) {
        ComputerVoxelProject after = voxelEditor.export();
        if (before.width() == after.width()
                && before.height() == after.height()
                && before.depth() == after.depth()
                && before.cells().equals(after.cells())) {
            return;
        }

        voxelUndoStack.push(before);
        // push adds at the head, so trimming from the tail drops the oldest snapshots and caps the
        // history at 64.
        while (voxelUndoStack.size() > 64) {
            voxelUndoStack.removeLast();
        }
        // A new edit starts a fresh branch, so the redo entries no longer apply.
        voxelRedoStack.clear();
        markVoxelCacheDirty();
    }

    private void clearVoxelHistory() {
        voxelUndoStack.clear();
        voxelRedoStack.clear();
    }

    /**
     * Hover coordinates and the hit refer to the old geometry, so they are reset along with the
     * cache; -1 means nothing is hovered.
     */
    private void markVoxelCacheDirty() {
        voxelCacheDirty = true;

        voxelHoverHit = null;
        voxelHoverX = -1;
        voxelHoverY = -1;
        voxelHoverZ = -1;
    }

    private void resetVoxelStudioView() {
        voxelYaw = -0.78;
        voxelPitch = 0.68;
        voxelZoom = 1.0;
        voxelPanX = 0.0;
        voxelPanY = 0.0;
        voxelStatus = "Vue recentree";
    }

    private void startVoxelBlueprint() {
        ensureVoxelEditor();
        ComputerVoxelProject project = voxelEditor.toProject(System.currentTimeMillis());
        // Unlike save, placement refuses an empty project, with its own message before validation
        // runs.
        if (project.cells().isEmpty()) {
            voxelStatus = "Projet vide";
            return;
        }
        ComputerVoxelValidator.ValidationResult validation = ComputerVoxelValidator.validate(project);
        if (!validation.valid()) {
            voxelStatus = validation.message();
            return;
        }
        // The screen is closed before placement starts, so the world is visible while the build is
        // placed.
        if (minecraft != null) {
            minecraft.setScreen(null);
        }
        ComputerBuildPlacementController.startBlueprint(project);
    }

    private void startVoxelCreativeDirect() {
        ensureVoxelEditor();
        ComputerVoxelProject project = voxelEditor.toProject(System.currentTimeMillis());
        if (project.cells().isEmpty()) {
            voxelStatus = "Projet vide";
            return;
        }
        ComputerVoxelValidator.ValidationResult validation = ComputerVoxelValidator.validate(project);
        if (!validation.valid()) {
            voxelStatus = validation.message();
            return;
        }
        if (minecraft != null) {
            minecraft.setScreen(null);
        }
        ComputerBuildPlacementController.startCreativeDirect(project);
    }

    private int voxelProjectIndex(String id) {
        for (int index = 0; index < voxelProjects.size(); index++) {
            if (voxelProjects.get(index).id().equals(id)) {
                return index;
            }
        }
        return -1;
    }

    private void ensureVoxelPaletteSelection() {
        List<BlocotechBlockEntry> entries = voxelPaletteEntries();
        if (entries.isEmpty() || voxelEditor == null) {
            return;
        }
        voxelSelectedPaletteIndex = clamp(voxelSelectedPaletteIndex, 0, entries.size() - 1);
        String selected = voxelEditor.selectedBlockId();
        // The editor's current block is kept when it is still in the palette. Otherwise the entry
        // at the clamped index is selected.
        if (selected != null && entries.stream().anyMatch(entry -> entry.id().equals(selected))) {
            selectVoxelPaletteBlock(selected);
        } else {
            voxelEditor.selectBlock(entries.get(voxelSelectedPaletteIndex).id());
        }
    }

    /**
     * Does nothing when the block is not in the palette, leaving both index and editor selection
     * unchanged.
     */
    private void selectVoxelPaletteBlock(String blockId) {
        List<BlocotechBlockEntry> entries = voxelPaletteEntries();
        for (int index = 0; index < entries.size(); index++) {
            if (entries.get(index).id().equals(blockId)) {
                voxelSelectedPaletteIndex = index;
                voxelEditor.selectBlock(blockId);
                return;
            }
        }
    }

    /**
     * Rebuilt on every call, keeping only blocks the validator accepts as buildable full blocks.
     */
    private List<BlocotechBlockEntry> voxelPaletteEntries() {
        refreshBlocotechEntriesIfNeeded();
        List<BlocotechBlockEntry> out = new ArrayList<>();
        for (BlocotechBlockEntry entry : blocotechEntries) {
            if (ComputerVoxelValidator.isBuildableFullBlock(entry.id())) {
                out.add(entry);
            }
        }
        return out;
    }

    private List<BlocotechBlockEntry> voxelVisiblePaletteEntries() {
        List<BlocotechBlockEntry> base = voxelPaletteEntries();
        // Matching is a case-insensitive substring test on name, id, family and category together.
        String search = voxelPaletteSearch == null ? "" : voxelPaletteSearch.strip().toLowerCase(Locale.ROOT);
        if (search.isBlank()) {
            return base;
        }
        List<BlocotechBlockEntry> out = new ArrayList<>();
        for (BlocotechBlockEntry entry : base) {
            String haystack = (entry.name() + " " + entry.id() + " " + entry.family() + " " + entry.category()).toLowerCase(Locale.ROOT);
            if (haystack.contains(search)) {
                out.add(entry);
            }
        }
        return out;
    }

    private static boolean isScreenshotFile(Path path) {
        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        return name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg");
    }

    private void drawWallpaper(GuiGraphicsExtractor graphics) {
        Wallpaper wallpaper = currentWallpaper();
        graphics.fill(0, 0, width, height, wallpaper.base);
        if (wallpaper.texture != null) {
            drawTextureWallpaper(graphics, wallpaper.texture, wallpaper.textureWidth, wallpaper.textureHeight);
            return;
        }
        // Textured wallpapers return early; the remaining wallpapers draw over the base fill, and
        // any other one shows only the base colour.
        switch (wallpaper) {
            case SANCTUARY -> drawSanctuaryWallpaper(graphics);
            case MEADOW -> drawMeadowWallpaper(graphics);
            case REDSTONE -> drawRedstoneWallpaper(graphics);
            case VOID -> drawVoidWallpaper(graphics);
            default -> {
            }
        }
    }

    /**
     * Cover scaling fills the area above the 28-pixel taskbar and crops the overflow evenly on
     * both sides. E.g. a 256x256 texture in a 400x200 area scales by max(1.5625, 0.78125) = 1.5625
     * to 400x400, drawn at y = -100.
     */
    private void drawTextureWallpaper(GuiGraphicsExtractor graphics, Identifier texture, int textureWidth, int textureHeight) {
        int targetHeight = Math.max(1, height - 28);
        double scale = Math.max((double) width / textureWidth, (double) targetHeight / textureHeight);
        int drawWidth = Math.max(1, (int) Math.round(textureWidth * scale));
        int drawHeight = Math.max(1, (int) Math.round(textureHeight * scale));
        int x = (width - drawWidth) / 2;
        int y = (targetHeight - drawHeight) / 2;
        graphics.blit(
                RenderPipelines.GUI_TEXTURED,
                texture,
                x,
                y,
                0.0F,
                0.0F,
                drawWidth,
                drawHeight,
                textureWidth,
                textureHeight,
                textureWidth,
                textureHeight
        );
    }

    private void drawSanctuaryWallpaper(GuiGraphicsExtractor graphics) {
        for (int y = 20; y < height - 28; y += 14) {
            int color = y % 28 == 0 ? 0x224E7BC5 : 0x163E6AA8;
            graphics.fill(0, y, width, y + 1, color);
        }
        graphics.fill(0, height - 28 - 50, width, height - 28, 0x44386455);
        graphics.fill(0, height - 28 - 22, width, height - 28, 0x664D7C61);
    }

    private void drawMeadowWallpaper(GuiGraphicsExtractor graphics) {
        graphics.fill(0, 20, width, height - 28, 0x442C5A45);
        for (int x = -40; x < width + 40; x += 46) {
            graphics.fill(x, height - 28 - 44, x + 42, height - 28, 0x553C7C4B);
            graphics.fill(x + 18, height - 28 - 74, x + 54, height - 28, 0x33346A55);
        }
    }

    private void drawRedstoneWallpaper(GuiGraphicsExtractor graphics) {
        for (int y = 24; y < height - 28; y += 28) {
            graphics.fill(0, y, width, y + 1, 0x55B64D4D);
        }
        for (int x = 0; x < width; x += 34) {
            graphics.fill(x, 20, x + 1, height - 28, 0x33F06A6A);
        }
        graphics.fill(width / 2 - 80, 34, width / 2 + 80, 38, 0x88FF5F5F);
    }

    private void drawVoidWallpaper(GuiGraphicsExtractor graphics) {
        for (int index = 0; index < 80; index++) {
            // Multiplying by fixed strides gives a scattered pattern that is identical every
            // frame. E.g. index 3 on a 200-wide screen gives x = 219 mod 200 = 19. Math.max avoids
            // a zero modulus on tiny screens.
            int x = Math.floorMod(index * 73, Math.max(1, width));
            int y = 24 + Math.floorMod(index * 41, Math.max(1, height - 28 - 28));
            int color = index % 5 == 0 ? 0xAA9CC7FF : 0x779BA8C8;
            graphics.fill(x, y, x + 1, y + 1, color);
        }
    }

    private void drawDesktopIcons(GuiGraphicsExtractor graphics) {
        int iconSize = desktopIconSize();
        for (int index = 0; index < Program.DESKTOP_PROGRAMS.length; index++) {
            Program program = Program.DESKTOP_PROGRAMS[index];
            Rect rect = iconRect(index);
            // Icons whose cell would start within 4 pixels of the taskbar are skipped rather than
            // drawn under it.
            if (rect.y() >= height - 28 - 4) {
                continue;
            }
            int iconX = rect.x() + rect.w() / 2 - iconSize / 2;
            int iconY = rect.y() + 8;
            drawProgramIcon(graphics, program, iconX, iconY, iconSize);
            drawCenteredWrappedText(graphics, program.title, rect.x(), iconY + iconSize + 7, rect.w(), 2, 0xFFE8EDF5);
        }
    }

    private void drawTaskbar(GuiGraphicsExtractor graphics) {
        Theme theme = currentTheme();
        int y = height - 28;
        drawNineSlice(graphics, TASKBAR_TEXTURE, 0, y, width, 28, 18, 18, 1);
        graphics.fill(0, y, width, y + 1, theme.borderMuted());
        graphics.text(font, "OS", 8, y + 10, 0xFFE8EDF5, false);
        String clock = CLOCK_FORMAT.format(new Date());
        graphics.text(font, clock, width - font.width(clock) - 8, y + 10, 0xFFE8EDF5, false);

        for (int index = 0; index < windows.size(); index++) {
            DesktopWindow window = windows.get(index);
            Rect button = taskbarWindowRect(index);
            boolean focused = window.id == focusedWindowId;
            int color = focused ? theme.buttonActive() : theme.button();
            graphics.fill(button.x(), button.y(), button.right(), button.bottom(), color);
            graphics.outline(button.x(), button.y(), button.w(), button.h(), focused ? theme.accent() : theme.borderMuted());
            // The icon is 4 pixels narrower than the button, kept between 8 and 16 pixels.
            int iconSize = Math.max(8, Math.min(16, button.w() - 4));
            drawProgramIcon(graphics, window.program, button.x() + 3, button.y() + Math.max(1, (button.h() - iconSize) / 2), iconSize);
            // Titles appear only on buttons at least 48 wide. The trim width leaves room for the
            // icon at x + 3 and the text starting at x + 23.
            if (button.w() >= 48) {
                graphics.text(font, trim(window.program.title, button.w() - 24), button.x() + 23, button.y() + 5, focused ? 0xFFE8EDF5 : 0xFFB6C0CE, false);
            }
        }
    }

    private void drawProgramIcon(GuiGraphicsExtractor graphics, Program program, int x, int y, int size) {
        int sourceWidth = program.textureWidth;
        int sourceHeight = program.textureHeight;
        // The icon is fitted inside a square while keeping its aspect ratio. E.g. a 32x16 texture
        // in 16 pixels scales by 0.5 to 16x8, centred 4 pixels down.
        double scale = Math.min((double) size / sourceWidth, (double) size / sourceHeight);
        int drawWidth = Math.max(1, (int) Math.round(sourceWidth * scale));
        int drawHeight = Math.max(1, (int) Math.round(sourceHeight * scale));
        int drawX = x + (size - drawWidth) / 2;
        int drawY = y + (size - drawHeight) / 2;
        graphics.blit(
                RenderPipelines.GUI_TEXTURED,
                program.texture,
                drawX,
                drawY,
                0.0F,
                0.0F,
                drawWidth,
                drawHeight,
                sourceWidth,
                sourceHeight,
                sourceWidth,
                sourceHeight
        );
    }

    private void drawScaledFakeItem(GuiGraphicsExtractor graphics, ItemStack stack, int boxX, int boxY, int boxSize, int itemSize) {
        if (stack.isEmpty()) {
            return;
        }
        // Items render at 16 pixels natively, so the scale is the target size over 16. The size is
        // kept between 6 and the box size. E.g. box 20 with item 24 draws at 20, scale 1.25,
        // offset 0.
        int clampedSize = Math.max(6, Math.min(itemSize, boxSize));
        float scale = clampedSize / 16.0F;
        int x = boxX + (boxSize - clampedSize) / 2;
        int y = boxY + (boxSize - clampedSize) / 2;
        // The push and pop pair confines the translate and scale to this one item.
        graphics.pose().pushMatrix();
        graphics.pose().translate(x, y);
        graphics.pose().scale(scale, scale);
        graphics.fakeItem(stack, 0, 0);
        graphics.pose().popMatrix();
    }
}
