package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.OptionalInt;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.AttackEntityEvent;

/** Stand-in for the host class net.minecraft.world.entity.player.Player. Its equipment lives in its inventory. */
public abstract class Player extends LivingEntity {
    public int f_36078_, f_36079_;
    public float f_36080_;
    public final InventoryMenu f_36095_;
    public AbstractContainerMenu f_36096_;
    private final Inventory inventory = new Inventory();
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    private final GameProfile profile;
    private int menuId;

    public Player(Level level, BlockPos pos, float yaw, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.profile = profile;
        setUUID(profile.getId());
        // The player stands at the block's own height here, while the game's constructor places it
        // one block higher.
        m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, yaw, 0);
        f_36096_ = f_36095_ = new InventoryMenu(inventory, !level.f_46443_, this);
    }

    public GameProfile m_36316_() { return profile; }

    /** A melee hit: a cancelled AttackEntityEvent stops it, else the target takes the attack damage and, hit, meets the held item's hurt-enemy. */
    public void m_5706_(Entity target) {
        if (MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(this, target))) return;
        ItemStack held = m_21205_();
        // No cooldown, critical hit, sweep, knockback or enchantment bonus applies here, unlike
        // the game's attack.
        if (target.m_6469_(m_269291_().m_269075_(this), (float) m_21133_(Attributes.f_22281_)) && target instanceof LivingEntity living && !held.m_41619_())
            held.m_41720_().m_7579_(held, living, this);
    }

    public Inventory m_150109_() { return inventory; }

    public Abilities m_150110_() { return abilities; }

    public FoodData m_36324_() { return foodData; }

    public boolean m_7500_() { return abilities.f_35937_; }

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) { return inventory.m_8020_(Inventory.slot(slot)); }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        ItemStack from = m_6844_(slot);
        inventory.m_6836_(Inventory.slot(slot), stack);
        equipmentChanged(slot, from, stack);
    }

    /** Throws the stack out at chest height and adds it to the level. */
    public ItemEntity m_36176_(ItemStack stack, boolean includeThrowerName) {
        if (stack.m_41619_()) return null;
        // The item gets no throw velocity here and includeThrowerName is ignored, while the game
        // sets the thrower and throws along the look direction.
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_20188_() - 0.3, m_20189_(), stack);
        item.pickupDelay = 40;
        m_9236_().m_7967_(item);
        return item;
    }

    public OptionalInt m_5893_(MenuProvider provider) {
        menuId = menuId % 100 + 1;
        f_36096_ = provider.m_7208_(menuId, inventory, this);
        return OptionalInt.of(menuId);
    }

    public void m_6915_() { f_36096_ = f_36095_; }

    /** Skin layers, chat lines, ability syncing and statistics are client or bookkeeping matters with nothing to keep here. */
    public boolean m_36170_(PlayerModelPart part) { return true; }

    public void m_5661_(Component message, boolean actionBar) {}

    public void m_6885_() {}

    public void m_36220_(ResourceLocation stat) {}

    /**
     * Abilities, the selected slot, the score and ender chest items are not written here, unlike
     * the game's player data.
     */
    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128365_("Inventory", inventory.save());
        tag.m_128405_("XpLevel", f_36078_);
        tag.m_128350_("XpP", f_36080_);
        tag.m_128405_("XpTotal", f_36079_);
        foodData.save(tag);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        inventory.m_36035_(tag.m_128437_("Inventory", 10));
        f_36078_ = tag.m_128451_("XpLevel");
        f_36080_ = tag.m_128457_("XpP");
        f_36079_ = tag.m_128451_("XpTotal");
        foodData.m_38715_(tag);
    }
}
