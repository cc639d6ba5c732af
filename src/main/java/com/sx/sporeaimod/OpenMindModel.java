/*
 * Builds a player-shaped model from JSON data: a list of bones whose parents must come before
 * their children, cubes attached to bones, and textured faces on each cube. On each frame,
 * setupAnim runs the vanilla humanoid pose, chooses which clips apply, and samples their rotation
 * keyframes into poseChannels. renderToBuffer then walks the bone tree depth-first, and
 * transformBone merges each bone's rest rotation with its clip channel or its vanilla joint.
 * translateToHand and copyPropertiesTo replay the same model-space and bone-chain transforms, so
 * held items and armor parts follow the bones. setupAnim must run before rendering, because the
 * crouch, vehicle and channel state it sets is read there.
 */
package com.sx.sporeaimod;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.SwordItem;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Runtime model for JSON bone geometry and Blockbench animation clips. */
public final class OpenMindModel extends PlayerModel<HumanoidMindEntity> {
    public final ResourceLocation texture;
    private final JsonObject animations;
    /**
     * Maps a bone name to a rotation triple in degrees. It is cleared and rebuilt on every
     * setupAnim, and a later clip overwrites an earlier clip's entry for the same bone.
     */
    private final Map<String, float[]> poseChannels = new HashMap<>();
    /**
     * Converts degrees to radians; JSON rotations and keyframes are stored in degrees.
     */
    private static final float DEG = 0.017453292F;
    /**
     * Bones are kept in JSON order, and a bone's parent field is an index into this list.
     */
    private final List<Bone> bones = new ArrayList<>();
    private final Map<String, Bone> named = new HashMap<>();
    private final float scale;
    private float age;
    private boolean seatedOnVehicle;
    private boolean leftHanded;

    public OpenMindModel(ModelPart vanillaProxy, JsonObject geometry, ResourceLocation texture, JsonObject animations) {
        super(vanillaProxy, true);
        this.texture = texture;
        this.animations = animations;
        this.scale = geometry.get("scale").getAsFloat();
        if (!Float.isFinite(scale) || scale <= 0.0F || scale > 2.0F) {
            throw new IllegalArgumentException("Invalid model scale");
        }

        for (JsonElement element : geometry.getAsJsonArray("bones")) {
            JsonObject json = element.getAsJsonObject();
            int parent = json.get("parent").getAsInt();
            // A parent must be -1 for a root, or the index of a bone that was already added. For
            // example, the bone at index 2 may name -1, 0 or 1. This rules out cycles and lets
            // renderBone search only the indexes after its own.
            if (parent < -1 || parent >= bones.size()) throw new IllegalArgumentException("Invalid bone parent");
            Bone bone = new Bone(json.get("name").getAsString(), parent, vector(json, "origin"), vector(json, "rotation"));
            bones.add(bone);
            // With duplicate names, the later bone wins the lookup, but both bones stay in the
            // list and both render.
            named.put(bone.name, bone);
        }
        for (JsonElement element : geometry.getAsJsonArray("cubes")) {
            JsonObject json = element.getAsJsonObject();
            // The cube's bone index is not range-checked here, so an out-of-range value makes
            // List.get throw.
            bones.get(json.get("bone").getAsInt()).cubes.add(new Cube(json));
        }
        // These names are looked up directly, without null checks, by translateToHand,
        // copyPropertiesTo and fitArmor, so their absence is rejected when the model is loaded.
        for (String required : List.of("Head", "UpperBody", "LeftArm", "RightArm", "LeftLeg", "RightLeg", "LeftHandLocator", "RightHandLocator")) {
            if (!named.containsKey(required)) throw new IllegalArgumentException("Missing standard bone " + required);
        }
    }

    @Override
    public void setupAnim(HumanoidMindEntity entity, float swing, float speed, float age, float yaw, float pitch) {
        this.crouching = entity.isCrouching();
        this.seatedOnVehicle = entity.isPassenger();
        // This ORs with the riding flag already set, so a sitting entity also gets the seated pose
        // and the sit clip.
        this.riding = this.riding || entity.isSitting();
        HumanoidModel.ArmPose mainHand = entity.getMainHandItem().isEmpty() ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
        HumanoidModel.ArmPose offHand = entity.getOffhandItem().isEmpty() ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
        HumanoidArm main = entity.getMainArm();
        this.leftHanded = main != HumanoidArm.RIGHT;
        this.leftArmPose = main == HumanoidArm.RIGHT ? offHand : mainHand;
        this.rightArmPose = main == HumanoidArm.RIGHT ? mainHand : offHand;
        // super.setupAnim fills the vanilla head, body, arm and leg rotations that transformBone
        // reads for bones without a clip channel.
        super.setupAnim(entity, swing, speed, age, yaw, pitch);
        MindCrankAnimation.apply(this, entity, age);
        this.age = age;
        poseChannels.clear();
        // The vehicle pose wins only when a "ride" clip exists; otherwise the riding flag is
        // checked next. Speed picks the rest: 0.6 gives run, 0.3 gives walk, and 0.01 gives idle.
        String clip = seatedOnVehicle && animations.has("ride") ? "ride"
                : riding ? "sit" : speed > 0.5F ? "run" : speed > 0.02F ? "walk" : "idle";
        if (entity.isSleeping()) clip = "idle";
        // Age is counted in ticks, and dividing by 20 turns it into clip seconds.
        applyClip(clip, age / 20.0F);
        if (!entity.isSleeping() && entity.getMainHandItem().getItem() instanceof SwordItem) applyClip("hold_sword", age / 20.0F);
        // Swing progress is mapped onto the first 0.65 seconds of the attack clip, so an
        // attackTime of 0.5 samples 0.325 s.
        if (this.attackTime > 0.0F) applyClip("attack", this.attackTime * 0.65F);
        // Removing the main arm's channels lets that arm fall back to its vanilla joint rotation
        // in transformBone, while the forearm keeps only its rest rotation.
        if (entity.isCrankWorking()) {
            poseChannels.remove(entity.getMainArm() == HumanoidArm.RIGHT ? "RightArm" : "LeftArm");
            poseChannels.remove(entity.getMainArm() == HumanoidArm.RIGHT ? "RightForeArm" : "LeftForeArm");
        }
    }

    private void applyClip(String name, float seconds) {
        if (!animations.has(name)) return;
        JsonObject clip = animations.getAsJsonObject(name);
        // A clip without a length is treated as one second long.
        float length = clip.has("animation_length") ? clip.get("animation_length").getAsFloat() : 1.0F;
        // Looping clips wrap with a modulo whose divisor is at least 0.01, which avoids dividing
        // by zero. Other clips clamp and hold their last pose. With a length of 2 and 5.5 seconds,
        // a looping clip samples 1.5 and a non-looping one samples 2.
        float time = clip.has("loop") && clip.get("loop").isJsonPrimitive() && clip.get("loop").getAsString().equals("true")
                ? seconds % Math.max(length, 0.01F) : Math.min(seconds, length);
        if (!clip.has("bones")) return;
        JsonObject channels = clip.getAsJsonObject("bones");
        for (Map.Entry<String, JsonElement> animated : channels.entrySet()) {
            JsonObject channel = animated.getValue().getAsJsonObject();
            // Only rotation channels are read; any other channel in the clip is ignored.
            if (!channel.has("rotation")) continue;
            String boneName = animated.getKey();
            float[] rotation = sample(channel.get("rotation"), time);
            // For left-handed entities, the sword clips are mirrored. The Right and Left prefixes
            // swap, so "RightArm" becomes "LeftArm", and the y and z angles are negated.
            if (leftHanded && (name.equals("hold_sword") || name.equals("attack"))) {
                if (boneName.startsWith("Right")) boneName = "Left" + boneName.substring(5);
                else if (boneName.startsWith("Left")) boneName = "Right" + boneName.substring(4);
                rotation[1] = -rotation[1];
                rotation[2] = -rotation[2];
            }
            poseChannels.put(boneName, rotation);
        }
    }

    /**
     * A plain array is a constant rotation. An object is a set of keyframes keyed by time strings,
     * and the result is interpolated linearly between the nearest keys around the time. Times
     * before the first key or after the last key clamp to that key. With keys 0 → [0,0,0] and 1 →
     * [90,0,0], time 0.25 gives [22.5,0,0].
     */
    private static float[] sample(JsonElement value, float time) {
        if (value.isJsonArray()) return numbers(value.getAsJsonArray());
        TreeMap<Float, JsonElement> frames = new TreeMap<>();
        for (Map.Entry<String, JsonElement> frame : value.getAsJsonObject().entrySet()) frames.put(Float.parseFloat(frame.getKey()), frame.getValue());
        // A keyframe object with no entries yields a zero rotation.
        if (frames.isEmpty()) return new float[3];
        Map.Entry<Float, JsonElement> before = frames.floorEntry(time);
        Map.Entry<Float, JsonElement> after = frames.ceilingEntry(time);
        if (before == null) before = frames.firstEntry();
        if (after == null) after = frames.lastEntry();
        float[] a = numbers(before.getValue().getAsJsonArray());
        float[] b = numbers(after.getValue().getAsJsonArray());
        // The blend factor is zero when the time hits a key exactly or was clamped, which avoids
        // dividing by zero.
        float t = after.getKey().equals(before.getKey()) ? 0.0F : (time - before.getKey()) / (after.getKey() - before.getKey());
        return new float[] {a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, a[2] + (b[2] - a[2]) * t};
    }

    /**
     * Reads the first three numbers; any further entries are ignored.
     */
    private static float[] numbers(JsonArray values) {
        return new float[] {values.get(0).getAsFloat(), values.get(1).getAsFloat(), values.get(2).getAsFloat()};
    }

    @Override
    public void renderToBuffer(PoseStack stack, VertexConsumer consumer, int light, int overlay, int color) {
        stack.pushPose();
        modelSpace(stack);
        // Only root bones start here; their descendants are reached through recursion in
        // renderBone.
        for (int i = 0; i < bones.size(); i++) if (bones.get(i).parent == -1) renderBone(i, stack, consumer, light, overlay, color);
        stack.popPose();
    }

    private void modelSpace(PoseStack stack) {
        // Lifts the origin by 1.5 units, with extra height when on a vehicle or crouching. It then
        // scales by scale/16, so at a scale of 1 one JSON unit becomes one sixteenth, with the X
        // and Y axes negated.
        stack.translate(0.0F, 1.5F + (seatedOnVehicle ? 0.75F : 0.0F) + (crouching ? 0.12F : 0.0F), 0.0F);
        float s = scale / 16.0F;
        stack.scale(-s, -s, s);
    }

    private void renderBone(int index, PoseStack stack, VertexConsumer consumer, int light, int overlay, int color) {
        Bone bone = bones.get(index);
        stack.pushPose();
        transformBone(bone, stack);
        for (Cube cube : bone.cubes) cube.render(stack, consumer, light, overlay, color, bone.origin);
        // Children always have higher indexes than their parent, so the search starts just after
        // this bone.
        for (int i = index + 1; i < bones.size(); i++) if (bones.get(i).parent == index) renderBone(i, stack, consumer, light, overlay, color);
        stack.popPose();
    }

    private void transformBone(Bone bone, PoseStack stack) {
        // The stack already sits at the parent's origin, so only the offset from it is applied; a
        // root offsets from zero.
        float[] parentOrigin = bone.parent < 0 ? new float[3] : bones.get(bone.parent).origin;
        stack.translate(bone.origin[0] - parentOrigin[0], bone.origin[1] - parentOrigin[1], bone.origin[2] - parentOrigin[2]);
        float x = bone.rotation[0] * DEG;
        float y = bone.rotation[1] * DEG;
        float z = bone.rotation[2] * DEG;

        ModelPart humanoidJoint = switch (bone.name) {
            case "Head" -> head;
            case "UpperBody" -> body;
            case "LeftArm" -> leftArm;
            case "RightArm" -> rightArm;
            case "LeftLeg" -> leftLeg;
            case "RightLeg" -> rightLeg;
            default -> null;
        };
        float[] animation = poseChannels.get(bone.name);
        if (animation != null) {
            // Apply the animation keyframe as a delta on the bone's rest rotation.
            x -= animation[0] * DEG; y -= animation[1] * DEG; z += animation[2] * DEG;
        }
        // The vanilla joint rotation is used only for bones without a clip channel, except the
        // head, which always adds its look rotation. Its signs follow the same pattern as the
        // keyframe deltas above.
        if (humanoidJoint != null && (animation == null || humanoidJoint == head)) {
            x -= humanoidJoint.xRot; y -= humanoidJoint.yRot; z += humanoidJoint.zRot;
            // Adding the body's x and y back makes a non-body joint contribute only its rotation
            // relative to the body. For example, an arm xRot of 0.5 with a body xRot of 0.2 nets
            // 0.3.
            if (humanoidJoint != body) { x += body.xRot; y += body.yRot; }
        }
        // Apply the bone orientation as the Euler triple
        // q = Rz(rotation.z) * Ry(rotation.y) * Rx(rotation.x), rather than
        // composing separate XYZ rotation stacks.
        stack.mulPose(new org.joml.Quaternionf().rotationZYX(z, y, x));
    }

    /** Moves first-person hands to the model's hand locators. */
    public void translateToHand(HumanoidArm side, PoseStack stack) {
        // This runs on the caller's stack: model space first, then every bone from the root down
        // to the locator.
        modelSpace(stack);
        Bone locator = named.get(side == HumanoidArm.LEFT ? "LeftHandLocator" : "RightHandLocator");
        transformChain(locator, stack);
        // Undo the model-space scale and mirroring.
        float handSign = side == HumanoidArm.LEFT ? -1.0F : 1.0F;
        float itemScale = 16.0F / scale;
        // Combined with modelSpace, X and Y scale by (-scale/16)·(-16/scale) = 1 and Z by
        // (scale/16)·(16/scale) = 1, which restores unit scale.
        stack.scale(-itemScale, -itemScale, itemScale);
        // Offset from the hand locator to the held-item anchor.
        stack.translate(handSign / 16.0F, -0.625F, 0.125F);
    }

    /**
     * Pushing while climbing from the target up to the root means popping yields root-first order.
     * Each transformBone call expects the stack to sit at the parent's origin.
     */
    private void transformChain(Bone target, PoseStack stack) {
        ArrayDeque<Bone> chain = new ArrayDeque<>();
        for (Bone cursor = target; cursor != null; cursor = cursor.parent < 0 ? null : bones.get(cursor.parent)) chain.push(cursor);
        while (!chain.isEmpty()) transformBone(chain.pop(), stack);
    }

    @Override
    public void copyPropertiesTo(HumanoidModel<HumanoidMindEntity> model) {
        // The superclass copy is done first; each fitArmor call below then overwrites the part's
        // position, rotation and scale.
        super.copyPropertiesTo(model);
        fitArmor(model.head, "Head", 0.0F);
        // The hat layer copies the already-fitted head.
        model.hat.copyFrom(model.head);
        // The body armor pivot is raised from the UpperBody origin to Head height. With Head y =
        // 24 and UpperBody y = 12, the offset is 12.
        fitArmor(model.body, "UpperBody", named.get("Head").origin[1] - named.get("UpperBody").origin[1]);
        fitArmor(model.leftArm, "LeftArm", 0.0F);
        fitArmor(model.rightArm, "RightArm", 0.0F);
        fitArmor(model.leftLeg, "LeftLeg", 0.0F);
        fitArmor(model.rightLeg, "RightLeg", 0.0F);
    }

    /**
     * Replays the render transforms on a fresh stack, and flips X and Y back to the vanilla
     * orientation. It then reads the translation, multiplied by 16, as a pixel pivot, and takes
     * the rotation as ZYX Euler angles, so the armor part lines up with the bone.
     */
    private void fitArmor(ModelPart part, String boneName, float yOffset) {
        PoseStack stack = new PoseStack();
        modelSpace(stack);
        transformChain(named.get(boneName), stack);
        stack.translate(0.0F, yOffset, 0.0F);
        stack.scale(-1.0F, -1.0F, 1.0F);
        // Read the bone pivot and orientation back out of the accumulated matrix.
        Vector3f pivot = stack.last().pose().getTranslation(new Vector3f()).mul(16.0F);
        Vector3f angles = stack.last().pose().getUnnormalizedRotation(new org.joml.Quaternionf())
                .getEulerAnglesZYX(new Vector3f());
        part.setPos(pivot.x, pivot.y, pivot.z);
        part.setRotation(angles.x, angles.y, angles.z);
        part.xScale = scale;
        part.yScale = scale;
        part.zScale = scale;
    }

    /**
     * Requires exactly three finite numbers; anything else throws.
     */
    private static float[] vector(JsonObject object, String field) {
        JsonArray values = object.getAsJsonArray(field);
        if (values.size() != 3) throw new IllegalArgumentException("Invalid vector");
        float[] out = new float[3];
        for (int i = 0; i < 3; i++) {
            out[i] = values.get(i).getAsFloat();
            if (!Float.isFinite(out[i])) throw new IllegalArgumentException("Non-finite vector");
        }
        return out;
    }

    private static final class Bone {
        final String name;
        final int parent;
        final float[] origin;
        final float[] rotation;
        /**
         * A bone's cubes are drawn relative to its origin, which is where the stack sits when they
         * render.
         */
        final List<Cube> cubes = new ArrayList<>();
        Bone(String name, int parent, float[] origin, float[] rotation) {
            this.name = name; this.parent = parent; this.origin = origin; this.rotation = rotation;
        }
    }

    /**
     * Each cube has its own pivot and rotation. Inflate grows both corners outward, so from 0 and
     * to 4 with an inflate of 0.5 become -0.5 and 4.5.
     */
    private static final class Cube {
        final float[] origin;
        final Quaternionf rotation;
        final List<Face> faces = new ArrayList<>();
        Cube(JsonObject object) {
            this.origin = vector(object, "origin");
            float[] euler = vector(object, "rotation");
            // The arguments are passed in z, y, x order to match rotationZYX, the same order
            // transformBone uses.
            this.rotation = new Quaternionf().rotationZYX(euler[2] * DEG, euler[1] * DEG, euler[0] * DEG);
            float[] from = vector(object, "from");
            float[] to = vector(object, "to");
            float inflate = object.get("inflate").getAsFloat();
            for (int i = 0; i < 3; i++) { from[i] -= inflate; to[i] += inflate; }
            for (JsonElement element : object.getAsJsonArray("faces")) faces.add(new Face(element.getAsJsonObject(), from, to));
        }
        /**
         * Translates from the bone origin to the cube pivot, rotates about that pivot, and emits
         * each face's four corners relative to the pivot.
         */
        void render(PoseStack stack, VertexConsumer consumer, int light, int overlay, int color, float[] parentOrigin) {
            stack.pushPose();
            stack.translate(origin[0] - parentOrigin[0], origin[1] - parentOrigin[1], origin[2] - parentOrigin[2]);
            stack.mulPose(rotation);
            PoseStack.Pose pose = stack.last();
            for (Face face : faces) {
                for (int i = 0; i < 4; i++) {
                    float[] p = face.vertices[i];
                    consumer.addVertex(pose, p[0] - origin[0], p[1] - origin[1], p[2] - origin[2])
                            .setColor(color).setUv(face.uv[i][0], face.uv[i][1]).setOverlay(overlay).setLight(light)
                            .setNormal(pose, face.normal[0], face.normal[1], face.normal[2]);
                }
            }
            stack.popPose();
        }
    }

    private static final class Face {
        final float[][] vertices;
        final float[][] uv = new float[4][2];
        final float[] normal;
        Face(JsonObject object, float[] from, float[] to) {
            float x0 = from[0], y0 = from[1], z0 = from[2];
            float x1 = to[0], y1 = to[1], z1 = to[2];
            String side = object.get("side").getAsString();
            // Each side lists its four corners in a fixed winding, and the UV array below is
            // paired with that order index by index.
            vertices = switch (side) {
                case "north" -> new float[][] {{x1,y1,z0},{x1,y0,z0},{x0,y0,z0},{x0,y1,z0}};
                case "south" -> new float[][] {{x0,y1,z1},{x0,y0,z1},{x1,y0,z1},{x1,y1,z1}};
                case "east" -> new float[][] {{x1,y1,z1},{x1,y0,z1},{x1,y0,z0},{x1,y1,z0}};
                case "west" -> new float[][] {{x0,y1,z0},{x0,y0,z0},{x0,y0,z1},{x0,y1,z1}};
                case "up" -> new float[][] {{x0,y1,z0},{x0,y1,z1},{x1,y1,z1},{x1,y1,z0}};
                case "down" -> new float[][] {{x0,y0,z1},{x0,y0,z0},{x1,y0,z0},{x1,y0,z1}};
                default -> throw new IllegalArgumentException("Unknown face " + side);
            };
            // Unknown sides have already thrown above, so the default branch here is only reached
            // for "down".
            normal = switch (side) {
                case "north" -> new float[]{0,0,-1};
                case "south" -> new float[]{0,0,1};
                case "east" -> new float[]{1,0,0};
                case "west" -> new float[]{-1,0,0};
                case "up" -> new float[]{0,1,0};
                default -> new float[]{0,-1,0};
            };
            JsonArray data = object.getAsJsonArray("uv");
            float u0 = data.get(0).getAsFloat(), v0 = data.get(1).getAsFloat();
            float u1 = data.get(2).getAsFloat(), v1 = data.get(3).getAsFloat();
            // The corner order here matches the vertex order: top-left, bottom-left, bottom-right,
            // top-right in UV terms.
            float[][] source = {{u0,v0},{u0,v1},{u1,v1},{u1,v0}};
            // Rotation shifts which corner each UV pair goes to, not each UV axis.
            int turns = Math.floorMod(object.get("rotation").getAsInt() / 90, 4);
            for (int i = 0; i < 4; i++) uv[i] = source[(i + turns) % 4];
        }
    }
}
