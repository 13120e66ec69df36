/*
 * Replaces the player's per-tick flight motion on the server with the result of a small rigid-body
 * simulation. step keeps one SuitRigidBody per player in a weak map and rebuilds nearby terrain
 * around the suit each tick. It applies the blend acceleration and one or two jet thrusts, steers
 * the body toward the pose implied by the motion, and steps the body. It then writes the resulting
 * rotation into the stack's data and clamps the velocity with boundContact. Per-tick game values
 * are scaled by 20 to get per-second values, and by 400 to get per-second-squared values, for a
 * simulation step of 0.05 s.
 */
package com.soldemex.ironmanmark85.physics;

import com.soldemex.ironmanmark85.item.Mark85Data;
import com.soldemex.ironmanmark85.item.SuitFlightPose;

import java.util.WeakHashMap;

import javax.vecmath.Quat4f;
import javax.vecmath.Vector3f;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaternionf;

public final class SuitFlightDynamics
{
	private record Pilot(SuitRigidBody body, long tick, Object level, float mass){}

	/**
	 * Weak keys let an entry disappear once its player is no longer reachable; clear removes one
	 * explicitly.
	 */
	private static final WeakHashMap<ServerPlayer, Pilot> PILOTS=new WeakHashMap<>();

	public static Vec3 step(ServerPlayer player, ItemStack stack, Vec3 current, Vec3 support, Vec3 blend, double mass,
			boolean left, boolean right)
	{
		// When the level reports f_46443_, current is returned without any simulation.
		if(player.m_9236_().f_46443_) return current;
		long tick=player.m_9236_().m_46467_();
		Pilot existing=PILOTS.get(player);
		// Already simulated this tick: keep the motion computed then
		if(existing!=null&&existing.tick==tick) return player.m_20184_();
		// For example, a mass of 1 gives a 120-unit body, and any change in mass forces a fresh
		// body.
		float suitMass=(float)(120*mass);
		// Reuse the body only while the player stays in the same level with the same mass and no long gap
		SuitRigidBody body=existing!=null&&existing.level==player.m_9236_()&&tick-existing.tick<=2
				&&existing.mass==suitMass?existing.body:new SuitRigidBody(suitMass, .28f, .85f);
		PILOTS.put(player, new Pilot(body, tick, player.m_9236_(), suitMass));
		body.clearTerrain();
		// The body returns to the origin every tick, so terrain is placed relative to the suit.
		// Current is a per-tick motion, and multiplying by 20 turns it into a per-second velocity.
		body.resetPosition(vector(current, 20));
		// The suit point sits 0.9 above the player's position. Each collision box is added by the
		// offset of its centre from that point and by its half sizes.
		Vec3 suit=player.m_20182_().m_82520_(0, .9, 0);
		AABB aabb=player.m_20191_().m_82369_(current).m_82400_(1.1);
		for(VoxelShape shape:player.m_9236_().m_186434_(player, aabb))
			for(AABB terrain:shape.m_83299_())
				body.addBox(vector(terrain.m_82399_().m_82546_(suit), 1), new Vector3f((float)(terrain.m_82362_()/2), (float)(terrain.m_82376_()/2), (float)(terrain.m_82385_()/2)));
		body.acceleration(vector(blend, 400));
		// With both jets, each one gets support*400/2, so the total thrust equals support*400
		// either way. A single jet carries the whole thrust from 0.17 off to one side.
		int emitters=(left?1:0)+(right?1:0);
		if(emitters>0)
		{
			Vector3f thrust=vector(support, 400d/emitters);
			if(left) body.jet(thrust, new Vector3f(-.17f, -.78f, 0));
			if(right) body.jet(thrust, new Vector3f(.17f, -.78f, 0));
		}
		// Below a squared speed of .004, about .063 per tick, the target pose is level; otherwise
		// the pose is derived from the motion and the yaw.
		SuitFlightPose pose=current.m_82556_()<.004?new SuitFlightPose(0, 0):
				SuitFlightPose.from(current.f_82479_, current.f_82480_, current.f_82481_, player.m_146908_());
		Quaternionf orientation=new Quaternionf().rotationYXZ(
				(float)Math.toRadians(-player.m_146908_()),
				(float)Math.toRadians(pose.pitch()),
				(float)Math.toRadians(pose.roll()));
		body.stabilize(new Quat4f(orientation.x, orientation.y, orientation.z, orientation.w),
				emitters==2?1:.7f);
		body.step();
		Vector3f answer=body.velocity();
		Quat4f state=body.rotation();
		// The rotation is stored in the stack's data so that it is there beside the returned
		// motion.
		CompoundTag data=Mark85Data.data(stack);
		data.m_128350_("PhysicsRotationX", state.x);
		data.m_128350_("PhysicsRotationY", state.y);
		data.m_128350_("PhysicsRotationZ", state.z);
		data.m_128350_("PhysicsRotationW", state.w);
		data.m_128379_("PhysicsAttitude", true);
		Vec3 response=new Vec3(answer.x/20, answer.y/20, answer.z/20);
		// Expected is the unobstructed result: current plus support and blend, less gravity of
		// 9.81/400 = .024525 per tick, which matches the body's 9.81 per second squared.
		Vec3 expected=current.m_82549_(support).m_82549_(blend).m_82520_(0, -.024525, 0);
		return boundContact(response, expected, current);
	}

	/**
	 * Worked example: if expected has length .05, the ceiling is .12, so a response of length .3
	 * is scaled down to .12. If the player was moving faster than .1 per tick and the response
	 * points back along the heading at -.3, heading*(-.18) is subtracted, which leaves -.12.
	 */
	public static Vec3 boundContact(Vec3 response, Vec3 expected, Vec3 current)
	{
		// Cap the simulated speed at the unobstructed speed and limit how hard contact can push backwards
		double ceiling=Math.max(.12, expected.m_82553_());
		if(response.m_82556_()>ceiling*ceiling)
			response=response.m_82541_().m_82490_(ceiling);
		if(current.m_82556_()>.01)
		{
			Vec3 heading=current.m_82541_();
			double inward=response.m_82526_(heading);
			if(inward<-.12) response=response.m_82546_(heading.m_82490_(inward+.12d));
		}
		return response;
	}

	/**
	 * Converts to the float vector type of the physics library, scaling on the way, for example by
	 * 20 for a velocity or by 400 for an acceleration.
	 */
	private static Vector3f vector(Vec3 value, double scale)
	{
		return new Vector3f((float)(value.f_82479_*scale), (float)(value.f_82480_*scale), (float)(value.f_82481_*scale));
	}

	public static void clear(ServerPlayer player)
	{
		PILOTS.remove(player);
	}

	private SuitFlightDynamics(){}
}
