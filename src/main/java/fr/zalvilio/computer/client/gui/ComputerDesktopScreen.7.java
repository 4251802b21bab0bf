package fr.zalvilio.computer.client.gui;
import fr.zalvilio.computer.voxel.ComputerVoxelEditor;
import fr.zalvilio.computer.voxel.ComputerVoxelProject;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class ComputerDesktopScreen extends Screen {
    /**
     * Static, so the chosen wallpaper outlives this screen instance and is shared by every desktop
     * screen opened in the same client session.
     */
    private static int rememberedWallpaper = 0;

    private final List<DesktopWindow> windows = new ArrayList<>();

    private final List<String> terminalLines = new ArrayList<>();

    private String terminalInput = "";

    private String notes = "Brouillon Computer\n\n- Bureau a programmes\n- Fenetres deplacables\n- Fond d'ecran modifiable";

    private List<BlocotechBlockEntry> blocotechEntries = List.of();

    private int blocotechTotalBlocks;

    private int blocotechSelectedIndex;

    private int blocotechListScroll;

    private int blocotechDetailScroll;

    private List<ComputerVoxelProject> voxelProjects = List.of();

    private ComputerVoxelEditor voxelEditor;

    private ComputerVoxelEditor.Tool voxelTool = ComputerVoxelEditor.Tool.BRUSH;

    private int voxelLayer;

    private String voxelRenameText = "";

    private boolean voxelRenameFocused;

    private int voxelSelectedProjectIndex;

    private int voxelGalleryScroll;

    private String voxelStatus = "Nouveau projet";

    private void drawNotesProgram(GuiGraphicsExtractor graphics, Rect content) {
        graphics.text(this.font, "Bloc-Notes", content.x() + 8, content.y() + 8, -1511947, false);
        // The "_" caret is added only when the focused window runs NOTES, and it wraps along with
        // the text.
        boolean caret = this.focusedWindow() != null && this.focusedWindow().program == Program.NOTES;
        List<String> lines = this.wrap(this.notes + (caret ? "_" : ""), content.w() - 18);
        int y = content.y() + 26;
        for (String line : lines) {
            // Stops before a line would cross 4 px above the bottom edge. Rows are 11 px apart.
            if (y + 10 > content.bottom() - 4) break;
            graphics.text(this.font, line, content.x() + 8, y, -4800306, false);
            y += 11;
        }
    }

    private void drawTerminalProgram(GuiGraphicsExtractor graphics, Rect content) {
        int y = content.y() + 8;
        // At least one row. For example, a content height of 130 gives (130 - 20) / 11 = 10 rows.
        int visibleLines = Math.max(1, (content.h() - 20) / 11);
        // One visible row is kept free for the input prompt.
        int first = Math.max(0, this.terminalLines.size() - visibleLines + 1);
        for (int i = first; i < this.terminalLines.size(); i++) {
            graphics.text(this.font, this.trim(this.terminalLines.get(i), content.w() - 14), content.x() + 7, y, -6819672, false);
            y += 11;
        }
        // The prompt is anchored to the bottom edge regardless of how many history lines are
        // drawn.
        graphics.text(this.font, "> " + this.terminalInput + "_", content.x() + 7, content.bottom() - 13, -1511947, false);
    }

    private void drawSettingsProgram(GuiGraphicsExtractor graphics, Rect content) {
        Theme t = this.currentTheme();
        graphics.text(this.font, "Settings", content.x() + 8, content.y() + 8, -1511947, false);
        graphics.text(this.font, "Fond d'ecran", content.x() + 8, content.y() + 28, -4800306, false);
        for (int i = 0; i < Wallpaper.values().length; i++) {
            Wallpaper wallpaper = Wallpaper.values()[i];
            Rect swatch = this.wallpaperSwatch(content, i);
            graphics.fill(swatch.x(), swatch.y(), swatch.right(), swatch.bottom(), wallpaper.base);
            // Only the remembered wallpaper's swatch gets the accent outline.
            graphics.outline(swatch.x(), swatch.y(), swatch.w(), swatch.h(), i == rememberedWallpaper ? t.accent() : t.border());
            // Labels wrap to at most two lines under the swatch.
            this.drawWrappedText(graphics, wallpaper.label, swatch.x(), swatch.bottom() + 4, swatch.w(), 2, -1511947);
        }
        this.drawWrappedText(graphics, "Programmes ouverts: " + this.windows.size(), content.x() + 8, content.bottom() - 30, content.w() - 16, 1, -4800306);
        this.drawWrappedText(graphics, "Tab change la fenetre active.", content.x() + 8, content.bottom() - 16, content.w() - 16, 1, -4800306);
    }

    private void drawBlocotechProgram(GuiGraphicsExtractor graphics, DesktopWindow window, Rect content) {
        this.refreshBlocotechEntriesIfNeeded();
        String summary = "Blocotech";
        // The denominator is never smaller than the discovered count, so the ratio never reads as
        // more than the total.
        String count = this.blocotechEntries.size() + "/" + Math.max(this.blocotechTotalBlocks, this.blocotechEntries.size()) + " blocs";
        // The title keeps at least 20 px even when the count text takes most of the row.
        graphics.text(this.font, this.trim(summary, Math.max(20, content.w() - this.font.width(count) - 24)), content.x() + 8, content.y() + 8, -1511947, false);
        graphics.text(this.font, count, content.right() - this.font.width(count) - 8, content.y() + 8, -4800306, false);
        Rect list = this.blocotechListArea(content);
        Rect detail = this.blocotechDetailArea(content);
        this.drawBlocotechList(graphics, window, list);
        this.drawBlocotechDetail(graphics, detail);
    }

    private void drawBlocotechList(GuiGraphicsExtractor graphics, DesktopWindow window, Rect list) {
        Theme t = this.currentTheme();
        this.drawPanel(graphics, list);
        graphics.text(this.font, "Decouvertes", list.x() + 6, list.y() + 6, -1511947, false);
        if (this.blocotechEntries.isEmpty()) {
            this.drawWrappedText(graphics, "Aucun bloc decouvert pour le moment.", list.x() + 7, list.y() + 23, list.w() - 14, 4, -4800306);
            return;
        }
        // Selection and scroll are clamped on every draw because the entry list can change between
        // frames. The empty-list return above keeps size() - 1 from being -1.
        this.blocotechSelectedIndex = this.clamp(this.blocotechSelectedIndex, 0, this.blocotechEntries.size() - 1);
        this.blocotechListScroll = this.clamp(this.blocotechListScroll, 0, this.blocotechMaxListScroll(window));
        int top = this.blocotechRowsTop(list);
        int rows = this.blocotechVisibleRows(list);
        // Rows are clipped to the list panel. Every path through the loop, including the early
        // break, reaches disableScissor below.
        graphics.enableScissor(list.x() + 1, top, list.right() - 1, list.bottom() - 1);
        for (int row = 0; row < rows; ++row) {
            int index = this.blocotechListScroll + row;
            if (index >= this.blocotechEntries.size()) break;
            BlocotechBlockEntry entry = this.blocotechEntries.get(index);
            int rowY = top + row * 20;
            if (index == this.blocotechSelectedIndex) {
                graphics.fill(list.x() + 3, rowY, list.right() - 4, rowY + 20 - 2, t.selection());
            } else if (index % 2 == 0) {
                graphics.fill(list.x() + 3, rowY, list.right() - 4, rowY + 20 - 2, 573257030);
            }
            this.drawBlocotechIcon(graphics, entry, list.x() + 6, rowY + 2, 16);
            String usage = this.compact(entry.discoveryScore());
            int usageW = this.font.width(usage);
            int usageX = list.right() - usageW - 10;
            String familyText = this.trim(entry.shortFamily(), Math.max(18, list.w() / 4));
            int familyW = this.font.width(familyText);
            // Family sits just left of the usage figure but never left of the name column start.
            // On narrow lists it can overlap the name, since the name keeps at least 12 px.
            int familyX = Math.max(list.x() + 28, usageX - familyW - 8);
            int nameX = list.x() + 27;
            int nameW = Math.max(12, familyX - nameX - 6);
            graphics.text(this.font, this.trim(entry.name(), nameW), nameX, rowY + 5, -1511947, false);
            graphics.text(this.font, familyText, familyX, rowY + 5, -4800306, false);
            graphics.text(this.font, usage, usageX, rowY + 5, -4800306, false);
        }
        graphics.disableScissor();
        this.drawBlocotechScrollbar(graphics, list, rows);
    }

    private void drawBlocotechIcon(GuiGraphicsExtractor graphics, BlocotechBlockEntry entry, int x, int y, int size) {
        graphics.fill(x, y, x + size, y + size, 1427117600);
        // The tile is tinted with the entry colour at alpha 102 of 255, so the icon stays readable
        // over it.
        graphics.fill(x + 1, y + 1, x + size - 1, y + size - 1, this.withAlpha(entry.color(), 102));
        graphics.outline(x, y, size, size, this.currentTheme().borderMuted());
        // Entries without an item show only the colour tile.
        if (entry.item() != Items.AIR) {
            this.drawScaledFakeItem(graphics, new ItemStack(entry.item()), x, y, size, Math.min(16, size));
        }
    }

    private void drawBlocotechScrollbar(GuiGraphicsExtractor graphics, Rect list, int rows) {
        int total = this.blocotechEntries.size();
        // No scrollbar when every entry fits. This also means total is at least 1 below.
        if (total <= rows) {
            return;
        }
        int top = this.blocotechRowsTop(list);
        int trackH = Math.max(1, list.bottom() - top - 2);
        // Knob height is proportional to the visible share, never under 8 px. For example, a 100
        // px track with 5 of 20 rows visible gives a 25 px knob.
        int knobH = Math.max(8, trackH * rows / total);
        // At least 1, so the division below cannot be by zero.
        int maxScroll = Math.max(1, total - rows);
        // Scroll 0 puts the knob at the top; scroll at maxScroll puts it at top + trackH - knobH.
        int knobY = top + (trackH - knobH) * this.blocotechListScroll / maxScroll;
        graphics.fill(list.right() - 5, top, list.right() - 3, list.bottom() - 2, 1141904928);
        graphics.fill(list.right() - 5, knobY, list.right() - 3, knobY + knobH, this.currentTheme().accent());
    }

    private void drawBlocotechDetail(GuiGraphicsExtractor graphics, Rect detail) {
        Theme t = this.currentTheme();
        this.drawPanel(graphics, detail);
        if (this.blocotechEntries.isEmpty()) {
            this.drawWrappedText(graphics, "Marche, mine ou ramasse un bloc pour l'ajouter ici.", detail.x() + 8, detail.y() + 8, detail.w() - 16, 5, -4800306);
            return;
        }
        // Clamped again because the detail panel reads the index independently of the list's
        // clamp.
        BlocotechBlockEntry entry = this.blocotechEntries.get(this.clamp(this.blocotechSelectedIndex, 0, this.blocotechEntries.size() - 1));
        // Header height is a quarter of the panel, kept between 38 and 48 px. For example, a 180
        // px panel gives 45.
        int headerHeight = Math.min(48, Math.max(38, detail.h() / 4));
        this.drawBlocotechIcon(graphics, entry, detail.x() + 8, detail.y() + 8, Math.min(28, Math.max(18, headerHeight - 16)));
        // The fixed offset of 8 + 28 + 8 clears the largest icon size allowed above.
        int textX = detail.x() + 44;
        int textW = Math.max(20, detail.right() - textX - 8);
        graphics.text(this.font, this.trim(entry.name(), textW), textX, detail.y() + 8, -1511947, false);
        graphics.text(this.font, this.trim(entry.id(), textW), textX, detail.y() + 20, -4800306, false);
        graphics.fill(textX, detail.y() + 34, Math.min(detail.right() - 8, textX + Math.max(16, textW)), detail.y() + 38, entry.color());
        graphics.outline(textX, detail.y() + 34, Math.min(textW, detail.right() - textX - 8), 4, t.borderMuted());
        Rect flavor = new Rect(detail.x() + 8, detail.y() + headerHeight, Math.max(12, detail.w() - 16), Math.max(10, detail.h() - headerHeight - 6));
        List<BlocotechInfoLine> lines = this.blocotechDetailLines(entry);
        int totalHeight = this.blocotechInfoLinesHeight(lines, flavor.w());
        // Scroll is limited to the height that overflows the panel, so it is 0 whenever all the
        // text fits.
        this.blocotechDetailScroll = this.clamp(this.blocotechDetailScroll, 0, Math.max(0, totalHeight - flavor.h()));
        graphics.enableScissor(flavor.x(), flavor.y(), flavor.right(), flavor.bottom());
        // Lines start above the panel by the scroll offset. The clip bounds let the draw loop skip
        // rows that the scissor would hide anyway.
        this.drawBlocotechInfoLines(graphics, lines, flavor.x(), flavor.y() - this.blocotechDetailScroll, flavor.w(), flavor.y(), flavor.bottom());
        graphics.disableScissor();
    }

    private List<BlocotechInfoLine> blocotechDetailLines(BlocotechBlockEntry entry) {
        ArrayList<BlocotechInfoLine> lines = new ArrayList<>();
        lines.add(BlocotechInfoLine.heading("Description"));
        String description = entry.description();
        lines.add(BlocotechInfoLine.normal(description.isBlank() ? "Pas de description pour ce bloc." : description));
        lines.add(BlocotechInfoLine.blank());
        lines.add(BlocotechInfoLine.normal("ID: " + entry.id()));
        lines.add(BlocotechInfoLine.normal("Categorie: " + entry.category()));
        lines.add(BlocotechInfoLine.normal("Famille: " + entry.family()));
        lines.add(BlocotechInfoLine.normal("Couleur: " + entry.hueGroup()));
        lines.add(BlocotechInfoLine.normal("Mines: " + this.compact(entry.mined()) + "  Obtenus: " + this.compact(entry.obtained()) + "  Poses: " + this.compact(entry.used())));
        // The inventory line is added only when the count is positive.
        if (entry.inventory() > 0L) {
            lines.add(BlocotechInfoLine.normal("Dans l'inventaire: " + this.compact(entry.inventory())));
        }
        return lines;
    }

    /**
     * Must advance exactly as drawBlocotechInfoLines does: 6 px per blank line, 11 px per wrapped
     * row, then 3 px after a heading or 1 px otherwise. If the two drift apart, the detail scroll
     * clamp stops at the wrong place.
     */
    private int blocotechInfoLinesHeight(List<BlocotechInfoLine> lines, int width) {
        int height = 0;
        for (BlocotechInfoLine line : lines) {
            if (line.text().isBlank()) {
                height += 6;
                continue;
            }
            height += Math.max(1, this.wrap(line.text(), width).size()) * 11 + (line.heading() ? 3 : 1);
        }
        return height;
    }

    private void drawBlocotechInfoLines(GuiGraphicsExtractor graphics, List<BlocotechInfoLine> lines, int x, int startY, int width, int clipTop, int clipBottom) {
        int y = startY;
        for (BlocotechInfoLine line : lines) {
            if (line.text().isBlank()) {
                y += 6;
                continue;
            }
            int color = line.color();
            for (String wrapped : this.wrap(line.text(), width)) {
                // A row is drawn only if its 10 px of text overlaps the clip window; rows outside
                // still advance y.
                if (y + 10 >= clipTop && y <= clipBottom) {
                    graphics.text(this.font, this.trim(wrapped, width), x, y, color, false);
                }
                y += 11;
            }
            y += line.heading() ? 3 : 1;
        }
    }

    private void drawVoxelProgram(GuiGraphicsExtractor graphics, DesktopWindow window, Rect content, int mouseX, int mouseY) {
        // The editor field starts null, so it must exist before its size and name are read below.
        this.ensureVoxelEditor();
        String title = "Voxelier";
        // The layer is shown as current/highest index. The highest index falls back to 0 when the
        // height is 0.
        String info = this.voxelEditor.width() + "x" + this.voxelEditor.height() + "x" + this.voxelEditor.depth() + "  Y " + this.voxelLayer + "/" + Math.max(0, this.voxelEditor.height() - 1);
        graphics.text(this.font, title, content.x() + 8, content.y() + 8, -1511947, false);
        this.drawVoxelRenameField(graphics, this.voxelRenameRect(content));
        // The same trimmed string is measured and drawn, so it sits flush against the right
        // margin.
        graphics.text(this.font, this.trim(info, content.w() / 2), content.right() - this.font.width(this.trim(info, content.w() / 2)) - 8, content.y() + 8, -4800306, false);
        this.drawVoxelToolbar(graphics, content);
        this.drawVoxelGallery(graphics, this.voxelGalleryArea(content));
        this.drawVoxelStudioViewport(graphics, content, mouseX, mouseY);
        this.drawVoxelSide(graphics, content);
        graphics.text(this.font, this.trim(this.voxelStatus, content.w() - 16), content.x() + 8, content.bottom() - 12, -4800306, false);
    }

    private void drawVoxelRenameField(GuiGraphicsExtractor graphics, Rect rect) {
        Theme t = this.currentTheme();
        graphics.fill(rect.x(), rect.y(), rect.right(), rect.bottom(), this.voxelRenameFocused ? t.selection() : t.button());
        graphics.outline(rect.x(), rect.y(), rect.w(), rect.h(), this.voxelRenameFocused ? t.accent() : t.borderMuted());
        // While focused, the field shows the draft text; otherwise it shows the editor's current
        // name.
        String text = this.voxelRenameFocused ? this.voxelRenameText : this.voxelEditor.name();
        String visible = this.trim(text == null || text.isBlank() ? "Sans titre" : text, rect.w() - 12);
        graphics.text(this.font, visible, rect.x() + 6, rect.y() + 5, -1511947, false);
        // The caret blinks in 450 ms phases, visible on even phases only.
        if (this.voxelRenameFocused && System.currentTimeMillis() / 450L % 2L == 0L) {
            int caretX = rect.x() + 6 + this.font.width(this.trim(this.voxelRenameText, rect.w() - 14));
            // The caret is clamped so it never draws past the field's right edge.
            graphics.fill(Math.min(rect.right() - 5, caretX), rect.y() + 4, Math.min(rect.right() - 4, caretX + 1), rect.bottom() - 4, -1511947);
        }
    }

    private void drawVoxelToolbar(GuiGraphicsExtractor graphics, Rect content) {
        this.drawMiniButton(graphics, this.voxelNewRect(content), "Nouv");
        this.drawMiniButton(graphics, this.voxelSaveRect(content), "Save");
        this.drawMiniButton(graphics, this.voxelDeleteRect(content), "Del");
        this.drawMiniButton(graphics, this.voxelBlueprintRect(content), "Plan");
        this.drawMiniButton(graphics, this.voxelPlaceRect(content), "Pose");
        this.drawMiniButton(graphics, this.voxelUndoRect(content), "Undo");
        this.drawMiniButton(graphics, this.voxelRedoRect(content), "Redo");
        this.drawMiniButton(graphics, this.voxelResetViewRect(content), "Vue");
        this.drawMiniButton(graphics, this.voxelLayerDownRect(content), "-Y");
        this.drawMiniButton(graphics, this.voxelLayerUpRect(content), "+Y");
        for (ComputerVoxelEditor.Tool tool : this.voxelTools()) {
            Rect rect = this.voxelToolRect(content, tool);
            // Short labels fit the mini buttons; any other tool falls back to its own label.
            String label = switch (tool) {
                case ADD -> "Add";
                case BRUSH -> "Brush";
                case REMOVE -> "Cut";
                case PIPETTE -> "Pick";
                case SQUARE -> "Box";
                case ROUND -> "Round";
                case FILL -> "Fill";
                default -> tool.label();
            };
            this.drawMiniButton(graphics, rect, label);
            // The active tool is outlined 1 px outside its button.
            if (tool == this.voxelTool) {
                graphics.outline(rect.x() - 1, rect.y() - 1, rect.w() + 2, rect.h() + 2, this.currentTheme().accent());
            }
        }
    }

    private void drawVoxelGallery(GuiGraphicsExtractor graphics, Rect area) {
        this.drawPanel(graphics, area);
        graphics.text(this.font, "Galerie", area.x() + 6, area.y() + 6, -1511947, false);
        if (this.voxelProjects.isEmpty()) {
            this.drawWrappedText(graphics, "Aucune creation sauvegardee.", area.x() + 7, area.y() + 24, area.w() - 14, 4, -4800306);
            return;
        }
        int top = area.y() + 20;
        // At least one 18 px row, even when the panel is shorter than that.
        int rows = Math.max(1, (area.bottom() - top - 3) / 18);
        this.voxelGalleryScroll = this.clamp(this.voxelGalleryScroll, 0, this.voxelMaxGalleryScroll(area));
        graphics.enableScissor(area.x() + 1, top, area.right() - 1, area.bottom() - 2);
        for (int row = 0; row < rows; ++row) {
            int index = this.voxelGalleryScroll + row;
            if (index >= this.voxelProjects.size()) break;
            ComputerVoxelProject project = this.voxelProjects.get(index);
            int y = top + row * 18;
            if (index == this.voxelSelectedProjectIndex) {
                graphics.fill(area.x() + 3, y, area.right() - 4, y + 18 - 2, this.currentTheme().selection());
            } else if (index % 2 == 0) {
                graphics.fill(area.x() + 3, y, area.right() - 4, y + 18 - 2, 573257030);
            }
            graphics.text(this.font, this.trim(project.name(), area.w() - 14), area.x() + 7, y + 3, -1511947, false);
        }
        graphics.disableScissor();
    }

    /**
     * The restore bounds start equal to the initial bounds given to the constructor.
     */
    private static final class DesktopWindow {
        private final int id;

        private final Program program;

        private int x;

        private int y;

        private int w;

        private int h;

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
            this.restoreX = x;
            this.restoreY = y;
            this.restoreW = w;
            this.restoreH = h;
        }

        private Rect rect() {
            return new Rect(this.x, this.y, this.w, this.h);
        }
    }

    /**
     * right() and bottom() are x + w and y + h, one past the last covered pixel, matching fill's
     * end coordinates.
     */
    private record Rect(int x, int y, int w, int h) {
        int right() {
            return this.x + this.w;
        }

        int bottom() {
            return this.y + this.h;
        }
    }

    private record BlocotechBlockEntry(String id, String name, Item item, BlocotechDescriptions.Entry descriptionEntry, int color, String category, String family, String hueGroup, long mined, long picked, long crafted, long used, long inventory) {
        /**
         * Counts picked, crafted and inventory but not mined or used. For example, mined 3, picked
         * 2, crafted 1, used 4, inventory 5 gives obtained 8 and a discovery score of 15.
         */
        long obtained() {
            return this.picked + this.crafted + this.inventory;
        }

        long discoveryScore() {
            return this.mined + this.picked + this.crafted + this.used + this.inventory;
        }

        String shortFamily() {
            // A null or blank family shows as "Bloc".
            return this.family != null && !this.family.isBlank() ? this.family : "Bloc";
        }

        String description() {
            // A missing description entry yields an empty string, which the detail view replaces
            // with its fallback text.
            return this.descriptionEntry == null ? "" : this.descriptionEntry.description();
        }
    }

    /**
     * Headings are followed by 3 px of spacing instead of 1 px.
     */
    private record BlocotechInfoLine(String text, int color, boolean heading) {
        private static BlocotechInfoLine normal(String text) {
            return new BlocotechInfoLine(text, -4800306, false);
        }

        private static BlocotechInfoLine muted(String text) {
            return new BlocotechInfoLine(text, -6313801, false);
        }

        private static BlocotechInfoLine accent(String text) {
            return new BlocotechInfoLine(text, -1511947, false);
        }

        private static BlocotechInfoLine heading(String text) {
            return new BlocotechInfoLine(text, -1511947, true);
        }

        /**
         * Empty text marks a 6 px spacer in both the height and draw loops.
         */
        private static BlocotechInfoLine blank() {
            return new BlocotechInfoLine("", -4800306, false);
        }
    }

    private record Theme(int panel, int content, int titlebar, int titlebarActive, int border, int borderMuted, int accent, int taskbar, int button, int buttonActive, int selection) {
    }
}
