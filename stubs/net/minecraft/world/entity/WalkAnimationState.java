// Stand-in for Minecraft 1.21.1: net.minecraft.world.entity.WalkAnimationState, limb-swing speed and position.
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speedOld;
    private float speed;
    private float position;

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void update(float targetSpeed, float factor) {
        this.speedOld = this.speed;
        this.speed += (targetSpeed - this.speed) * factor;
        this.position += this.speed;
    }

    public float speed() {
        return speed;
    }

    public float speed(float partialTicks) {
        return speedOld + (speed - speedOld) * partialTicks;
    }

    public float position() {
        return position;
    }

    public float position(float partialTicks) {
        return position - speed * (1.0F - partialTicks);
    }

    public boolean isMoving() {
        return speed > 1.0E-5F;
    }
}
