/*
 * Derives helmet state from an item stack. sealed and powered feed tick, which stores the boot
 * counter and the ready flag in the stack's data on each call. cameraReady, online and hudFault
 * read that same stored counter, so they agree with the last tick.
 */
package com.soldemex.ironmanmark85.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/** Shared powered-session gate for every cue that the wearer receives through the helmet. */
public final class VisorSystems {
    private static final String BOOT = "SensorBootTicks";

    private VisorSystems() {
    }

    public static boolean sealed(ItemStack stack) {
        return Mark85Data.isMark7(stack) && Mark85Data.partDeployed(stack, Mark85Part.HELMET)
                && !Mark85Data.helmetOpen(stack) && !Mark85Data.remoteControl(stack)
                && Mark85Data.helmetAnim(stack) >= 12
                && !Mark85Data.isPartBroken(stack, Mark85Part.HELMET)
                && Mark85Data.mark7AttachProgress(stack, Mark85Part.HELMET, 0F) >= 1.0F;
    }

    public static boolean powered(ItemStack stack) {
        return !stack.m_41619_() && !Mark85Data.arcOffline(stack)
                && Mark85Data.energy(stack) > 0;
    }

    /**
     * Clamps the stored counter into OPEN..DURATION (-2..60) and falls back to OPEN when the key
     * check fails, so an out-of-range stored value reads as the nearest bound.
     */
    public static int ticks(ItemStack stack) {
        CompoundTag data = Mark85Data.data(stack);
        return data.m_128441_(BOOT) ? Math.max(VisorStartup.OPEN,
                Math.min(VisorStartup.DURATION, data.m_128451_(BOOT))) : VisorStartup.OPEN;
    }

    public static void tick(ItemStack stack) {
        if (!Mark85Data.isMark7(stack)) return;
        CompoundTag data = Mark85Data.data(stack);
        boolean runtime = Mark85Data.partDeployed(stack, Mark85Part.HELMET)
                && !Mark85Data.isPartBroken(stack, Mark85Part.HELMET);
        boolean on = powered(stack);
        // The flag is set before it is read, so a power loss seen on this tick already forces the
        // replay.
        if (runtime && !on) data.m_128379_("VisorRecoveryPending", true);
        boolean restart = data.m_128471_("VisorRecoveryPending");
        // While the flag is set, the counter climbs by one per call: after power loss, -1 becomes
        // 0 and then reaches 60 sixty calls later. Without the flag, a sealed, powered helmet
        // jumps straight to DURATION.
        int next = VisorStartup.recoveryTick(ticks(stack), sealed(stack), on, restart);
        data.m_128405_(BOOT, next);
        data.m_128379_("VisorSessionReady", next == VisorStartup.DURATION);
        // The flag clears only after a full boot, so reopening the faceplate mid-boot restarts the
        // replay from 0.
        if (next == VisorStartup.DURATION) data.m_128379_("VisorRecoveryPending", false);
    }

    /** Remote telemetry is allowed to survive faceplate retraction; first-person is not. */
    public static boolean cameraReady(ItemStack stack) {
        // && binds tighter than ||, so remote control passes outright. Otherwise a Mark7 stack
        // must also be sealed, while a non-Mark7 stack passes bootedOnce as false, so only power
        // counts.
        return Mark85Data.remoteControl(stack) || (!Mark85Data.isMark7(stack)
                || sealed(stack)) && VisorSignal.cameraReady(powered(stack),
                Mark85Data.isMark7(stack), ticks(stack));
    }

    public static boolean online(ItemStack stack) {
        return Mark85Data.remoteControl(stack)
                || cameraReady(stack) && SuitElectricalSystem.output(stack, SuitElectricalSystem.Circuit.SENSORS) > 0.01F;
    }

    public static float hudFault(ItemStack stack) {
        if (!cameraReady(stack) || Mark85Data.remoteControl(stack)
                || !Mark85Data.partDeployed(stack, Mark85Part.HELMET)
                || Mark85Data.helmetOpen(stack) || Mark85Data.isPartBroken(stack, Mark85Part.HELMET)) {
            return 0F;
        }
        float electrical = VisorSignal.fault(
                SuitElectricalSystem.output(stack, SuitElectricalSystem.Circuit.SENSORS),
                SuitElectricalSystem.rerouted(stack, SuitElectricalSystem.Circuit.SENSORS));
        // Full intrusion alone gives 0.75, which is enough to pass the 0.65 threshold in
        // VisorSignal.clipping.
        float intrusion = SuitOperatingSystem.state(stack).m_128457_("Intrusion") * 0.75F;
        return Math.max(electrical, intrusion);
    }
}
