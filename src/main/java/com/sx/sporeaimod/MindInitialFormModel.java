/*
 * Loads a bone-and-cube skeleton from JSON and draws it instead of the player model's own parts,
 * while still running the player animation to steer it. setupAnim records arm poses, crouching and
 * age; renderToBuffer then walks root bones depth-first, each bone translating by its origin minus
 * its parent's origin and rotating by its JSON angles adjusted by the matching vanilla part.
 * translateToHand and copyPropertiesTo replay the same chain transform to place held items and fit
 * armor. Parents must precede children in the bone list, which lets child lookup scan forward
 * only.
 */
package com.sx.sporeaimod;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import java.io.Reader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Renders the initial form from its JSON bone and cube geometry. Parent pivots
 * are accumulated in the model-unit JSON space, then mapped into Minecraft's
 * entity space.
 */
public final class MindInitialFormModel extends PlayerModel<HumanoidMindEntity> {
    public static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "spore_ai", "textures/entity/mind_initial_form.png");
    private static final ResourceLocation GEOMETRY = ResourceLocation.fromNamespaceAndPath(
            "spore_ai", "models/entity/mind_initial_form.json");
    /**
     * Degrees-to-radians factor used for every JSON rotation.
     */
    private static final float DEG = ((float) Math.PI) / 180F;

    /**
     * Bones in JSON order; a bone's index is what parent links and a cube's "bone" field refer to.
     */
    private final List<Bone> bones = new ArrayList<>();
    /**
     * With duplicate names the map keeps the last bone, while the list keeps both.
     */
    private final Map<String, Bone> named = new HashMap<>();
    /**
     * Model units per sixteenth of a block, checked to lie in (0, 2].
     */
    private final float scale;
    /**
     * Last age from setupAnim, read by transformBone to drive the wing angle, so rendering depends
     * on setupAnim having run first.
     */
    private float age;

    private MindInitialFormModel(ModelPart proxy, JsonObject geometry) {
        super(proxy, true);
        this.scale = geometry.get("scale").getAsFloat();
        if (!Float.isFinite(this.scale) || scale <= 0.0F || scale > 2.0F) {
            throw new IllegalArgumentException("Invalid model scale");
        }
        for (JsonElement element : geometry.getAsJsonArray("bones")) {
            JsonObject json = element.getAsJsonObject();
            // The parent must be -1 or an already added bone, so the first bone is a root and no
            // cycle can form; e.g. with three bones added, parent 2 passes and parent 3 throws.
            int parent = json.get("parent").getAsInt();
            if (parent < -1 || parent >= bones.size()) {
                throw new IllegalArgumentException("Invalid bone parent");
            }
            Bone bone = new Bone(json.get("name").getAsString(), parent,
                    vector(json, "origin"), vector(json, "rotation"));
            bones.add(bone);
            named.put(bone.name, bone);
        }
        for (JsonElement element : geometry.getAsJsonArray("cubes")) {
            JsonObject json = element.getAsJsonObject();
            // The cube's bone index goes straight to List.get, so an out-of-range value throws and
            // load reports it as a failed load.
            bones.get(json.get("bone").getAsInt()).cubes.add(new Cube(json));
        }
        // translateToHand and fitArmor look these names up, and the Proto pair is matched for wing
        // motion; checking them here keeps named.get from returning null later.
        for (String name : List.of("Head", "body", "left hand", "Right hand",
                "left forearm", "right forearm", "left leg", "right leg", "Proto", "Proto2")) {
            if (!named.containsKey(name)) throw new IllegalArgumentException("Missing bone " + name);
        }
    }

    /** Returns null if the geometry or texture is missing or invalid. */
    public static MindInitialFormModel load(EntityRendererProvider.Context context, ModelPart proxy) {
        // The geometry reader opens first, so a missing geometry file throws into the catch, while
        // a missing texture returns null without logging.
        try (Reader reader = context.getResourceManager().openAsReader(GEOMETRY)) {
            if (context.getResourceManager().getResource(TEXTURE).isEmpty()) return null;
            return new MindInitialFormModel(proxy, JsonParser.parseReader(reader).getAsJsonObject());
        } catch (Exception e) {
            LogUtils.getLogger().warn("Could not load initial mind appearance; using stable appearance", e);
            return null;
        }
    }

    @Override
    public void setupAnim(HumanoidMindEntity entity, float pos, float amount, float age, float headYaw, float headPitch) {
        this.crouching = entity.isCrouching();
        // riding keeps any value already set and additionally turns on while the entity sits.
        this.riding = this.riding || entity.isSitting();
        // Poses only distinguish empty from holding; a left-handed entity gets its main-hand pose
        // on the left arm.
        HumanoidModel.ArmPose mainPose = entity.getMainHandItem().isEmpty()
                ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
        HumanoidModel.ArmPose offPose = entity.getOffhandItem().isEmpty()
                ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
        boolean rightHanded = entity.getMainArm() == HumanoidArm.RIGHT;
        this.leftArmPose = rightHanded ? offPose : mainPose;
        this.rightArmPose = rightHanded ? mainPose : offPose;
        // The super call fills the vanilla part angles that transformBone later folds into the
        // matching bones.
        super.setupAnim(entity, pos, amount, age, headYaw, headPitch);
        MindCrankAnimation.apply(this, entity, age);
        this.age = age;
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer buffer, int light, int overlay, int color) {
        // Only roots start a recursion; renderBone reaches every descendant from them.
        pose.pushPose();
        modelSpace(pose);
        for (int i = 0; i < bones.size(); i++) {
            if (bones.get(i).parent == -1) {
                renderBone(i, pose, buffer, light, overlay, color);
            }
        }
        pose.popPose();
    }

    private void modelSpace(PoseStack pose) {
        // Move to the root pivot (lower while crouching), then scale model units
        // to blocks with X and Y mirrored.
        pose.translate(0.0F, 1.5F + (this.crouching ? 0.12F : 0.0F), 0.0F);
        // Example: scale 1 gives 1/16 block per unit, so a 16-unit offset becomes one block.
        float unit = scale / 16.0F;
        pose.scale(-unit, -unit, unit);
    }

    private void renderBone(int index, PoseStack pose, VertexConsumer buffer,
                            int light, int overlay, int color) {
        Bone bone = bones.get(index);
        pose.pushPose();
        transformBone(bone, pose);
        // Cubes get the bone's absolute origin so they can offset themselves from it.
        for (Cube cube : bone.cubes) cube.render(pose, buffer, light, overlay, color, bone.origin);
        // Children can only sit after their parent in the list, so the scan starts at index + 1;
        // each call's push/pop lets siblings start from the same parent transform.
        for (int i = index + 1; i < bones.size(); i++) {
            if (bones.get(i).parent == index) renderBone(i, pose, buffer, light, overlay, color);
        }
        pose.popPose();
    }

    private void transformBone(Bone bone, PoseStack pose) {
        // Origins are absolute, so the step is the difference from the parent's origin, with zero
        // for a root; e.g. parent (0, 24, 0) and child (5, 22, 0) give (5, -2, 0).
        float[] parent = bone.parent < 0 ? new float[3] : bones.get(bone.parent).origin;
        pose.translate(bone.origin[0] - parent[0], bone.origin[1] - parent[1], bone.origin[2] - parent[2]);
        float xRot = bone.rotation[0] * DEG;
        float yRot = bone.rotation[1] * DEG;
        float zRot = bone.rotation[2] * DEG;
        // Only these six bones follow the vanilla animation; forearms and all other bones keep
        // their JSON angles.
        var part = switch (bone.name) {
            case "Head" -> this.head;
            case "body" -> body;
            case "left hand" -> leftArm;
            case "Right hand" -> rightArm;
            case "left leg" -> leftLeg;
            case "right leg" -> rightLeg;
            default -> null;
        };
        // The model-space mirror of X and Y reverses rotation sense about those two axes, so their
        // vanilla angles are subtracted while Z is added; non-body parts also take on the body's X
        // and Y lean.
        if (part != null) {
            xRot -= part.xRot;
            yRot -= part.yRot;
            zRot += part.zRot;
            if (part != body) {
                xRot += body.xRot;
                yRot += body.yRot;
            }
        }
        if (bone.name.equals("Proto") || bone.name.equals("Proto2")) {
            // The boolean is true only for Proto2, so the two wings can be posed differently.
            zRot += MindBodyPresentation.wingAngle(age, bone.name.equals("Proto2"));
        }
        // Angles combine in Z, Y, X order, the same order Cube uses for its fixed rotation.
        pose.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
    }

    /** Held item path: forearm -> palm socket -> back to block scale -> hand offset. */
    public void translateToHand(HumanoidArm arm, PoseStack pose) {
        modelSpace(pose);
        Bone forearm = named.get(arm == HumanoidArm.LEFT ? "left forearm" : "right forearm");
        // Replays every ancestor of the forearm from the root down, as renderBone would, without
        // drawing anything.
        transformChain(forearm, pose);
        float side = arm == HumanoidArm.LEFT ? -1.0F : 1.0F;
        var palm = MindInitialFormAttachments.palm(arm == HumanoidArm.LEFT);
        // The palm point is treated as absolute like bone origins, so subtracting the forearm
        // origin gives the offset inside the forearm frame.
        pose.translate(palm.x() - forearm.origin[0], palm.y() - forearm.origin[1], palm.z() - forearm.origin[2]);
        // Undoes modelSpace's scale and mirror so the item renders at block scale; with scale 1
        // this multiplies by 16.
        float inverse = 16.0F / scale;
        pose.scale(-inverse, -inverse, inverse);
        // Final hand offset, mirrored on X for the left arm.
        pose.translate(side / 16.0F, -0.625F, 0.125F);
    }

    /**
     * Parents are pushed onto a stack while walking up, so popping applies the root first and the
     * target last.
     */
    private void transformChain(Bone target, PoseStack pose) {
        ArrayDeque<Bone> chain = new ArrayDeque<>();
        Bone bone = target;
        while (bone != null) {
            chain.push(bone);
            bone = bone.parent < 0 ? null : bones.get(bone.parent);
        }
        while (!chain.isEmpty()) transformBone(chain.pop(), pose);
    }

    @Override
    public void copyPropertiesTo(HumanoidModel<HumanoidMindEntity> armor) {
        // After the vanilla copy, each armor part's position, angles and scale are overwritten to
        // follow the skeleton; the offsets are in model units and the last three numbers are
        // stretch factors.
        super.copyPropertiesTo(armor);
        fitArmor(armor.head, "Head", 0F, 1.42833F, -3.95789F, 1.25F, 1.0F, 1.0F);
        // Copied after fitting so the overlay matches the adjusted head.
        armor.hat.copyFrom(armor.head);
        fitArmor(armor.body, "body", 0F, -2.34292F, 3.30734F, 1.05F, 1.22F, 1.5F);
        fitArmor(armor.leftArm, "left hand", 0F, 0F, 0F, 1.0F, 1.25F, 1.15F);
        fitArmor(armor.rightArm, "Right hand", 0F, 0F, 0F, 1.0F, 1.25F, 1.15F);
        fitArmor(armor.leftLeg, "left leg", 0F, 0F, 1.21F, 1.05F, 1.5F, 1.5F);
        fitArmor(armor.rightLeg, "right leg", 0F, 0F, 1.21F, 1.05F, 1.5F, 1.5F);
    }

    private void fitArmor(ModelPart part, String name, float dx, float dy, float dz,
                          float sx, float sy, float sz) {
        // A fresh stack holds only this bone's transform, so its matrix can be read back as a part
        // pose.
        PoseStack pose = new PoseStack();
        modelSpace(pose);
        transformChain(named.get(name), pose);
        pose.translate(dx, dy, dz);
        // Removing the mirror leaves the extracted angles in vanilla part convention.
        pose.scale(-1F, -1F, 1F);
        // The translation is in blocks; times 16 gives the pixel units ModelPart positions use,
        // e.g. 0.75 blocks becomes 12.
        Vector3f position = pose.last().pose().getTranslation(new Vector3f()).mul(16F);
        Vector3f angles = pose.last().pose().getUnnormalizedRotation(new Quaternionf())
                .getEulerAnglesZYX(new Vector3f());
        part.setPos(position.x, position.y, position.z);
        part.setRotation(angles.x, angles.y, angles.z);
        // Example: scale 1.2 with a stretch of 1.25 gives a yScale of 1.5.
        part.xScale = scale * sx;
        part.yScale = scale * sy;
        part.zScale = scale * sz;
    }

    private static float[] vector(JsonObject object, String name) {
        JsonArray array = object.getAsJsonArray(name);
        // Exactly three finite numbers are required, so NaN or infinity fails inside load rather
        // than reaching the pose matrices.
        if (array.size() != 3) throw new IllegalArgumentException("Invalid vector");
        float[] result = new float[3];
        for (int i = 0; i < 3; i++) {
            result[i] = array.get(i).getAsFloat();
            if (!Float.isFinite(result[i])) throw new IllegalArgumentException("Non-finite vector");
        }
        return result;
    }

    private static final class Bone {
        final String name;
        final int parent;
        final float[] origin;
        final float[] rotation;
        /**
         * Filled from the cubes array once every bone exists.
         */
        final List<Cube> cubes = new ArrayList<>();

        Bone(String name, int parent, float[] origin, float[] rotation) {
            this.name = name; this.parent = parent; this.origin = origin; this.rotation = rotation;
        }
    }

    private static final class Cube {
        final float[] origin;
        final Quaternionf rotation;
        final List<Face> faces = new ArrayList<>();

        Cube(JsonObject json) {
            origin = vector(json, "origin");
            float[] rot = vector(json, "rotation");
            // Built once at load; JSON angles are X, Y, Z in degrees and are passed in Z, Y, X
            // order.
            rotation = new Quaternionf().rotationZYX(rot[2] * DEG, rot[1] * DEG, rot[0] * DEG);
            float[] from = vector(json, "from");
            float[] to = vector(json, "to");
            // Inflate grows the box on every side, e.g. from 0 and to 4 with inflate 0.5 become
            // -0.5 and 4.5.
            float inflate = json.get("inflate").getAsFloat();
            for (int i = 0; i < 3; i++) {
                from[i] -= inflate;
                to[i] += inflate;
            }
            for (JsonElement element : json.getAsJsonArray("faces")) {
                JsonObject face = element.getAsJsonObject();
                faces.add(new Face(face, from, to));
            }
        }

        void render(PoseStack pose, VertexConsumer buffer, int light, int overlay,
                    int color, float[] parent) {
            pose.pushPose();
            // Moves from the bone pivot to the cube pivot and rotates there; vertices are shifted
            // by the cube origin so the turn happens about that pivot.
            pose.translate(origin[0] - parent[0], origin[1] - parent[1], origin[2] - parent[2]);
            pose.mulPose(rotation);
            PoseStack.Pose matrix = pose.last();
            for (Face face : faces) {
                for (int i = 0; i < 4; i++) {
                    float[] v = face.vertices[i];
                    buffer.addVertex(matrix, v[0] - origin[0], v[1] - origin[1], v[2] - origin[2])
                            .setColor(color)
                            .setUv(face.uv[i][0], face.uv[i][1])
                            .setOverlay(overlay)
                            .setLight(light)
                            .setNormal(matrix, face.normal[0], face.normal[1], face.normal[2]);
                }
            }
            pose.popPose();
        }
    }

    private static final class Face {
        final float[][] vertices;
        final float[][] uv = new float[4][2];
        final float[] normal;

        Face(JsonObject json, float[] from, float[] to) {
            float x0 = from[0], y0 = from[1], z0 = from[2];
            float x1 = to[0], y1 = to[1], z1 = to[2];
            String side = json.get("side").getAsString();
            // Corner order is fixed per side so vertex 0 pairs with the top-left UV, 1
            // bottom-left, 2 bottom-right and 3 top-right before any UV rotation.
            vertices = switch (side) {
                case "north" -> new float[][]{{x1, y1, z0}, {x1, y0, z0}, {x0, y0, z0}, {x0, y1, z0}};
                case "south" -> new float[][]{{x0, y1, z1}, {x0, y0, z1}, {x1, y0, z1}, {x1, y1, z1}};
                case "east" -> new float[][]{{x1, y1, z1}, {x1, y0, z1}, {x1, y0, z0}, {x1, y1, z0}};
                case "west" -> new float[][]{{x0, y1, z0}, {x0, y0, z0}, {x0, y0, z1}, {x0, y1, z1}};
                case "up" -> new float[][]{{x0, y1, z0}, {x0, y1, z1}, {x1, y1, z1}, {x1, y1, z0}};
                case "down" -> new float[][]{{x0, y0, z1}, {x0, y0, z0}, {x1, y0, z0}, {x1, y0, z1}};
                default -> throw new IllegalArgumentException("Unknown face " + side);
            };
            normal = switch (side) {
                case "north" -> new float[]{0F, 0F, -1F};
                case "south" -> new float[]{0F, 0F, 1F};
                case "east" -> new float[]{1F, 0F, 0F};
                case "west" -> new float[]{-1F, 0F, 0F};
                case "up" -> new float[]{0F, 1F, 0F};
                // Only "down" reaches here, since any unknown side already threw in the vertex
                // switch.
                default -> new float[]{0F, -1F, 0F};
            };
            JsonArray coords = json.getAsJsonArray("uv");
            float left = coords.get(0).getAsFloat();
            float top = coords.get(1).getAsFloat();
            float right = coords.get(2).getAsFloat();
            float bottom = coords.get(3).getAsFloat();
            // UV values go to the buffer exactly as given, with no division by texture size here.
            float[][] corners = {{left, top}, {left, bottom}, {right, bottom}, {right, top}};
            // Rotation counts whole quarter turns: 90 gives 1, so vertex 0 takes the bottom-left
            // corner; -90 gives 3 through floorMod; 45 truncates to 0.
            int turns = Math.floorMod(json.get("rotation").getAsInt() / 90, 4);
            for (int i = 0; i < 4; i++) uv[i] = corners[(i + turns) % 4];
        }
    }
}
