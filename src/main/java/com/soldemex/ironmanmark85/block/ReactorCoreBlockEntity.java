/*
 * Stores the inserted reactor, its owner and an energy buffer for a reactor core block. Server
 * ticks fill the buffer and hand it to HomeService.supply. Generation is based on elapsed game
 * time through lastGeneration, so a gap while unloaded is caught up on the next tick. The buffer
 * is capped by the reactor's max energy both when ticking and when loading.
 */
package com.soldemex.ironmanmark85.block;

import com.soldemex.ironmanmark85.home.HomeService;
import com.soldemex.ironmanmark85.item.Mark85Data;
import com.soldemex.ironmanmark85.item.ReactorProfile;
import com.soldemex.ironmanmark85.registry.ModBlockEntities;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class ReactorCoreBlockEntity extends BlockEntity {
    private ItemStack reactor = ItemStack.f_41583_;
    private UUID owner;
    private int buffer;
    /**
     * Game time of the last generation. A value of 0 means it is not yet set, which the tick
     * treats as a single 2-tick step.
     */
    private long lastGeneration;

    public ReactorCoreBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.REACTOR_CORE.get(), pos, state);
    }

    public UUID owner() { return owner; }
    public void setOwner(UUID owner) { this.owner = owner; m_6596_(); }
    /**
     * A null owner lets anyone manage the core.
     */
    public boolean canManage(UUID player) { return owner == null || owner.equals(player); }
    public boolean occupied() { return !reactor.m_41619_(); }
    public int buffer() { return buffer; }
    public int output() { return ReactorProfile.generatorOutput(reactor); }

    public boolean insert(ItemStack stack, UUID by) {
        if (!canManage(by) || occupied() || !ReactorProfile.isReactor(stack)
                || Mark85Data.anyPartDeployed(stack) || Mark85Data.mode(stack) != 0
                || Mark85Data.remoteSuit(stack) || Mark85Data.remoteControl(stack)) return false;
        // Splits one item off the given stack, so the player's held stack shrinks by one, and the
        // inserter becomes the owner.
        reactor = stack.m_41620_(1);
        owner = by;
        // Starting from the current time means no energy is credited for the period before
        // insertion.
        lastGeneration = f_58857_ == null ? 0L : f_58857_.m_46467_();
        m_6596_();
        return true;
    }

    public ItemStack take() {
        ItemStack taken = reactor;
        reactor = ItemStack.f_41583_;
        m_6596_();
        return taken;
    }

    public void tick(ServerLevel level) {
        // Runs only on even game times, and not at all while empty, so lastGeneration stays
        // unchanged until a reactor is back.
        if (level.m_46467_() % 2 != 0 || reactor.m_41619_()) return;
        long gameTime = level.m_46467_();
        // Catch up on ticks missed while unloaded, capped at a fixed window
        long elapsed = lastGeneration <= 0L ? 2L : Math.max(0L, gameTime - lastGeneration);
        // Example: after 1,000 ticks unloaded with output 5, ticks / 2 × output = 500 × 5 = 2,500
        // energy. Longer gaps count as 1,728,000 ticks.
        long ticks = Math.min(1_728_000L, elapsed);
        long generated = ticks / 2L * output();
        lastGeneration = gameTime;
        // The sum is clamped to the reactor's max energy in long arithmetic, so the int cast
        // cannot overflow. Whatever amount supply returns is then subtracted.
        buffer = (int) Math.min(Mark85Data.getMaxEnergy(reactor), buffer + generated);
        buffer -= HomeService.supply(level, f_58858_, owner, buffer);
        m_6596_();
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        reactor = ItemStack.m_41712_(tag.m_128469_("Reactor"));
        // Non-reactor items are discarded and counts are forced to 1. A missing LastGeneration
        // reads as 0, which triggers the default 2-tick step.
        if (!reactor.m_41619_() && !ReactorProfile.isReactor(reactor)) reactor = ItemStack.f_41583_;
        if (!reactor.m_41619_()) reactor.m_41764_(1);
        owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        // Buffer is clamped to between 0 and the max energy, and to 0 when no reactor is loaded.
        buffer = Math.max(0, Math.min(reactor.m_41619_() ? 0 : Mark85Data.getMaxEnergy(reactor), tag.m_128451_("Buffer")));
        lastGeneration = tag.m_128454_("LastGeneration");
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128365_("Reactor", reactor.m_41739_(new CompoundTag()));
        tag.m_128405_("Buffer", buffer);
        tag.m_128356_("LastGeneration", lastGeneration);
        if (owner != null) tag.m_128362_("Owner", owner);
    }
}
