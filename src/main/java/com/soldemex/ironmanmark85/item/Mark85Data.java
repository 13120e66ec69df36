/*
 * Keeps the state of a suit item in the stack's tag data and derives per-suit limits from one suit
 * version number. Almost every accessor goes through data(), which creates the ROOT compound when
 * it is absent and runs ensure(). So each read first fills defaults, migrates older durability
 * layouts, and clamps energy, nano, web fluid and part durability to the current version's
 * maximums. getSuitVersion resolves the version from the stack's root tag, then from ROOT, then
 * from the item type, and writes the result back, so even getters change the tag. The energy
 * setters maintain a power-recovery lock, stacks that isMark7 accepts can spread energy over
 * per-part banks, and the per-part deployment flags drive the TRANSFORMED flag and the mode
 * resets.
 */
package com.soldemex.ironmanmark85.item;

import com.soldemex.ironmanmark85.registry.ModItems;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Static-only holder: the private constructor blocks instances, and every method takes the suit
 * ItemStack whose tag holds the state.
 */
public final class Mark85Data {
    /**
     * Suit version codes stored under SUIT_VERSION. The switches in getSuitName, getMaxEnergy,
     * getMaxNano and the multiplier methods key on these values and fall back to the Mark 85
     * numbers for any code they do not list.
     */
    public static final int SUIT_MARK_85 = 85;
    public static final int SUIT_MARK_86 = 86;
    public static final int SUIT_MARK_2  = 2;
    /**
     * SUIT_MARK_7 holds 42, and getSuitName shows it as MARK 42; sanitizeSuitVersion gives reactor
     * items this code by default.
     */
    public static final int SUIT_MARK_7  = 42;
    public static final int SUIT_MARK_43 = 43;
    public static final int SUIT_IRON_SPIDER = 3001;
    public static final int SUIT_MARK_100 = 100;
    public static final int SUIT_MARK_INFINITY = Integer.MAX_VALUE;

    /**
     * Base capacities per version. getMaxEnergy passes the energy base through
     * ReactorProfile.capacity before use, while getMaxNano returns the nano numbers unchanged. A
     * nano maximum of 0 makes consumeNano fail, and it skips the nano loss in damagePart and the
     * nano refill in restoreAll.
     */
    public static final int MARK85_MAX_ENERGY = 8_400_000;
    public static final int MARK85_MAX_NANO   = 150_000;
    public static final int MARK86_MAX_ENERGY = 9_000_000;
    public static final int MARK86_MAX_NANO   = 180_000;
    public static final int MARK2_MAX_ENERGY  = 1_640_000;
    public static final int MARK2_MAX_NANO    = 0;
    public static final int MARK7_MAX_ENERGY  = 14_400_000;
    public static final int MARK7_MAX_NANO    = 0;
    public static final int IRON_SPIDER_MAX_ENERGY = 1_040_000;
    public static final int IRON_SPIDER_MAX_NANO = 22_000;
    /**
     * Per-hand web fluid cap for Iron Spider items; ensure clamps both hands of every other item
     * to 0.
     */
    public static final int IRON_SPIDER_WEB_CAPACITY = 260;
    public static final int MARK100_MAX_ENERGY = 8_000_000;
    public static final int MARK100_MAX_NANO   = 300_000;
    /**
     * Because these limits sit at Integer.MAX_VALUE, addEnergy and restoreAll add in long so that
     * additions near them cannot wrap.
     */
    public static final int MARK_INFINITY_MAX_ENERGY = Integer.MAX_VALUE;
    public static final int MARK_INFINITY_MAX_NANO   = Integer.MAX_VALUE;

    /**
     * Mark 85 aliases.
     */
    public static final int MAX_ENERGY = MARK85_MAX_ENERGY;
    public static final int MAX_NANO   = MARK85_MAX_NANO;

    /**
     * Mode durations. suitProgress divides modeTicks by buildTicks or storeTicks, and those return
     * 10 instead of these values for Iron Spider items. HELMET_TICKS is the upper clamp in
     * setHelmetAnim.
     */
    public static final int BUILD_TICKS      = 40;
    public static final int STORE_TICKS      = 40;
    public static final int HELMET_TICKS     = 12;

    /**
     * Name of the compound that holds all suit state. SUIT_VERSION is kept both inside it and at
     * the stack's root tag level.
     */
    private static final String ROOT = "Mark85";

    /**
     * Set last by the first ensure pass. While it is absent, ensure writes the whole default
     * layout; once it is present, ensure only repairs and clamps.
     */
    private static final String INITIALIZED = "Initialized";

    /**
     * Energy and nano are stored as ints, and ensure clamps them to the version maximums on each
     * access.
     */
    private static final String ENERGY = "Energy";
    private static final String NANO   = "Nano";

    private static final String TRANSFORMED = "Transformed";
    private static final String MODE        = "Mode";
    private static final String MODE_TICKS  = "ModeTicks";

    private static final String HELMET_OPEN    = "HelmetOpen";
    private static final String HELMET_OPENING = "HelmetOpening";
    private static final String HELMET_ANIM    = "HelmetAnim";

    private static final String ATTACK_MODE = "AttackMode";
    private static final String FLIGHT_MODE = "FlightMode";
    private static final String SHIELD_MODE = "ShieldMode";

    private static final String WEAPON      = "Weapon";
    private static final String NUKE_LOADED = "NukeLoaded";

    private static final String PARTS        = "Parts";
    private static final String PART_DEPLOYED = "PartDeployed";

    private static final String SUIT_VERSION = "SuitVersion";
    private static final String OWNER = "Owner";
    private static final String REMOTE_SUIT = "RemoteSuit";
    private static final String REMOTE_CONTROL = "RemoteControl";
    /**
     * Set when energy reaches 0, and cleared only once energy reaches arcRestartEnergy; arcOffline
     * reports true while it is set.
     */
    private static final String POWER_RECOVERY_LOCK = "PowerRecoveryLock";

    private static final String MARK7_ATTACH_TICKS = "Mark7AttachTicks";
    private static final String WEB_MODE = "WebMode";
    private static final String LEFT_WEB = "LeftWeb";
    private static final String RIGHT_WEB = "RightWeb";
    private static final String LEFT_WEB_ATTACHED = "LeftWebAttached";
    private static final String RIGHT_WEB_ATTACHED = "RightWebAttached";
    private static final String LEFT_WEB_X = "LeftWebX";
    private static final String LEFT_WEB_Y = "LeftWebY";
    private static final String LEFT_WEB_Z = "LeftWebZ";
    private static final String RIGHT_WEB_X = "RightWebX";
    private static final String RIGHT_WEB_Y = "RightWebY";
    private static final String RIGHT_WEB_Z = "RightWebZ";
    private static final String LEFT_WEB_LENGTH = "LeftWebLength";
    private static final String RIGHT_WEB_LENGTH = "RightWebLength";
    /**
     * Layout markers for durability. ensure rescales stored part durability when BALANCE_VERSION
     * is below CURRENT_BALANCE_VERSION, and again through the separate ArmorCapacityVersion key.
     */
    private static final String BALANCE_VERSION = "BalanceVersion";
    /**
     * Countdown length that startMark7AttachAnimation sets per part, also used as the divisor in
     * mark7AttachProgress.
     */
    private static final int MARK7_ATTACH_ANIM_TICKS = 12;
    /**
     * Fraction of maximum energy needed to clear the power-recovery lock; see arcRestartEnergy.
     */
    private static final float ARC_RESTART_ENERGY_RATIO = 0.05F;
    private static final int CURRENT_BALANCE_VERSION = 2;

    /**
     * Float progress per damage type, read and written only for Mark 86 items.
     */
    private static final String ADAPTATION_DATA = "AdaptationData";
    private static final String ADAPTATION_TYPE = "AdaptationType";
    private static final String ADAPTATION_PROGRESS = "AdaptationProgress";

    /**
     * True only for versions 85, 86 and 3001, so the reactor versions and version 43 are excluded.
     * The version read may also write SUIT_VERSION into the stack tag.
     */
    public static boolean supportsNanoforge(ItemStack stack) {
        if (stack.m_41619_()) return false;
        int version = getSuitVersion(stack);
        return version == SUIT_MARK_85 || version == SUIT_MARK_86 || version == SUIT_IRON_SPIDER;
    }

    private Mark85Data() {}

    /**
     * Matches every suit item handled here, not only Mark 85; equipped and isInfinity use it as
     * the gate for a supported suit stack.
     */
    public static boolean isMark85(ItemStack stack) {
        return !stack.m_41619_()
                && (stack.m_150930_(ModItems.MARK_85.get())
                || stack.m_150930_(ModItems.MARK_86.get())
                || stack.m_150930_(ModItems.MARK_43.get())
                || ReactorProfile.isReactor(stack)
                || stack.m_150930_(ModItems.IRON_SPIDER_SUIT.get()));
    }

    public static boolean isMark86(ItemStack stack) {
        return !stack.m_41619_() && stack.m_150930_(ModItems.MARK_86.get());
    }

    /**
     * Needs both a reactor item and version 2. Other item types never report 2, because
     * sanitizeSuitVersion does not return it for them.
     */
    public static boolean isMark2(ItemStack stack) {
        return !stack.m_41619_()
                && ReactorProfile.isReactor(stack)
                && getSuitVersion(stack) == SUIT_MARK_2;
    }

    /**
     * True for the MARK_43 item and for reactor items at version 42 or 43, so every isMark43 stack
     * is also an isMark7 stack. The battery banks, attach animations and version binding all key
     * on this check.
     */
    public static boolean isMark7(ItemStack stack) {
        return !stack.m_41619_()
                && (stack.m_150930_(ModItems.MARK_43.get())
                || (ReactorProfile.isReactor(stack)
                && (getSuitVersion(stack) == SUIT_MARK_7 || getSuitVersion(stack) == SUIT_MARK_43)));
    }

    public static boolean isMark43(ItemStack stack) {
        return !stack.m_41619_()
                && (stack.m_150930_(ModItems.MARK_43.get())
                || (ReactorProfile.isReactor(stack)
                && getSuitVersion(stack) == SUIT_MARK_43));
    }

    /**
     * Only Mark 7 stacks qualify. The decision itself lives in
     * MechanicalSuitCompatibility.canBind, which receives the current version, the reactor check,
     * the deployment state and both remote flags.
     */
    public static boolean canBindMechanicalVersion(ItemStack stack, int version) {
        if (!isMark7(stack)) return false;
        return MechanicalSuitCompatibility.canBind(
                getSuitVersion(stack),
                version,
                ReactorProfile.isReactor(stack),
                anyPartDeployed(stack),
                remoteSuit(stack),
                remoteControl(stack));
    }

    /**
     * data() runs first, so ensure finishes before the new version is written. The value goes to
     * both the root tag and ROOT, and later getSuitVersion reads still pass it through
     * sanitizeSuitVersion. Nothing is rebuilt here as in configureSuitVersion: energy, nano and
     * durability are only clamped to the new limits on the next data() call.
     */
    public static boolean bindMechanicalVersion(ItemStack stack, int version) {
        if (!canBindMechanicalVersion(stack, version)) return false;
        CompoundTag data = data(stack);
        stack.m_41784_().m_128405_(SUIT_VERSION, version);
        data.m_128405_(SUIT_VERSION, version);
        return true;
    }

    public static boolean isIronSpider(ItemStack stack) {
        return !stack.m_41619_() && stack.m_150930_(ModItems.IRON_SPIDER_SUIT.get());
    }

    public static boolean isInfinity(ItemStack stack) {
        return isMark85(stack) && getSuitVersion(stack) == SUIT_MARK_INFINITY;
    }

    /**
     * Resolves the version from the root-level SUIT_VERSION, then from ROOT, then from the item
     * type, and always leaves the result in the root tag, so this getter writes to the stack.
     * Example: a MARK_86 item whose root tag says 85 is sanitized to 86, and the tag is rewritten.
     */
    public static int getSuitVersion(ItemStack stack) {
        CompoundTag tag = stack.m_41784_();

        if (tag.m_128425_(SUIT_VERSION, 3)) {
            int version = sanitizeSuitVersion(stack, tag.m_128451_(SUIT_VERSION));
            // Rewrites only when sanitizing changed the stored number, so a read does not write on
            // every call.
            if (version != tag.m_128451_(SUIT_VERSION)) tag.m_128405_(SUIT_VERSION, version);
            return version;
        }

        // Data that kept the version only inside ROOT has it lifted to the root level here.
        if (tag.m_128425_(ROOT, 10)) {
            CompoundTag data = tag.m_128469_(ROOT);
            if (data.m_128425_(SUIT_VERSION, 3)) {
                int version = sanitizeSuitVersion(stack, data.m_128451_(SUIT_VERSION));
                tag.m_128405_(SUIT_VERSION, version);
                return version;
            }
        }

        int version = getSuitVersionFromItem(stack);
        tag.m_128405_(SUIT_VERSION, version);
        return version;
    }

    /**
     * Default version for an item that has no stored version. The MARK_43 check comes before the
     * reactor check, so that item never gets the reactor default.
     */
    private static int getSuitVersionFromItem(ItemStack stack) {
        if (stack.m_150930_(ModItems.MARK_43.get())) return SUIT_MARK_43;
        if (ReactorProfile.isReactor(stack)) return SUIT_MARK_7;
        if (stack.m_150930_(ModItems.IRON_SPIDER_SUIT.get())) return SUIT_IRON_SPIDER;
        if (stack.m_150930_(ModItems.MARK_86.get())) return SUIT_MARK_86;
        return SUIT_MARK_85;
    }

    /**
     * Forces the stored version to one the item allows. Reactor items keep 2 or 43 and turn any
     * other number into 42, and the fixed item types always get their own code. Example: a reactor
     * item with 100 stored becomes 42, and a MARK_85 item with 86 stored becomes 85.
     */
    private static int sanitizeSuitVersion(ItemStack stack, int version) {
        if (stack.m_150930_(ModItems.MARK_43.get())) return SUIT_MARK_43;
        if (ReactorProfile.isReactor(stack)) {
            return version == SUIT_MARK_2 || version == SUIT_MARK_43
                    ? version : SUIT_MARK_7;
        }
        if (stack.m_150930_(ModItems.IRON_SPIDER_SUIT.get())) return SUIT_IRON_SPIDER;
        if (stack.m_150930_(ModItems.MARK_85.get())) return SUIT_MARK_85;
        if (stack.m_150930_(ModItems.MARK_86.get())) return SUIT_MARK_86;
        return getSuitVersionFromItem(stack);
    }

    /**
     * Switches a stack to another version. It discards ROOT, lets data() rebuild it with the new
     * version's defaults, then puts back the fields that restoreSharedStateAfterVersionChange
     * carries over. The requested version is sanitized first, so an item may end up at its own
     * code instead. Mode, helmet, weapon selection, web state and adaptation all return to their
     * defaults.
     */
    public static void configureSuitVersion(ItemStack stack, int version) {
        if (stack.m_41619_()) return;

        CompoundTag nbt = stack.m_41784_();
        int sanitized = sanitizeSuitVersion(stack, version);

        // Rebuild the suit data for the new version, carrying over only a small
        // set of shared fields from the previous state.
        CompoundTag preserved = nbt.m_128425_(ROOT, 10)
                ? nbt.m_128469_(ROOT).m_6426_()
                : new CompoundTag();

        // The root-level version has to be set before ROOT is removed and rebuilt, because ensure
        // sizes energy, nano and parts from getSuitVersion.
        nbt.m_128405_(SUIT_VERSION, sanitized);
        nbt.m_128473_(ROOT);

        CompoundTag data = data(stack);
        restoreSharedStateAfterVersionChange(stack, preserved, data);
    }

    /**
     * Energy and nano are clamped to the new version's maximums. Moving to a smaller suit cuts
     * them down, and moving to a larger one keeps the old amounts instead of the full defaults
     * that ensure just wrote. Example: 8,400,000 energy carried to a version whose getMaxEnergy is
     * 1,640,000 becomes 1,640,000.
     */
    private static void restoreSharedStateAfterVersionChange(ItemStack stack, CompoundTag preserved, CompoundTag data) {
        if (preserved.m_128456_()) return;

        if (preserved.m_128425_(ENERGY, 3)) {
            data.m_128405_(ENERGY, clamp(preserved.m_128451_(ENERGY), 0, getMaxEnergy(stack)));
        }
        if (preserved.m_128425_(NANO, 3)) {
            data.m_128405_(NANO, clamp(preserved.m_128451_(NANO), 0, getMaxNano(stack)));
        }

        // Ownership, the remote binding flags, the power lock and the loaded missile survive a
        // version change; every other key keeps the default that ensure wrote.
        final String[] sharedKeys = new String[]{
                OWNER,
                POWER_RECOVERY_LOCK,
                REMOTE_SUIT,
                REMOTE_CONTROL,
                NUKE_LOADED
        };
        for (String key : sharedKeys) {
            if (preserved.m_128441_(key)) {
                data.m_128365_(key, preserved.m_128423_(key).m_6426_());
            }
        }

        // Durability keeps its absolute value, clamped to the new per-part maximum; it does not
        // keep its ratio. Only parts whose old entries pass the integer type check are carried
        // over.
        if (preserved.m_128425_(PARTS, 10)) {
            CompoundTag oldParts = preserved.m_128469_(PARTS);
            CompoundTag newParts = data.m_128469_(PARTS);
            for (Mark85Part part : Mark85Part.values()) {
                if (oldParts.m_128425_(part.key(), 3)) {
                    int oldValue = oldParts.m_128451_(part.key());
                    int newMax = getMaxPartDurability(stack, part);
                    newParts.m_128405_(part.key(), clamp(oldValue, 0, newMax));
                }
            }
        }

        // After the flags are restored, syncTransformedFlag recomputes TRANSFORMED from them. When
        // no part is deployed, it also clears the REMOTE_CONTROL value copied just above.
        if (preserved.m_128425_(PART_DEPLOYED, 10)) {
            data.m_128365_(PART_DEPLOYED, preserved.m_128469_(PART_DEPLOYED).m_6426_());
            syncTransformedFlag(stack);
        }
    }


    /**
     * Display name per version; any code not listed here, including 85, shows MARK 85.
     */
    public static String getSuitName(ItemStack stack) {
        return switch (getSuitVersion(stack)) {
            case SUIT_MARK_2  -> "MARK 2";
            case SUIT_MARK_7  -> "MARK 42";
            case SUIT_MARK_43 -> "MARK 43";
            case SUIT_IRON_SPIDER -> "IRON SPIDER";
            case SUIT_MARK_86 -> "MARK 86";
            case SUIT_MARK_100 -> "MARK 100";
            case SUIT_MARK_INFINITY -> "MARK INFINITY";
            default -> "MARK 85";
        };
    }

    /**
     * Picks the version's base capacity and lets ReactorProfile.capacity produce the final
     * maximum; ensure, setEnergy and arcRestartEnergy all size against this result.
     */
    public static int getMaxEnergy(ItemStack stack) {
        int base;
        switch (getSuitVersion(stack)) {
            case SUIT_MARK_2  -> base = MARK2_MAX_ENERGY;
            case SUIT_MARK_7  -> base = MARK7_MAX_ENERGY;
            case SUIT_MARK_43 -> base = MARK7_MAX_ENERGY;
            case SUIT_IRON_SPIDER -> base = IRON_SPIDER_MAX_ENERGY;
            case SUIT_MARK_86 -> base = MARK86_MAX_ENERGY;
            case SUIT_MARK_100 -> base = MARK100_MAX_ENERGY;
            case SUIT_MARK_INFINITY -> base = MARK_INFINITY_MAX_ENERGY;
            default -> base = MARK85_MAX_ENERGY;
        }
        return ReactorProfile.capacity(stack, base);
    }
    public static int getMaxNano(ItemStack stack) {
        return switch (getSuitVersion(stack)) {
            case SUIT_MARK_2  -> MARK2_MAX_NANO;
            case SUIT_MARK_7  -> MARK7_MAX_NANO;
            case SUIT_MARK_43 -> MARK7_MAX_NANO;
            case SUIT_IRON_SPIDER -> IRON_SPIDER_MAX_NANO;
            case SUIT_MARK_86 -> MARK86_MAX_NANO;
            case SUIT_MARK_100 -> MARK100_MAX_NANO;
            case SUIT_MARK_INFINITY -> MARK_INFINITY_MAX_NANO;
            default -> MARK85_MAX_NANO;
        };
    }

    /**
     * Scales the part's base durability by a per-version multiplier and rounds it, never returning
     * less than 1, so partRatio never divides by 0. Example: a part with maxDurability 100 gets
     * 280 on Mark 85, 1200 on version 42 and 1400 on version 43.
     */
    public static int getMaxPartDurability(ItemStack stack, Mark85Part part) {
        double multiplier;
        switch (getSuitVersion(stack)) {
            case SUIT_MARK_2  -> multiplier = 1.15D;
            case SUIT_MARK_7  -> multiplier = 12.0D;
            case SUIT_MARK_43 -> multiplier = 14.0D;
            case SUIT_IRON_SPIDER -> multiplier = 1.35D;
            case SUIT_MARK_86 -> multiplier = 1.8D;
            case SUIT_MARK_100 -> multiplier = 1.5D;
            case SUIT_MARK_INFINITY -> multiplier = 3.0D;
            default -> multiplier = 2.8D;
        }
        return Math.max(1, (int) Math.round(part.maxDurability() * multiplier));
    }

    /**
     * Reactor output from ReactorProfile times a per-version factor; the default 1.45 covers Mark
     * 85 and any unlisted code.
     */
    public static double flightMultiplier(ItemStack stack) {
        double reactor = ReactorProfile.output(stack);
        return reactor * (switch (getSuitVersion(stack)) {
            case SUIT_MARK_2  -> 0.62D;
            case SUIT_MARK_7  -> 1.05D;
            case SUIT_MARK_43 -> 1.2D;
            case SUIT_IRON_SPIDER -> 1.0D;
            case SUIT_MARK_86 -> 1.72D;
            case SUIT_MARK_100 -> 2.0D;
            case SUIT_MARK_INFINITY -> 3.0D;
            default -> 1.45D;
        });
    }

    /**
     * Fraction of incoming part damage that the suit actually takes.
     */
    public static float damageTakenMultiplier(ItemStack stack) {
        // damagePart uses this factor: Mark 85 takes a quarter of the incoming amount, and version
        // 43 only 0.035 of it.
        return switch (getSuitVersion(stack)) {
            case SUIT_MARK_2  -> 0.155F;
            case SUIT_MARK_7  -> 0.055F;
            case SUIT_MARK_43 -> 0.035F;
            case SUIT_IRON_SPIDER -> 0.34F;
            case SUIT_MARK_86 -> 0.220F;
            case SUIT_MARK_100 -> 0.750F;
            case SUIT_MARK_INFINITY -> 0.350F;
            default -> 0.250F;
        };
    }

    /**
     * Combines the version factor with the SuitOperatingSystem power-mode cost, which applies only
     * while some part is deployed. Example: Mark 85 with nothing deployed yields 0.72, so
     * consumeEnergy charges 72 for a request of 100.
     */
    public static double energyCostMultiplier(ItemStack stack) {
        double suit = switch (getSuitVersion(stack)) {
            case SUIT_MARK_2  -> 1.12D;
            case SUIT_MARK_7  -> 0.58D;
            case SUIT_MARK_43 -> 0.58D;
            case SUIT_IRON_SPIDER -> 0.42D;
            case SUIT_MARK_86 -> 0.62D;
            case SUIT_MARK_100 -> 0.50D;
            case SUIT_MARK_INFINITY -> 0.0D; // free abilities
            default -> 0.72D;            // MARK 85 baseline
        };
        return suit * (anyPartDeployed(stack)
                ? SuitOperatingSystem.powerMode(stack).cost : 1.0D);
    }

    public static ItemStack equipped(Player player) {
        return equipped((LivingEntity) player);
    }

    /**
     * Finds the suit stack that counts as worn. A forced stack from ForcedSuitState wins over the
     * chest slot, and where f_46443_ is false either stack must also pass RemoteSuitBinding.
     * Returns ItemStack.f_41583_ for a null entity and for each rejected case.
     */
    public static ItemStack equipped(LivingEntity entity) {
        if (entity == null) return ItemStack.f_41583_;
        ItemStack forced = ForcedSuitState.get(entity);
        if (!forced.m_41619_()) {
            // When f_46443_ is set, the forced stack is returned without the binding check;
            // otherwise it must pass RemoteSuitBinding.valid.
            if (entity.m_9236_().f_46443_ || RemoteSuitBinding.valid(entity, forced)) return forced;
            return ItemStack.f_41583_;
        }
        ItemStack stack = entity.m_6844_(EquipmentSlot.CHEST);
        if (isMark85(stack)) {
            // Called for its side effect: it runs ensure, so callers get an initialized and
            // clamped stack.
            data(stack);
            // Remote suits have their legacy binding migrated before validation, and only where
            // f_46443_ is false.
            if (!entity.m_9236_().f_46443_ && remoteSuit(stack)) {
                RemoteSuitBinding.migrateLegacy(entity, stack);
                if (!RemoteSuitBinding.valid(entity, stack)) return ItemStack.f_41583_;
            }
            return stack;
        }
        return ItemStack.f_41583_;
    }

    /**
     * Entry point for all state access. It creates ROOT when absent and runs ensure on every call,
     * so each getter and setter also repairs and clamps the data, and each call pays for a full
     * ensure pass.
     */
    public static CompoundTag data(ItemStack stack) {
        CompoundTag tag = stack.m_41784_();

        if (!tag.m_128425_(ROOT, 10)) {
            tag.m_128365_(ROOT, new CompoundTag());
        }

        CompoundTag data = tag.m_128469_(ROOT);
        ensure(data, stack);
        return data;
    }

    /**
     * Returns null when no owner is stored.
     */
    public static UUID owner(ItemStack stack) {
        CompoundTag data = data(stack);
        return data.m_128403_(OWNER) ? data.m_128342_(OWNER) : null;
    }

    public static void setOwner(ItemStack stack, UUID owner) {
        CompoundTag data = data(stack);
        // A null owner removes the key, which owner() then reads back as null.
        if (owner == null) data.m_128473_(OWNER);
        else data.m_128362_(OWNER, owner);
    }

    /**
     * An unowned suit counts as owned by any non-null player, and a null playerId always fails.
     */
    public static boolean ownedBy(ItemStack stack, UUID playerId) {
        UUID owner = owner(stack);
        return playerId != null && (owner == null || owner.equals(playerId));
    }

    /**
     * Delegates to SuitOwnership.matches, which receives a null owner when none is stored.
     */
    public static boolean strictlyOwnedBy(ItemStack stack, UUID playerId) {
        UUID owner = owner(stack);
        return SuitOwnership.matches(owner, playerId);
    }

    public static boolean remoteSuit(ItemStack stack) {
        return data(stack).m_128471_(REMOTE_SUIT);
    }

    public static void setRemoteSuit(ItemStack stack, boolean value) {
        data(stack).m_128379_(REMOTE_SUIT, value);
    }

    public static boolean remoteControl(ItemStack stack) {
        return data(stack).m_128471_(REMOTE_CONTROL);
    }

    /**
     * Turning remote control on also turns flight mode off; turning it off leaves flight mode
     * untouched.
     */
    public static void setRemoteControl(ItemStack stack, boolean value) {
        data(stack).m_128379_(REMOTE_CONTROL, value);
        if (value) data(stack).m_128379_(FLIGHT_MODE, false);
    }

    /**
     * Runs inside every data() call. A stack without INITIALIZED gets the full default layout,
     * with energy, nano and parts at the version's maximums. Otherwise ensure fills missing keys,
     * rescales old durability layouts, and clamps energy, nano and web fluid to the current
     * limits. Both maximums are computed before the branch because both paths use them.
     */
    private static void ensure(CompoundTag data, ItemStack stack) {
        int maxEnergy = getMaxEnergy(stack);
        int maxNano   = getMaxNano(stack);

        if (!data.m_128471_(INITIALIZED)) {
            data.m_128405_(ENERGY, maxEnergy);
            data.m_128405_(NANO, maxNano);

            data.m_128379_(TRANSFORMED, false);
            data.m_128405_(MODE, 0);
            data.m_128405_(MODE_TICKS, 0);

            // New suits start with the helmet open.
            data.m_128379_(HELMET_OPEN, true);
            data.m_128379_(HELMET_OPENING, false);
            data.m_128405_(HELMET_ANIM, 0);

            data.m_128379_(ATTACK_MODE, false);
            data.m_128379_(FLIGHT_MODE, false);
            data.m_128379_(SHIELD_MODE, false);

            data.m_128405_(WEAPON, 0);
            data.m_128379_(NUKE_LOADED, false);
            data.m_128379_(REMOTE_SUIT, false);
            data.m_128379_(REMOTE_CONTROL, false);
            data.m_128379_(POWER_RECOVERY_LOCK, false);
            data.m_128365_(MARK7_ATTACH_TICKS, new CompoundTag());
            data.m_128405_(WEB_MODE, 0);
            // Only Iron Spider items start with full web fluid; other items hold 0 here, and the
            // clamps below keep it at 0.
            data.m_128405_(LEFT_WEB, isIronSpider(stack) ? IRON_SPIDER_WEB_CAPACITY : 0);
            data.m_128405_(RIGHT_WEB, isIronSpider(stack) ? IRON_SPIDER_WEB_CAPACITY : 0);
            data.m_128379_(LEFT_WEB_ATTACHED, false);
            data.m_128379_(RIGHT_WEB_ATTACHED, false);
            data.m_128347_(LEFT_WEB_LENGTH, 0.0D);
            data.m_128347_(RIGHT_WEB_LENGTH, 0.0D);

            // getSuitVersion reads and writes the root tag, not ROOT, so this call does not
            // recurse into data().
            data.m_128405_(SUIT_VERSION, getSuitVersion(stack));

            // Fresh data is already at the current layouts, so later calls skip both rescaling
            // passes below.
            data.m_128405_(BALANCE_VERSION, CURRENT_BALANCE_VERSION);
            data.m_128405_("ArmorCapacityVersion", 1);
            data.m_128365_(ADAPTATION_DATA, new CompoundTag());

            CompoundTag parts = new CompoundTag();
            CompoundTag deployed = new CompoundTag();

            for (Mark85Part part : Mark85Part.values()) {
                parts.m_128405_(part.key(), getMaxPartDurability(stack, part));
                deployed.m_128379_(part.key(), false);
            }

            data.m_128365_(PARTS, parts);
            data.m_128365_(PART_DEPLOYED, deployed);

            data.m_128379_(INITIALIZED, true);
            return;
        }

        // Repair older data that is missing fields.
        if (!data.m_128425_(PARTS, 10)) {
            data.m_128365_(PARTS, new CompoundTag());
        }

        // Second migration step, for durability stored with older multipliers. Each old value
        // becomes a fraction of its old maximum and is re-expressed against getMaxPartDurability.
        // The step acts only when BALANCE_VERSION is already 2 or above; lower balance versions
        // get a multiplier of 0 here and are rescaled by the loop further down instead. Example:
        // Mark 85, multiplier 2.2, base 100, storing 110 is 0.5 of 220, so it becomes 140 of 280.
        int armorCapacityVersion = data.m_128451_("ArmorCapacityVersion");
        if (armorCapacityVersion < 1) {
            int oldBalance = data.m_128451_(BALANCE_VERSION);
            double oldMultiplier = oldBalance < 2 ? 0.0D
                    : (isMark43(stack) ? 14.0D : isMark7(stack) ? 4.8D
                    : (getSuitVersion(stack) == SUIT_MARK_85 ? 2.2D : 0.0D));
            if (oldMultiplier > 0.0D) {
                for (Mark85Part part : Mark85Part.values()) {
                    CompoundTag oldParts = data.m_128469_(PARTS);
                    if (!oldParts.m_128425_(part.key(), 3)) continue;
                    double oldPercent = Math.max(0.0D, Math.min(
                            1.0D, oldParts.m_128451_(part.key()) / (part.maxDurability() * oldMultiplier)));
                    oldParts.m_128405_(part.key(), (int) Math.round(
                            oldPercent * getMaxPartDurability(stack, part)));
                }
            }
            // Marked done even when the multiplier was 0, so this step never runs twice.
            data.m_128405_("ArmorCapacityVersion", 1);
        }

        if (!data.m_128425_(PART_DEPLOYED, 10)) {
            data.m_128365_(PART_DEPLOYED, new CompoundTag());
        }

        // Each of these repairs writes a default only when the key is missing or fails the type
        // check; valid stored values are left alone.
        if (!data.m_128425_(WEAPON, 3)) {
            data.m_128405_(WEAPON, 0);
        }
        if (!data.m_128425_(NUKE_LOADED, 1)) {
            data.m_128379_(NUKE_LOADED, false);
        }
        if (!data.m_128425_(SHIELD_MODE, 1)) {
            data.m_128379_(SHIELD_MODE, false);
        }
        if (!data.m_128425_(REMOTE_SUIT, 1)) {
            data.m_128379_(REMOTE_SUIT, false);
        }
        if (!data.m_128425_(REMOTE_CONTROL, 1)) {
            data.m_128379_(REMOTE_CONTROL, false);
        }
        if (!data.m_128425_(POWER_RECOVERY_LOCK, 1)) {
            data.m_128379_(POWER_RECOVERY_LOCK, false);
        }

        if (!data.m_128425_(MARK7_ATTACH_TICKS, 10)) {
            data.m_128365_(MARK7_ATTACH_TICKS, new CompoundTag());
        }

        if (!data.m_128425_(WEB_MODE, 3)) {
            data.m_128405_(WEB_MODE, 0);
        }
        if (!data.m_128425_(LEFT_WEB, 3)) {
            data.m_128405_(LEFT_WEB, isIronSpider(stack) ? IRON_SPIDER_WEB_CAPACITY : 0);
        }
        if (!data.m_128425_(RIGHT_WEB, 3)) {
            data.m_128405_(RIGHT_WEB, isIronSpider(stack) ? IRON_SPIDER_WEB_CAPACITY : 0);
        }
        if (!data.m_128425_(LEFT_WEB_ATTACHED, 1)) {
            data.m_128379_(LEFT_WEB_ATTACHED, false);
        }
        if (!data.m_128425_(RIGHT_WEB_ATTACHED, 1)) {
            data.m_128379_(RIGHT_WEB_ATTACHED, false);
        }
        if (!data.m_128425_(LEFT_WEB_LENGTH, 6)) {
            data.m_128347_(LEFT_WEB_LENGTH, 0.0D);
        }
        if (!data.m_128425_(RIGHT_WEB_LENGTH, 6)) {
            data.m_128347_(RIGHT_WEB_LENGTH, 0.0D);
        }
        if (!data.m_128425_(SUIT_VERSION, 3)) {
            data.m_128405_(SUIT_VERSION, getSuitVersion(stack));
        }

        // Ensure adaptation data compound exists
        if (!data.m_128425_(ADAPTATION_DATA, 10)) {
            data.m_128365_(ADAPTATION_DATA, new CompoundTag());
        }

        CompoundTag parts = data.m_128469_(PARTS);
        CompoundTag deployed = data.m_128469_(PART_DEPLOYED);

        // Rescale part durability stored under an older balance version.
        int balanceVersion = data.m_128451_(BALANCE_VERSION);

        // Each part is handled in three steps. A missing entry is filled with the maximum. A value
        // from a balance version below 2 is rescaled by its ratio to oldMaxPartDurability, and the
        // result is clamped. Example: Mark 85, base 100, storing 40 against an old maximum of 100
        // gives a ratio of 0.4 and becomes 112 of 280. A part that was above 0 keeps at least 1,
        // so migration never breaks a part.
        for (Mark85Part part : Mark85Part.values()) {
            int max = getMaxPartDurability(stack, part);

            if (!parts.m_128425_(part.key(), 3)) {
                parts.m_128405_(part.key(), max);
            } else {
                int stored = parts.m_128451_(part.key());
                if (balanceVersion < 2 && stored > 0) {
                    int oldMax = oldMaxPartDurability(stack, part);
                    float ratio = oldMax <= 0 ? 1.0F : clamp01((float) stored / oldMax);
                    stored = Math.max(1, Math.round(max * ratio));
                }
                parts.m_128405_(part.key(), clamp(stored, 0, max));
            }

            // Parts with no deployment flag take the TRANSFORMED value, so data without per-part
            // flags maps full transformation onto every part.
            if (!deployed.m_128425_(part.key(), 1)) {
                deployed.m_128379_(part.key(), data.m_128471_(TRANSFORMED));
            }
        }

        // Written after the loop, so the rescale happens only once per stack.
        data.m_128405_(BALANCE_VERSION, CURRENT_BALANCE_VERSION);

        // Clamped on every call, so a lower maximum from the version or from
        // ReactorProfile.capacity takes effect on the next access.
        data.m_128405_(ENERGY, clamp(data.m_128451_(ENERGY), 0, maxEnergy));
        data.m_128405_(NANO, clamp(data.m_128451_(NANO), 0, maxNano));
        // For non-spider items the range is 0 to 0, which zeroes any web fluid written to them.
        data.m_128405_(LEFT_WEB, clamp(data.m_128451_(LEFT_WEB), 0,
                isIronSpider(stack) ? IRON_SPIDER_WEB_CAPACITY : 0));
        data.m_128405_(RIGHT_WEB, clamp(data.m_128451_(RIGHT_WEB), 0,
                isIronSpider(stack) ? IRON_SPIDER_WEB_CAPACITY : 0));
    }

    /**
     * Per-version multipliers from balance version 1, used only to read old durability as a ratio;
     * versions not listed, including 43 and Iron Spider, use 1.0.
     */
    private static int oldMaxPartDurability(ItemStack stack, Mark85Part part) {
        double multiplier;
        switch (getSuitVersion(stack)) {
            case SUIT_MARK_2  -> multiplier = 1.0D;
            case SUIT_MARK_7  -> multiplier = 2.35D;
            case SUIT_MARK_86 -> multiplier = 1.8D;
            case SUIT_MARK_100 -> multiplier = 1.5D;
            case SUIT_MARK_INFINITY -> multiplier = 3.0D;
            default -> multiplier = 1.0D;
        }
        return Math.max(1, (int) Math.round(part.maxDurability() * multiplier));
    }

    /**
     * For a Mark 7 stack with deployed parts and an IndependentPower bank, energy is rebuilt from
     * the bank. It sums the entries of the deployed parts, each clamped to 0..20000, converts the
     * sum with AssemblyPower.wearEnergy, adds the stored remainder and clamps to the maximum.
     * Until AssemblyPowerLinked is set, the result is capped by the plain ENERGY value and written
     * back through setEnergy, which sets the link flag. Otherwise ENERGY is returned as stored.
     */
    public static int energy(ItemStack stack) {
        CompoundTag data = data(stack);
        int assemblyMask = assemblyBatteryMask(stack);
        if (assemblyMask != 0 && data.m_128425_("IndependentPower", 10)) {
            CompoundTag bank = data.m_128469_("IndependentPower");
            int raw = 0;
            for (Mark85Part part : Mark85Part.values()) {
                int partMask = MechanicalPartLayout.mask(part);
                if ((assemblyMask & partMask) != 0) {
                    raw += clamp(bank.m_128451_(part.key()), 0, 20000);
                }
            }
            int combined = clamp(AssemblyPower.wearEnergy(raw, getMaxEnergy(stack))
                    + data.m_128451_("AssemblyPowerRemainder"), 0, getMaxEnergy(stack));
            if (!data.m_128471_("AssemblyPowerLinked")) {
                combined = Math.min(combined, data.m_128451_(ENERGY));
                setEnergy(stack, combined);
            }
            return combined;
        }
        return data.m_128451_(ENERGY);
    }

    /**
     * Ors together the MechanicalPartLayout mask of each deployed part. The result is 0 for stacks
     * that are not Mark 7 or have nothing deployed, and then energy and setEnergy use plain
     * ENERGY.
     */
    private static int assemblyBatteryMask(ItemStack stack) {
        if (!isMark7(stack)) return 0;
        int mask = 0;
        for (Mark85Part part : Mark85Part.values()) {
            if (partDeployed(stack, part)) mask |= MechanicalPartLayout.mask(part);
        }
        return mask;
    }

    /**
     * Clamps the value to 0..maximum, spreads it over the part banks when assembly power applies,
     * then updates the power-recovery lock, which has a gap between its two thresholds.
     */
    public static void setEnergy(ItemStack stack, int value) {
        CompoundTag data = data(stack);
        int clamped = clamp(value, 0, getMaxEnergy(stack));
        int assemblyMask = assemblyBatteryMask(stack);
        // AssemblyPower.capacity for the deployed mask limits the bank units, and
        // AssemblyPower.share splits them across parts. The energy value is capped to what that
        // capacity converts to, and the part the units do not cover is kept in
        // AssemblyPowerRemainder so that energy() can add it back.
        if (assemblyMask != 0 && data.m_128425_("IndependentPower", 10)) {
            int units = Math.min(AssemblyPower.capacity(assemblyMask),
                    AssemblyPower.reserveEnergy(clamped, getMaxEnergy(stack)));
            CompoundTag bank = data.m_128469_("IndependentPower");
            for (Mark85Part part : Mark85Part.values()) {
                int partMask = MechanicalPartLayout.mask(part);
                if ((assemblyMask & partMask) != 0) {
                    bank.m_128405_(part.key(), AssemblyPower.share(units, assemblyMask, partMask));
                }
            }
            clamped = Math.min(clamped,
                    AssemblyPower.wearEnergy(AssemblyPower.capacity(assemblyMask), getMaxEnergy(stack)));
            data.m_128405_("AssemblyPowerRemainder",
                    clamped - AssemblyPower.wearEnergy(units, getMaxEnergy(stack)));
            data.m_128365_("IndependentPower", bank);
            data.m_128379_("AssemblyPowerLinked", true);
        }
        data.m_128405_(ENERGY, clamped);
        // At 0 the lock is set; it clears only at arcRestartEnergy or more, and values in between
        // leave it as it was. Example: with a maximum of 8,400,000, a drained suit stays locked
        // until it holds 420,000.
        if (clamped <= 0 && !isInfinity(stack)) data.m_128379_(POWER_RECOVERY_LOCK, true);
        else if (clamped >= arcRestartEnergy(stack)) data.m_128379_(POWER_RECOVERY_LOCK, false);
    }

    /**
     * Adds in long so a large amount cannot wrap past Integer.MAX_VALUE before setEnergy clamps; a
     * negative amount drains energy and can set the lock.
     */
    public static void addEnergy(ItemStack stack, int amount) {
        if (isInfinity(stack)) {
            setEnergy(stack, getMaxEnergy(stack));
            return;
        }
        long sum = (long) energy(stack) + amount;
        setEnergy(stack, sum > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) sum);
    }

    /**
     * Charges the amount scaled by energyCostMultiplier. When the suit cannot pay, it is drained
     * to 0, which sets the power-recovery lock, and false is returned. Amounts that scale to 0 or
     * below succeed without any charge.
     */
    public static boolean consumeEnergy(ItemStack stack, int amount) {
        if (isInfinity(stack)) return true;
        // Math.ceil rounds fractional costs up to a whole unit, so a request of 1 at 0.72 still
        // costs 1.
        int adjusted = Math.max(0, (int) Math.ceil(amount * energyCostMultiplier(stack)));
        if (adjusted <= 0) return true;
        int current = energy(stack);
        if (current < adjusted) {
            setEnergy(stack, 0);
            return false;
        }
        setEnergy(stack, current - adjusted);
        return true;
    }

    public static int nano(ItemStack stack) {
        return data(stack).m_128451_(NANO);
    }

    public static void setNano(ItemStack stack, int value) {
        data(stack).m_128405_(NANO, clamp(value, 0, getMaxNano(stack)));
    }

    /**
     * Fails for versions whose nano maximum is 0, and leaves nano unchanged when there is not
     * enough.
     */
    public static boolean consumeNano(ItemStack stack, int amount) {
        if (isInfinity(stack)) return true;
        if (getMaxNano(stack) <= 0) return false;
        int current = nano(stack);
        if (current < amount) return false;
        setNano(stack, current - amount);
        return true;
    }

    /**
     * Adds the same amount to energy, to nano and to every part. setPart clamps each part to its
     * maximum and passes any rise to SuitWeathering.clean.
     */
    public static void restoreAll(ItemStack stack, int amount) {
        addEnergy(stack, amount);
        if (getMaxNano(stack) > 0) {
            long nano = (long) nano(stack) + amount;
            setNano(stack, nano > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) nano);
        }

        for (Mark85Part part : Mark85Part.values()) {
            setPart(stack, part, part(stack, part) + amount);
        }
    }

    public static boolean transformed(ItemStack stack) {
        return data(stack).m_128471_(TRANSFORMED);
    }

    /**
     * Delegates fully to setAllPartsDeployed, so turning the suit off also clears the modes and
     * the web state.
     */
    public static void setTransformed(ItemStack stack, boolean value) {
        setAllPartsDeployed(stack, value);
    }

    public static int mode(ItemStack stack) {
        return data(stack).m_128451_(MODE);
    }

    /**
     * Changing the mode restarts its tick counter.
     */
    public static void setMode(ItemStack stack, int mode) {
        CompoundTag data = data(stack);
        data.m_128405_(MODE, mode);
        data.m_128405_(MODE_TICKS, 0);
    }

    public static int modeTicks(ItemStack stack) {
        return data(stack).m_128451_(MODE_TICKS);
    }

    /**
     * Negative tick values are stored as 0.
     */
    public static void setModeTicks(ItemStack stack, int ticks) {
        data(stack).m_128405_(MODE_TICKS, Math.max(0, ticks));
    }

    public static boolean helmetOpen(ItemStack stack) {
        return data(stack).m_128471_(HELMET_OPEN);
    }

    public static void setHelmetOpen(ItemStack stack, boolean value) {
        data(stack).m_128379_(HELMET_OPEN, value);
    }

    public static boolean helmetOpening(ItemStack stack) {
        return data(stack).m_128471_(HELMET_OPENING);
    }

    public static void setHelmetOpening(ItemStack stack, boolean value) {
        data(stack).m_128379_(HELMET_OPENING, value);
    }

    public static int helmetAnim(ItemStack stack) {
        return data(stack).m_128451_(HELMET_ANIM);
    }

    public static void setHelmetAnim(ItemStack stack, int value) {
        data(stack).m_128405_(HELMET_ANIM, clamp(value, 0, HELMET_TICKS));
    }

    public static boolean attackMode(ItemStack stack) {
        return data(stack).m_128471_(ATTACK_MODE);
    }

    public static void setAttackMode(ItemStack stack, boolean value) {
        data(stack).m_128379_(ATTACK_MODE, value);
    }

    public static boolean flightMode(ItemStack stack) {
        return data(stack).m_128471_(FLIGHT_MODE);
    }

    public static void setFlightMode(ItemStack stack, boolean value) {
        data(stack).m_128379_(FLIGHT_MODE, value);
    }

    public static boolean shieldMode(ItemStack stack) {
        return data(stack).m_128471_(SHIELD_MODE);
    }

    public static void setShieldMode(ItemStack stack, boolean value) {
        data(stack).m_128379_(SHIELD_MODE, value);
    }

    /**
     * Iron Spider stacks reject every weapon. Mark 2 allows only REPULSOR and UNIBEAM, version 43
     * and the MARK_43 item lose ENERGY_BLADE, and NUCLEAR_MISSILE needs NUKE_LOADED.
     */
    public static boolean weaponAvailable(ItemStack stack, Mark85Weapon weapon) {
        if (isMark43(stack) && weapon == Mark85Weapon.ENERGY_BLADE) return false;
        if (isIronSpider(stack)) return false;
        if (isMark2(stack) && weapon != Mark85Weapon.REPULSOR
                && weapon != Mark85Weapon.UNIBEAM) return false;
        if (weapon == Mark85Weapon.NUCLEAR_MISSILE && !nuclearMissileLoaded(stack)) return false;
        return true;
    }

    /**
     * A stored selection that is no longer allowed is replaced by REPULSOR and saved. This happens
     * even when REPULSOR itself is not allowed, as on Iron Spider stacks.
     */
    public static Mark85Weapon weapon(ItemStack stack) {
        Mark85Weapon selected = Mark85Weapon.byIndex(data(stack).m_128451_(WEAPON));
        if (!weaponAvailable(stack, selected)) {
            setWeapon(stack, Mark85Weapon.REPULSOR);
            return Mark85Weapon.REPULSOR;
        }
        return selected;
    }

    /**
     * floorMod maps any stored int into range, so a negative value such as -1 becomes the last
     * weapon.
     */
    public static int weaponIndex(ItemStack stack) {
        return Math.floorMod(data(stack).m_128451_(WEAPON),
                Mark85Weapon.values().length);
    }

    public static void setWeapon(ItemStack stack, Mark85Weapon weapon) {
        data(stack).m_128405_(WEAPON, weapon.ordinal());
    }

    /**
     * Tries each following weapon in order, wrapping round. The last step reaches the current
     * weapon again, and REPULSOR is stored when no weapon is allowed.
     */
    public static void cycleWeapon(ItemStack stack) {
        int current = weaponIndex(stack);
        Mark85Weapon[] values = Mark85Weapon.values();
        for (int step = 1; step <= values.length; step++) {
            Mark85Weapon next = values[Math.floorMod(
                    current + step, values.length)];
            if (weaponAvailable(stack, next)) { setWeapon(stack, next); return; }
        }
        setWeapon(stack, Mark85Weapon.REPULSOR);
    }

    public static boolean nuclearMissileLoaded(ItemStack stack) {
        return data(stack).m_128471_(NUKE_LOADED);
    }

    /**
     * Unloading the missile while it is selected falls back to REPULSOR; weapon() would also do
     * this on its next read.
     */
    public static void setNuclearMissileLoaded(ItemStack stack, boolean value) {
        data(stack).m_128379_(NUKE_LOADED, value);
        if (!value && weapon(stack) == Mark85Weapon.NUCLEAR_MISSILE) {
            setWeapon(stack, Mark85Weapon.REPULSOR);
        }
    }

    public static IronSpiderWebMode webMode(ItemStack stack) {
        return IronSpiderWebMode.byIndex(data(stack).m_128451_(WEB_MODE));
    }

    public static int webModeIndex(ItemStack stack) {
        return Math.floorMod(data(stack).m_128451_(WEB_MODE),
                IronSpiderWebMode.values().length);
    }

    /**
     * Stores the incremented index without wrapping; webModeIndex wraps it with floorMod on the
     * next read.
     */
    public static void cycleWebMode(ItemStack stack) {
        data(stack).m_128405_(WEB_MODE, webModeIndex(stack) + 1);
    }

    public static int webFluid(ItemStack stack, boolean rightHand) {
        return data(stack).m_128451_(rightHand ? RIGHT_WEB : LEFT_WEB);
    }

    /**
     * Clamps to the Iron Spider capacity for any item; on other items, ensure cuts the value to 0
     * at the next data() call.
     */
    public static void setWebFluid(ItemStack stack, boolean rightHand, int value) {
        data(stack).m_128405_(rightHand ? RIGHT_WEB : LEFT_WEB,
                clamp(value, 0, IRON_SPIDER_WEB_CAPACITY));
    }

    /**
     * Fails without any change for non-spider items, for non-positive amounts, or when that hand
     * holds too little fluid.
     */
    public static boolean consumeWebFluid(ItemStack stack, boolean rightHand, int amount) {
        if (!isIronSpider(stack) || amount <= 0) return false;
        int current = webFluid(stack, rightHand);
        if (current < amount) return false;
        setWebFluid(stack, rightHand, current - amount);
        return true;
    }

    public static boolean webAttached(ItemStack stack, boolean rightHand) {
        return data(stack).m_128471_(rightHand ? RIGHT_WEB_ATTACHED : LEFT_WEB_ATTACHED);
    }

    /**
     * The anchor coordinates stay stored after clearWebAnchor, so check webAttached before using
     * this value.
     */
    public static Vec3 webAnchor(ItemStack stack, boolean rightHand) {
        CompoundTag data = data(stack);
        return new Vec3(data.m_128459_(rightHand ? RIGHT_WEB_X : LEFT_WEB_X),
                data.m_128459_(rightHand ? RIGHT_WEB_Y : LEFT_WEB_Y),
                data.m_128459_(rightHand ? RIGHT_WEB_Z : LEFT_WEB_Z));
    }

    public static double webLength(ItemStack stack, boolean rightHand) {
        return Math.max(0.0D, data(stack).m_128459_(rightHand ? RIGHT_WEB_LENGTH : LEFT_WEB_LENGTH));
    }

    public static void setWebLength(ItemStack stack, boolean rightHand, double value) {
        data(stack).m_128347_(rightHand ? RIGHT_WEB_LENGTH : LEFT_WEB_LENGTH, Math.max(0.0D, value));
    }

    /**
     * Marks the hand attached and stores the anchor. The rope length here is at least 2.0, while
     * setWebLength allows values down to 0.
     */
    public static void setWebAnchor(ItemStack stack, boolean rightHand, Vec3 anchor, double length) {
        CompoundTag data = data(stack);
        data.m_128379_(rightHand ? RIGHT_WEB_ATTACHED : LEFT_WEB_ATTACHED, true);
        data.m_128347_(rightHand ? RIGHT_WEB_X : LEFT_WEB_X, anchor.f_82479_);
        data.m_128347_(rightHand ? RIGHT_WEB_Y : LEFT_WEB_Y, anchor.f_82480_);
        data.m_128347_(rightHand ? RIGHT_WEB_Z : LEFT_WEB_Z, anchor.f_82481_);
        data.m_128347_(rightHand ? RIGHT_WEB_LENGTH : LEFT_WEB_LENGTH, Math.max(2.0D, length));
    }

    /**
     * Detaches the hand and zeroes the length, but leaves the anchor coordinates as they were.
     */
    public static void clearWebAnchor(ItemStack stack, boolean rightHand) {
        CompoundTag data = data(stack);
        data.m_128379_(rightHand ? RIGHT_WEB_ATTACHED : LEFT_WEB_ATTACHED, false);
        data.m_128347_(rightHand ? RIGHT_WEB_LENGTH : LEFT_WEB_LENGTH, 0.0D);
    }

    public static int buildTicks(ItemStack stack) {
        return isIronSpider(stack) ? 10 : BUILD_TICKS;
    }

    public static int storeTicks(ItemStack stack) {
        return isIronSpider(stack) ? 10 : STORE_TICKS;
    }

    /**
     * Returns the stored durability; the clamp to the current maximum has already happened in
     * ensure during data().
     */
    public static int part(ItemStack stack, Mark85Part part) {
        return data(stack).m_128469_(PARTS).m_128451_(part.key());
    }

    /**
     * Ratio of current to maximum durability within 0..1; the divisor is always at least 1.
     */
    public static float partRatio(ItemStack stack, Mark85Part part) {
        return clamp01((float) part(stack, part) / getMaxPartDurability(stack, part));
    }

    /**
     * Stores the value clamped to 0..maximum. When durability rises, the gain as a fraction of the
     * maximum goes to SuitWeathering.clean together with the Circuits compound, which is created
     * if absent. Example: 140 to 280 on a part whose maximum is 280 passes 0.5.
     */
    public static void setPart(ItemStack stack, Mark85Part part, int value) {
        CompoundTag data = data(stack);
        CompoundTag parts = data.m_128469_(PARTS);
        int max = getMaxPartDurability(stack, part);
        int before = parts.m_128451_(part.key());
        int after = clamp(value, 0, max);
        parts.m_128405_(part.key(), after);
        if (after > before) {
            if (!data.m_128425_("Circuits", 10)) data.m_128365_("Circuits", new CompoundTag());
            SuitWeathering.clean(data.m_128469_("Circuits"),
                    part, (after - before) / (float) max);
        }
    }

    /**
     * Nothing happens for non-positive amounts, for isInfinity stacks, or while arcOffline is
     * true. The amount is scaled by damageTakenMultiplier and rounded, with at least 1 taken, and
     * suits that have nano lose a fifth of that, at least 1. Example: 10 on Mark 85 costs 3
     * durability and 1 nano, and 1 on version 43 still costs 1.
     */
    public static void damagePart(ItemStack stack, Mark85Part part, int amount) {
        if (amount <= 0 || isInfinity(stack)) return;
        if (arcOffline(stack)) return;

        // Scale incoming damage by the suit's damage-taken multiplier.
        int adjusted = Math.max(1, Math.round(amount * damageTakenMultiplier(stack)));
        setPart(stack, part, part(stack, part) - adjusted);

        if (getMaxNano(stack) > 0) {
            setNano(stack, nano(stack) - Math.max(1, adjusted / 5));
        }
    }

    public static boolean isPartBroken(ItemStack stack, Mark85Part part) {
        return part(stack, part) <= 0;
    }

    /**
     * Offline when the ARC_REACTOR part is broken or the power-recovery lock holds.
     */
    public static boolean arcOffline(ItemStack stack) {
        return isPartBroken(stack, Mark85Part.ARC_REACTOR) || powerRecoveryLocked(stack);
    }

    /**
     * False for Mark 2 and for reactor stacks at version 42; version 43 and all other non-empty
     * stacks count as water resistant.
     */
    public static boolean waterResistant(ItemStack stack) {
        return !stack.m_41619_() && !isMark2(stack) && (!isMark7(stack) || isMark43(stack));
    }

    /**
     * Re-checks the threshold on each read and clears the lock once energy(stack) reaches
     * arcRestartEnergy.
     */
    public static boolean powerRecoveryLocked(ItemStack stack) {
        CompoundTag data = data(stack);
        if (data.m_128471_(POWER_RECOVERY_LOCK) && energy(stack) >= arcRestartEnergy(stack)) {
            data.m_128379_(POWER_RECOVERY_LOCK, false);
        }
        return data.m_128471_(POWER_RECOVERY_LOCK);
    }

    /**
     * Ceiling of 5 percent of the maximum, and at least 1. Example: a maximum of 8,400,000 gives
     * 420,000.
     */
    public static int arcRestartEnergy(ItemStack stack) {
        if (isInfinity(stack)) return 1;
        int maximum = getMaxEnergy(stack);
        return Math.max(1, (int) Math.ceil(maximum * ARC_RESTART_ENERGY_RATIO));
    }

    public static boolean bothLegsBroken(ItemStack stack) {
        return isPartBroken(stack, Mark85Part.LEFT_LEG)
                && isPartBroken(stack, Mark85Part.RIGHT_LEG);
    }

    public static boolean operationalPart(ItemStack stack, Mark85Part part) {
        return !stack.m_41619_() && partDeployed(stack, part) && !isPartBroken(stack, part);
    }

    /**
     * Weapons need no active emergency power, mode 0, a running reactor, energy above 0 and at
     * least one deployed, unbroken arm.
     */
    public static boolean weaponHardwareOnline(ItemStack stack) {
        if (SuitEmergencyPower.active(stack)) return false;
        return !stack.m_41619_() && mode(stack) == 0
                && !arcOffline(stack) && energy(stack) > 0
                && (operationalPart(stack, Mark85Part.LEFT_ARM)
                || operationalPart(stack, Mark85Part.RIGHT_ARM));
    }

    /**
     * TRANSFORMED overrides the per-part flags, so every part counts as deployed while it is set.
     */
    public static boolean partDeployed(ItemStack stack, Mark85Part part) {
        return transformed(stack) || data(stack).m_128469_(PART_DEPLOYED).m_128471_(part.key());
    }

    /**
     * Each single change runs syncTransformedFlag, which recomputes TRANSFORMED and may clear
     * combat modes. After a full deployment, setting one part false makes TRANSFORMED false,
     * because the flags are no longer all true.
     */
    public static void setPartDeployed(ItemStack stack, Mark85Part part, boolean value) {
        data(stack).m_128469_(PART_DEPLOYED).m_128379_(part.key(), value);
        syncTransformedFlag(stack);
    }

    public static boolean anyPartDeployed(ItemStack stack) {
        if (transformed(stack)) return true;
        CompoundTag deployed = data(stack).m_128469_(PART_DEPLOYED);
        for (Mark85Part part : Mark85Part.values()) {
            if (deployed.m_128471_(part.key())) return true;
        }
        return false;
    }

    public static boolean allPartsDeployed(ItemStack stack) {
        if (transformed(stack)) return true;
        CompoundTag deployed = data(stack).m_128469_(PART_DEPLOYED);
        for (Mark85Part part : Mark85Part.values()) {
            if (!deployed.m_128471_(part.key())) return false;
        }
        return true;
    }

    /**
     * Sets every part flag and TRANSFORMED together. Turning the suit off also clears attack,
     * flight, shield and remote control, detaches both webs, and returns to mode 0 with the tick
     * counter reset.
     */
    public static void setAllPartsDeployed(ItemStack stack, boolean value) {
        CompoundTag data = data(stack);
        CompoundTag deployed = data.m_128469_(PART_DEPLOYED);

        for (Mark85Part part : Mark85Part.values()) {
            deployed.m_128379_(part.key(), value);
        }

        data.m_128379_(TRANSFORMED, value);

        if (!value) {
            data.m_128379_(ATTACK_MODE, false);
            data.m_128379_(FLIGHT_MODE, false);
            data.m_128379_(SHIELD_MODE, false);
            data.m_128379_(REMOTE_CONTROL, false);
            data.m_128379_(LEFT_WEB_ATTACHED, false);
            data.m_128379_(RIGHT_WEB_ATTACHED, false);
            data.m_128347_(LEFT_WEB_LENGTH, 0.0D);
            data.m_128347_(RIGHT_WEB_LENGTH, 0.0D);
            data.m_128405_(MODE, 0);
            data.m_128405_(MODE_TICKS, 0);
        }
    }

    /**
     * Keeps every part deployed through its own flag but clears TRANSFORMED, so later single-part
     * changes act on separate flags; the modes stay as they are.
     */
    public static void splitFullDeployment(ItemStack stack) {
        CompoundTag data = data(stack);
        CompoundTag deployed = data.m_128469_(PART_DEPLOYED);
        for (Mark85Part part : Mark85Part.values()) deployed.m_128379_(part.key(), true);
        data.m_128379_(TRANSFORMED, false);
    }
    /**
     * Sums the damageWeight of deployed parts, divides by 8.2 and clamps the result to 1; the
     * life-support and seal checks compare this fraction with 0.52 and 0.76.
     */
    public static float deployedCoverage(ItemStack stack) {
        float value = 0.0F;
        for (Mark85Part part : Mark85Part.values()) {
            if (partDeployed(stack, part)) value += part.damageWeight();
        }
        return clamp01(value / 8.2F);
    }

    /**
     * Plain mean of partRatio over all parts, deployed or not.
     */
    public static float averageIntegrity(ItemStack stack) {
        float total = 0.0F;
        for (Mark85Part part : Mark85Part.values()) {
            total += partRatio(stack, part);
        }
        return clamp01(total / Mark85Part.values().length);
    }

    /**
     * Weights each deployed part's ratio by its damageWeight, and returns 0 when no weight is
     * deployed instead of dividing by 0.
     */
    public static float deployedIntegrity(ItemStack stack) {
        float total = 0.0F;
        float weight = 0.0F;
        for (Mark85Part part : Mark85Part.values()) {
            if (!partDeployed(stack, part)) continue;
            float w = part.damageWeight();
            total += partRatio(stack, part) * w;
            weight += w;
        }
        return weight <= 0.0F ? 0.0F : clamp01(total / weight);
    }

    /**
     * Needs the reactor online, the chest and reactor parts deployed, and at least 0.52 weighted
     * coverage; hasEnvironmentalSeal adds the helmet and raises the bar to 0.76.
     */
    public static boolean hasLifeSupportCoverage(ItemStack stack) {
        return !stack.m_41619_() && !arcOffline(stack)
                && partDeployed(stack, Mark85Part.CHEST)
                && partDeployed(stack, Mark85Part.ARC_REACTOR)
                && deployedCoverage(stack) >= 0.52F;
    }

    public static boolean hasEnvironmentalSeal(ItemStack stack) {
        return !stack.m_41619_() && !arcOffline(stack)
                && partDeployed(stack, Mark85Part.HELMET)
                && partDeployed(stack, Mark85Part.CHEST)
                && partDeployed(stack, Mark85Part.ARC_REACTOR)
                && deployedCoverage(stack) >= 0.76F;
    }

    /**
     * Restarts the part's countdown at 12; only Mark 7 stacks keep one.
     */
    public static void startMark7AttachAnimation(ItemStack stack, Mark85Part part) {
        if (!isMark7(stack)) return;
        CompoundTag ticks = data(stack).m_128469_(MARK7_ATTACH_TICKS);
        ticks.m_128405_(part.key(), MARK7_ATTACH_ANIM_TICKS);
    }

    /**
     * Lowers each positive countdown by 1 per call and stops at 0.
     */
    public static void tickMark7AttachAnimations(ItemStack stack) {
        if (!isMark7(stack)) return;
        CompoundTag ticks = data(stack).m_128469_(MARK7_ATTACH_TICKS);
        for (Mark85Part part : Mark85Part.values()) {
            int value = ticks.m_128451_(part.key());
            if (value > 0) ticks.m_128405_(part.key(), value - 1);
        }
    }

    /**
     * Maps the countdown to progress, and partialTick smooths it between ticks. Example: 6 ticks
     * left with partialTick 0 gives 1 - 6/12 = 0.5. Stacks that are not Mark 7 and finished
     * countdowns give 1.
     */
    public static float mark7AttachProgress(ItemStack stack, Mark85Part part, float partialTick) {
        if (!isMark7(stack)) return 1.0F;
        int ticks = data(stack).m_128469_(MARK7_ATTACH_TICKS).m_128451_(part.key());
        if (ticks <= 0) return 1.0F;
        return clamp01(1.0F - ((ticks - partialTick) / (float) MARK7_ATTACH_ANIM_TICKS));
    }

    /**
     * In mode 1 the value rises from 0 to 1 over buildTicks, and in mode 2 it falls from 1 to 0
     * over storeTicks. In any other mode it is 1 if any part is deployed, else 0. Example: mode 1
     * at 20 of 40 ticks gives 0.5, and an Iron Spider finishes after 10 ticks.
     */
    public static float suitProgress(ItemStack stack, float partialTick) {
        int mode = mode(stack);
        if (mode == 1) {
            return clamp01((modeTicks(stack) + partialTick) / buildTicks(stack));
        }
        if (mode == 2) {
            return 1.0F - clamp01((modeTicks(stack) + partialTick) / storeTicks(stack));
        }
        return anyPartDeployed(stack) ? 1.0F : 0.0F;
    }

    /**
     * Get current adaptation progress for a specific damage type (0.0 to 1.0).
     */
    public static float getAdaptationProgress(ItemStack stack, String damageType) {
        // Items other than Mark 86 report 0 whatever data is stored.
        if (!isMark86(stack)) return 0.0F;

        String type = normalizeDamageType(damageType);
        CompoundTag adaptation = data(stack).m_128469_(ADAPTATION_DATA);
        return clamp01(adaptation.m_128457_(type));
    }

    /**
     * Increase adaptation for a specific damage type.
     * Each condition has its own independent progression.
     */
    public static void increaseAdaptation(ItemStack stack, String damageType, float gain) {
        if (!isMark86(stack)) return;

        // Null and blank type names share the generic key; each other name keeps its own
        // independent entry.
        String type = normalizeDamageType(damageType);
        CompoundTag adaptation = data(stack).m_128469_(ADAPTATION_DATA);
        float current = adaptation.m_128457_(type);
        // Negative gains lower progress, and the result stays within 0..1.
        adaptation.m_128350_(type, clamp01(current + gain));
        data(stack).m_128365_(ADAPTATION_DATA, adaptation);
    }

    /**
     * Calculate damage reduction based on adaptation progress (0.0 to 0.78).
     * Higher adaptation = more resistance to that specific damage type.
     */
    public static float getDamageReduction(ItemStack stack, String damageType) {
        if (!isMark86(stack)) return 0.0F;

        // Example: progress 0 gives 0.16, 0.5 gives 0.47, and full progress gives 0.78.
        float progress = getAdaptationProgress(stack, damageType);
        // Map progress (0..1) to damage reduction (0.16..0.78).
        return Math.min(0.78F, Math.max(0.0F, 0.16F + progress * 0.62F));
    }

    private static String normalizeDamageType(String damageType) {
        return (damageType == null || damageType.isBlank()) ? "generic" : damageType;
    }

    /**
     * The checks run in priority order: deploy or store animation, reactor offline, flight,
     * shield, attack, then full or partial deployment. modeTranslationKey follows the same order.
     */
    public static String modeName(ItemStack stack) {
        int mode = mode(stack);

        if (mode == 1) return "DEPLOYING";
        if (mode == 2) return "STORING";
        if (arcOffline(stack)) return "ARC OFFLINE";
        if (flightMode(stack)) return "FLIGHT";
        if (shieldMode(stack)) return "SHIELD";
        if (attackMode(stack)) return isIronSpider(stack) ? "WEB" : "ATTACK";
        if (anyPartDeployed(stack)) return allPartsDeployed(stack) ? "SUIT" : "PARTIAL";
        return "STANDBY";
    }

    /**
     * Same order as modeName, returning translation keys instead of display text.
     */
    public static String modeTranslationKey(ItemStack stack) {
        int mode = mode(stack);

        if (mode == 1) return "mode.ironmanmark85.deploying";
        if (mode == 2) return "mode.ironmanmark85.storing";
        if (arcOffline(stack)) return "mode.ironmanmark85.arc_offline";
        if (flightMode(stack)) return "mode.ironmanmark85.flight";
        if (shieldMode(stack)) return "mode.ironmanmark85.shield";
        if (attackMode(stack)) return isIronSpider(stack) ? "mode.ironmanmark85.web" : "mode.ironmanmark85.attack";
        if (anyPartDeployed(stack)) return allPartsDeployed(stack) ? "mode.ironmanmark85.suit" : "mode.ironmanmark85.partial";
        return "mode.ironmanmark85.standby";
    }

    /**
     * TRANSFORMED becomes true only when every part flag is true. When no part is deployed,
     * attack, flight, shield and remote control are switched off, while the web state and the mode
     * stay as they are.
     */
    private static void syncTransformedFlag(ItemStack stack) {
        CompoundTag data = data(stack);
        CompoundTag deployed = data.m_128469_(PART_DEPLOYED);

        boolean all = true;
        boolean any = false;

        for (Mark85Part part : Mark85Part.values()) {
            boolean value = deployed.m_128471_(part.key());
            any |= value;
            all &= value;
        }

        data.m_128379_(TRANSFORMED, all);

        if (!any) {
            data.m_128379_(ATTACK_MODE, false);
            data.m_128379_(FLIGHT_MODE, false);
            data.m_128379_(SHIELD_MODE, false);
            data.m_128379_(REMOTE_CONTROL, false);
        }
    }

    /**
     * If min exceeds max the result is min; ensure relies on the 0..0 range to zero web fluid.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static float clamp01(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }
}
