/*
 * Radial picker that chooses a suit part and a wearer to deploy it on. The first layout builds the
 * wearer list: the local player first, then other listed players sorted by name, then any
 * looked-at non-player entity. The screen asks the server for a status roster and repeats the
 * request every 20 ticks until a status packet arrives. Statuses are kept by UUID and fully
 * replaced on each packet. The mouse angle picks one of seven part slots, scrolling cycles the
 * wearer, and a left click or the deploy key sends one of three packets, then closes the screen.
 */
package com.soldemex.ironmanmark85.client;

import com.soldemex.ironmanmark85.item.Mark85Data;
import com.soldemex.ironmanmark85.item.Mark85Part;
import com.soldemex.ironmanmark85.network.Mark85Network;
import com.soldemex.ironmanmark85.network.packet.Mark42PlayerDeployPacket;
import com.soldemex.ironmanmark85.network.packet.Mark42WearerStatusPacket;
import com.soldemex.ironmanmark85.network.packet.Mark85ActionPacket;
import com.soldemex.ironmanmark85.network.packet.Mark85TargetDeployPacket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class Mark42DeploymentScreen extends Screen {
    /**
     * entityId is -1 for players and holds the entity id for a looked-at non-player entity.
     */
    private record Wearer(UUID id, String name, int entityId) {}
    private final List<Wearer> wearers = new ArrayList<>();
    private final Map<UUID, Mark42WearerStatusPacket.Entry> statuses = new HashMap<>();
    /**
     * 0 means all parts. Other values are a Mark85Part ordinal plus 1. Value 3 is left out, and
     * drawPart never draws box 2, which is the box that value would light.
     */
    private static final int[] PARTS = {0, 1, 2, 4, 5, 6, 7};
    /**
     * wearerIndex indexes wearers, selected indexes PARTS, and retry counts ticks since the last
     * roster request.
     */
    private int wearerIndex, selected, retry;
    private boolean received;

    public Mark42DeploymentScreen() { super(Component.m_237115_("screen.ironmanmark85.deploy.title")); }

    public static void receive(Mark42WearerStatusPacket packet) {
        if (Minecraft.m_91087_().f_91080_ instanceof Mark42DeploymentScreen screen) {
            screen.statuses.clear();
            for (Mark42WearerStatusPacket.Entry entry : packet.entries()) screen.statuses.put(entry.player(), entry);
            screen.received = true;
        }
    }
    @Override public boolean m_7043_() { return false; }

    @Override
    protected void m_7856_() {
        if (f_96541_.f_91074_ == null || f_96541_.m_91403_() == null) { m_7379_(); return; }
        // Later re-layouts keep the existing list and the chosen index, and only send a new roster
        // request.
        if (wearers.isEmpty()) {
            wearers.add(new Wearer(f_96541_.f_91074_.m_20148_(), f_96541_.f_91074_.m_7755_().getString(), -1));
            f_96541_.m_91403_().m_105142_().stream()
                    .filter(entry -> !entry.m_105312_().getId().equals(f_96541_.f_91074_.m_20148_()))
                    .sorted(Comparator.comparing(entry -> entry.m_105312_().getName()))
                    .forEach(entry -> wearers.add(new Wearer(entry.m_105312_().getId(), entry.m_105312_().getName(), -1)));
            LivingEntity looked = Mark85ClientEvents.deploymentTarget();
            if (looked != null && looked != f_96541_.f_91074_) {
                // A looked-at player already in the list becomes the selection. A non-player
                // entity is appended and selected instead.
                for (int i = 0; i < wearers.size(); i++) if (wearers.get(i).id().equals(looked.m_20148_())) wearerIndex = i;
                if (!(looked instanceof Player)) {
                    wearers.add(new Wearer(looked.m_20148_(), looked.m_7755_().getString(), looked.m_19879_()));
                    wearerIndex = wearers.size() - 1;
                }
            }
        }
        requestRoster();
    }
    private void requestRoster() {
        // Sent with the local player's own id and part -2, which no PARTS slot uses.
        Mark85Network.CHANNEL.sendToServer(new Mark42PlayerDeployPacket(f_96541_.f_91074_.m_20148_(), -2));
    }
    @Override public void m_86600_() {
        // Closes as soon as the equipped suit no longer passes isMark7.
        if (f_96541_.f_91074_ == null || !Mark85Data.isMark7(Mark85Data.equipped(f_96541_.f_91074_))) m_7379_();
        else if (!received && ++retry >= 20) { retry = 0; requestRoster(); }
    }
    @Override public boolean m_6050_(double mx, double my, double amount) {
        // Scrolling up moves back one and wraps. From index 0 it goes to size-1.
        if (!wearers.isEmpty()) wearerIndex = Math.floorMod(wearerIndex + (amount > 0 ? -1 : 1), wearers.size());
        return true;
    }
    @Override public boolean m_7920_(int key, int scan, int modifiers) {
        if (Mark85ClientEvents.DEPLOY.m_90832_(key, scan)) { choose(); return true; }
        return super.m_7920_(key, scan, modifiers);
    }
    private void choose() {
        if (wearers.isEmpty() || f_96541_.f_91074_ == null) return;
        Wearer target = wearers.get(wearerIndex); int part = PARTS[selected];
        // A self-deploy maps part 0 to action 0 and any other part to 20+part-1, so part 4 becomes
        // 23. Non-player entities are addressed by entity id, other players by UUID.
        if (target.id().equals(f_96541_.f_91074_.m_20148_())) Mark85Network.CHANNEL.sendToServer(new Mark85ActionPacket(part == 0 ? 0 : 20 + part - 1));
        else if (target.entityId() >= 0) Mark85Network.CHANNEL.sendToServer(new Mark85TargetDeployPacket(target.entityId(), part));
        else Mark85Network.CHANNEL.sendToServer(new Mark42PlayerDeployPacket(target.id(), part));
        m_7379_();
    }
    @Override public boolean m_6375_(double mx, double my, int button) {
        // A right click jumps back to the local player, who is always index 0.
        if (button == 1) { wearerIndex = 0; return true; }
        if (button == 0) { choose(); return true; }
        return super.m_6375_(mx, my, button);
    }

    @Override public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        g.m_280509_(0, 0, f_96543_, f_96544_, 0x7010151C);
        if (wearers.isEmpty()) return;
        // The radius follows window height but stays within 44..82.
        int cx = f_96543_ / 2, cy = f_96544_ / 2, r = Math.min(82, Math.max(44, f_96544_ / 2 - 48));
        // Adding π/2 makes straight up angle 0. The pointer directly right gives π/2 divided by
        // 2π/7, which is 1.75, rounded to slot 2. Because selected is set here, a click uses the
        // slot from the last drawn frame.
        double angle = Math.atan2(my - cy, mx - cx) + Math.PI / 2.0;
        selected = Math.floorMod((int) Math.round(angle / (Math.PI * 2.0 / PARTS.length)), PARTS.length);
        Wearer wearer = wearers.get(wearerIndex);
        Mark42WearerStatusPacket.Entry status = statuses.get(wearer.id());
        int mask = status == null ? 0 : status.mask();
        if (wearer.id().equals(f_96541_.f_91074_.m_20148_())) {
            ItemStack stack = Mark85Data.equipped(f_96541_.f_91074_);
            // For the local player, live part flags are ORed onto the server mask, one bit per
            // part ordinal.
            for (Mark85Part part : Mark85Part.values()) if (Mark85Data.partDeployed(stack, part)) mask |= 1 << part.ordinal();
        }
        for (int i = 0; i < PARTS.length; i++) {
            double a = Math.PI * 2.0 * i / PARTS.length - Math.PI / 2.0;
            int x = cx + (int) (Math.cos(a) * r), y = cy + (int) (Math.sin(a) * r);
            // The all slot counts as worn if any bit is set. Other slots test bit PARTS[i]-1,
            // which is the part's ordinal.
            boolean worn = PARTS[i] == 0 ? mask != 0 : (mask & 1 << (PARTS[i] - 1)) != 0;
            int color = i == selected ? 0xFFFFCE76 : worn ? 0xFF72E5BC : 0xFF87D8ED;
            // An arc of 13 two-pixel dots spans -12° to +12° around the slot, 20px beyond the icon
            // radius.
            for (int k = -12; k <= 12; k += 2) {
                double edge = a + Math.toRadians(k);
                int px = cx + (int) (Math.cos(edge) * (r + 20)), py = cy + (int) (Math.sin(edge) * (r + 20));
                g.m_280509_(px, py, px + 2, py + 2, color);
            }
            drawPart(g, x, y, PARTS[i], color);
        }
        String label = PARTS[selected] == 0 ? Component.m_237115_("hud.ironmanmark85.deploy.all").getString()
                : Mark85Part.values()[PARTS[selected] - 1].label().getString();
        g.m_280137_(f_96547_, f_96547_.m_92834_(wearer.name(), f_96543_ - 30), cx, 12, 0xFFB2EDF7);
        g.m_280137_(f_96547_, (wearerIndex + 1) + " / " + wearers.size(), cx, 25, 0xFF91A6B7);
        g.m_280137_(f_96547_, label, cx, cy - 5, 0xFFFFCE76);
        // The remote_worn note appears only when the status entry is marked owned.
        if (status != null && status.owned()) {
            g.m_280653_(f_96547_, Component.m_237115_("screen.ironmanmark85.deploy.remote_worn"),
                    cx, f_96544_ - 20, 0xFF72E5BC);
        }
    }
    private static void drawPart(GuiGraphics g, int x, int y, int index, int color) {
        // Each box is {dx, dy, width, height} around the slot centre. Index 0 colours every box,
        // otherwise only box index-1 takes the colour and the rest are dimmed.
        int[][] boxes = {{-3,-16,6,6},{-5,-8,10,12},{-1,-5,2,2},{-11,-7,4,13},{7,-7,4,13},{-5,6,4,12},{1,6,4,12}};
        for (int i = 0; i < boxes.length; i++) if (i != 2) {
            int[] b = boxes[i]; int c = index == 0 || index - 1 == i ? color : 0x444A6877;
            g.m_280509_(x + b[0], y + b[1], x + b[0] + b[2], y + b[1] + b[3], c);
        }
    }
}
