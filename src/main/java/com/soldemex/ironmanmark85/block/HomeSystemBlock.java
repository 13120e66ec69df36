/*
 * A block that acts as one device of a player home, with the device kind fixed for each block
 * instance. On the server, placement and use are handed to HomeService together with that device.
 * Only the DOOR variant reads the OPEN state to change its shapes. Collision for an open door
 * looks up the saved home at the position, so home security can keep out entities it does not
 * admit.
 */
package com.soldemex.ironmanmark85.block;

import com.soldemex.ironmanmark85.entity.Mark7SuitEntity;
import com.soldemex.ironmanmark85.home.HomeDevice;
import com.soldemex.ironmanmark85.home.HomePolicy;
import com.soldemex.ironmanmark85.home.HomeSavedData;
import com.soldemex.ironmanmark85.home.HomeService;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlockContainer;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class HomeSystemBlock extends Block implements LiquidBlockContainer {
    /**
     * Boolean block-state property that the constructor sets to false. In this class it is read
     * only by the DOOR shape logic.
     */
    public static final BooleanProperty OPEN = BooleanProperty.m_61465_("open");
    public final HomeDevice device;

    public HomeSystemBlock(HomeDevice device) {
        super(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283906_).m_60913_(8, 1200).m_60955_());
        this.device = device;
        // The default state starts closed, so a freshly placed door uses the closed panel shape.
        m_49959_(f_49792_.m_61090_().m_61124_(OPEN, false));
    }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(OPEN); }
    /**
     * The class implements LiquidBlockContainer, but both fluid checks return false, so no fluid
     * can be placed into or held by the block.
     */
    @Override public boolean m_6044_(BlockGetter level, BlockPos pos, BlockState state, Fluid fluid) { return false; }
    @Override public boolean m_7361_(LevelAccessor level, BlockPos pos, BlockState state, FluidState fluid) { return false; }

    @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Coordinates are in sixteenths of a block. An open door is a one-unit sliver on the x=0
        // face, a closed door is a four-unit panel from z=6 to z=10, and every non-door device is
        // a full cube.
        return device == HomeDevice.DOOR
                ? state.m_61143_(OPEN) ? Block.m_49796_(0, 0, 0, 1, 16, 16) : Block.m_49796_(0, 0, 6, 16, 16, 10)
                : Shapes.m_83144_();
    }

    /**
     * Only server-side contexts with a known entity reach the home check. Client-side and
     * entity-less contexts fall through to the plain shapes below.
     */
    @Override public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // An open secured door stays solid for anyone the home does not admit
        if (device == HomeDevice.DOOR && state.m_61143_(OPEN)
                && context instanceof EntityCollisionContext collision && collision.m_193113_() != null
                && collision.m_193113_().m_9236_() instanceof ServerLevel server) {
            HomeSavedData.Home home = HomeService.at(server, pos);
            Entity entity = collision.m_193113_();
            // An entity passes if it is a Mark7 suit owned by the home owner, or if HomePolicy
            // admits its UUID given the owner and guest list. A missing home or disabled security
            // skips the check entirely.
            if (home != null && home.security && !(entity instanceof Mark7SuitEntity suit && suit.isOwnedBy(home.owner))
                    && !HomePolicy.mayEnter(home.owner, entity.m_20148_(), home.guests)) return Shapes.m_83144_();
        }
        // Admitted entities, and any open door without security, get the open-door collision
        // shape. Closed doors and other devices reuse the shape from m_5940_.
        return device == HomeDevice.DOOR && state.m_61143_(OPEN)
                ? Shapes.m_83040_() : m_5940_(state, level, pos, context);
    }

    @Override public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        // Only a ServerPlayer placer is registered with HomeService; placement by other entities,
        // or on the client, records nothing.
        if (level instanceof ServerLevel server && placer instanceof ServerPlayer player) HomeService.placed(server, pos, player, device);
    }

    @Override public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                               InteractionHand hand, BlockHitResult hit) {
        if (level instanceof ServerLevel server && player instanceof ServerPlayer owner) HomeService.use(server, pos, owner, device);
        // The result depends only on whether the level is client-side, whatever HomeService.use
        // did.
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
