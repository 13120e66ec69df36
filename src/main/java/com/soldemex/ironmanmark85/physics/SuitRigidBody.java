/*
 * Wraps a private physics world that holds one box-shaped dynamic body for the suit plus static
 * terrain boxes. Callers reset the body to the origin with a velocity, add terrain relative to it,
 * and accumulate force and torque through acceleration, jet and stabilize. They then call step to
 * advance one 0.05 s tick and read back velocity and rotation. Force and torque are zeroed only by
 * resetPosition, so skipping it lets them build up across ticks.
 */
package com.soldemex.ironmanmark85.physics;

import com.bulletphysics.collision.broadphase.DbvtBroadphase;
import com.bulletphysics.collision.dispatch.CollisionDispatcher;
import com.bulletphysics.collision.dispatch.DefaultCollisionConfiguration;
import com.bulletphysics.collision.shapes.BoxShape;
import com.bulletphysics.dynamics.DiscreteDynamicsWorld;
import com.bulletphysics.dynamics.RigidBody;
import com.bulletphysics.dynamics.RigidBodyConstructionInfo;
import com.bulletphysics.dynamics.constraintsolver.SequentialImpulseConstraintSolver;
import com.bulletphysics.linearmath.Transform;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Quat4f;
import javax.vecmath.Vector3f;

public final class SuitRigidBody
{
	public static final float TICK_SECONDS=.05f;
	/**
	 * Each instance has its own world, which contains only its body and its terrain boxes.
	 */
	private final DiscreteDynamicsWorld world;
	private final RigidBody body;
	private final List<RigidBody> terrain=new ArrayList<>();
	private final float mass;
	/**
	 * These running totals are reapplied on every substep of step.
	 */
	private final Vector3f force=new Vector3f(), torque=new Vector3f();

	public SuitRigidBody(float mass, float radius, float height)
	{
		this.mass=mass;
		DefaultCollisionConfiguration configuration=new DefaultCollisionConfiguration();
		world=new DiscreteDynamicsWorld(new CollisionDispatcher(configuration), new DbvtBroadphase(), new SequentialImpulseConstraintSolver(), configuration);
		world.setGravity(new Vector3f(0, -9.81f, 0));
		// The box takes half extents of radius, height and radius, so .28 and .85 give a box of
		// .56 by 1.7 by .56.
		BoxShape shape=new BoxShape(new Vector3f(radius, height, radius));
		shape.setMargin(.01f);
		Vector3f inertia=new Vector3f();
		shape.calculateLocalInertia(mass, inertia);
		body=new RigidBody(new RigidBodyConstructionInfo(mass, null, shape, inertia));
		body.setFriction(.45f);
		body.setRestitution(.04f);
		// With no linear damping the caller's velocity is not bled off; angular motion is damped
		// at .12.
		body.setDamping(0, .12f);
		body.setActivationState(4);
		world.addRigidBody(body);
	}

	public void resetPosition(Vector3f velocity)
	{
		// Only the origin is reset. The rotation carries over from the previous tick, so the
		// stabilizer works against the attitude built up so far.
		Transform transform=body.getWorldTransform(new Transform());
		transform.origin.set(0, 0, 0);
		body.setWorldTransform(transform);
		body.setInterpolationWorldTransform(transform);
		body.setLinearVelocity(velocity);
		world.updateSingleAabb(body);
		body.clearForces();
		force.set(0, 0, 0);
		torque.set(0, 0, 0);
	}

	public void clearTerrain()
	{
		for(RigidBody obstacle:terrain) world.removeRigidBody(obstacle);
		terrain.clear();
	}

	public void addBox(Vector3f center, Vector3f radius)
	{
		BoxShape shape=new BoxShape(radius);
		shape.setMargin(.005f);
		// A mass of zero makes this box a static obstacle.
		RigidBody obstacle=new RigidBody(new RigidBodyConstructionInfo(0, null, shape));
		Transform transform=new Transform();
		transform.setIdentity();
		transform.origin.set(center);
		obstacle.setWorldTransform(transform);
		world.addRigidBody(obstacle);
		terrain.add(obstacle);
	}

	public void acceleration(Vector3f value)
	{
		// The value is copied before scaling, so the caller's vector is left unchanged; mass times
		// acceleration gives the force.
		Vector3f next=new Vector3f(value);
		next.scale(mass);
		force.add(next);
	}

	public void jet(Vector3f value, Vector3f relative)
	{
		Vector3f linear=new Vector3f(value);
		linear.scale(mass);
		Transform transform=body.getWorldTransform(new Transform());
		Vector3f lever=new Vector3f(relative);
		// The lever arm is rotated by the body's current orientation, so the torque, lever cross
		// force, follows the suit's attitude.
		transform.basis.transform(lever);
		force.add(linear);
		Vector3f moment=new Vector3f();
		moment.cross(lever, linear);
		torque.add(moment);
	}

	public void stabilize(Quat4f target, float authority)
	{
		Quat4f current=body.getWorldTransform(new Transform()).getRotation(new Quat4f());
		Quat4f toCurrent=new Quat4f(current);
		toCurrent.conjugate();
		Quat4f error=new Quat4f();
		// The error rotates current onto target, and its vector part serves as the correction
		// axis, scaled by the sine of half the angle.
		error.mul(target, toCurrent);
		// Take the shorter way round
		if(error.w<0) error.scale(-1);
		Vector3f velocity=body.getAngularVelocity(new Vector3f());
		Vector3f correction=new Vector3f(error.x, error.y, error.z);
		// This is proportional-derivative torque. With a mass of 120 and authority .7, the gains
		// are 120*18*.7 = 1512 on the error and 120*2.5*.7 = 210 on the angular velocity.
		correction.scale(mass*18*authority);
		velocity.scale(mass*2.5f*authority);
		correction.sub(velocity);
		torque.add(correction);
	}

	public Vector3f step()
	{
		// Ten steps of .005 s make one tick of TICK_SECONDS. Force and torque are reapplied before
		// each step because the world clears applied forces after stepping, and a maximum of 0
		// substeps makes each call one step of exactly .005 s.
		for(int i=0;i<10;i++)
		{
			body.applyCentralForce(force);
			body.applyTorque(torque);
			world.stepSimulation(.005f, 0);
		}
		// The body began the tick at the origin, so this origin is its displacement over the tick.
		return body.getWorldTransform(new Transform()).origin;
	}

	public Quat4f rotation()
	{
		// Each getter fills and returns a new object, so a caller may keep or change it without
		// affecting the body.
		return body.getWorldTransform(new Transform()).getRotation(new Quat4f());
	}

	public Vector3f angularVelocity()
	{
		return body.getAngularVelocity(new Vector3f());
	}

	public Vector3f velocity()
	{
		return body.getLinearVelocity(new Vector3f());
	}
}
