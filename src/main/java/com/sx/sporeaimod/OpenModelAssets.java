/*
 * Loads a model folder described by ysm.json into an OpenMindModel and registers the folder's PNG
 * as a dynamic texture under the given id. load reads the descriptor, the geometry, the texture
 * and an optional animation file through child and read, which keep paths inside the folder and
 * cap JSON size. normalize then orders the bones so each parent comes before its children, and it
 * converts every cube with cube. validateAnimations and a bone-name check reject clips the model
 * cannot play. Every check runs before the texture is registered, so a rejected folder registers
 * nothing.
 */
package com.sx.sporeaimod;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

public final class OpenModelAssets {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public static OpenMindModel load(Path dir, EntityRendererProvider.Context context, ResourceLocation textureId) throws Exception {
        JsonObject descriptor = read(child(dir, "ysm.json"));
        JsonObject player = descriptor.getAsJsonObject("files").getAsJsonObject("player");
        // A player entry that binds animation controllers is rejected outright; only plain named
        // clips from the animation file are supported.
        if (player.has("animation_controllers") || player.has("controller")) {
            throw new IOException("当前不支持绑定的 YSM 控制器；请使用样板动作名称");
        }
        JsonObject model = read(child(dir, player.getAsJsonObject("model").get("main").getAsString()));
        // Only the first geometry entry is used; its declared texture size is checked against the
        // real PNG size further down.
        JsonObject geo = model.getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
        JsonObject desc = geo.getAsJsonObject("description");
        int w = desc.get("texture_width").getAsInt();
        int h = desc.get("texture_height").getAsInt();
        // Width and height must each be in 1..2048 inclusive, so a declared 0 or 4096 fails here
        // before any file is opened.
        if (w < 1 || h < 1 || w > 2048 || h > 2048) {
            throw new IOException("贴图尺寸必须在 1–2048 之间");
        }
        JsonElement textureSource = player.getAsJsonArray("texture").get(0);
        // The first texture entry is either a plain relative path or an object whose "uv" field
        // holds that path; any later entries are ignored.
        Path png = child(dir, textureSource.isJsonObject() ? textureSource.getAsJsonObject().get("uv").getAsString() : textureSource.getAsString());
        // The PNG byte size is capped at 16,000,000 before decoding, so an oversized file is never
        // read into memory.
        if (Files.size(png) > 16_000_000) {
            throw new IOException("贴图文件过大");
        }
        float scale = 1.0f;
        // height_scale defaults to 1.0 and must be finite and in (0, 2]; for example 0, -1 or 2.5
        // all fail the next check.
        if (descriptor.has("properties") && descriptor.getAsJsonObject("properties").has("height_scale")) {
            scale = descriptor.getAsJsonObject("properties").get("height_scale").getAsFloat();
        }
        if (!Float.isFinite(scale) || scale <= 0.0f || scale > 2.0f) {
            throw new IOException("缩放必须在 0–2 之间");
        }
        // A width_scale, if present, must equal height_scale exactly, because the single stored
        // scale is applied uniformly.
        if (descriptor.has("properties") && descriptor.getAsJsonObject("properties").has("width_scale")
            && descriptor.getAsJsonObject("properties").get("width_scale").getAsFloat() != scale) {
            throw new IOException("当前只支持宽高一致的缩放");
        }
        JsonObject normalized = normalize(geo, w, h, scale);
        // Stays an empty object when the player entry names no main animation, so the model is
        // built with no clips.
        JsonObject animations = new JsonObject();
        if (player.has("animation") && player.getAsJsonObject("animation").has("main")) {
            animations = read(child(dir, player.getAsJsonObject("animation").get("main").getAsString()))
                .getAsJsonObject("animations");
            // Clip structure is validated first, so the loop below can assume every clip and
            // "bones" value is an object.
            validateAnimations(animations);
            // Names come from the raw geometry, which match the names normalize writes, so every
            // bone a clip animates must exist in the model.
            Set<String> boneNames = new HashSet<>();
            for (JsonElement b : geo.getAsJsonArray("bones")) {
                boneNames.add(b.getAsJsonObject().get("name").getAsString());
            }
            for (Map.Entry<String, JsonElement> clip : animations.entrySet()) {
                if (!clip.getValue().getAsJsonObject().has("bones")) {
                    continue;
                }
                for (String name : clip.getValue().getAsJsonObject().getAsJsonObject("bones").keySet()) {
                    if (!boneNames.contains(name)) {
                        throw new IOException("动作引用缺失骨骼：" + name);
                    }
                }
            }
        }
        // The model is built before the PNG is decoded, so a texture failure below discards it
        // without registering anything.
        OpenMindModel result = new OpenMindModel(context.bakeLayer(ModelLayers.PLAYER_SLIM), normalized, textureId, animations);
        try (InputStream in = Files.newInputStream(png)) {
            NativeImage image = NativeImage.read(in);
            if (image.getWidth() != w || image.getHeight() != h) {
                // The image is closed by hand on a size mismatch because it is never handed to a
                // DynamicTexture that would own it.
                image.close();
                throw new IOException("PNG 尺寸与模型声明不一致");
            }
            Minecraft.getInstance().getTextureManager().register(textureId, new DynamicTexture(image));
        }
        return result;
    }

    /**
     * Caps a JSON file at 4,000,000 bytes before parsing; a top-level value that is not an object
     * makes getAsJsonObject throw.
     */
    static JsonObject read(Path path) throws IOException {
        if (Files.size(path) > 4_000_000) {
            throw new IOException("模型 JSON 过大");
        }
        try (Reader r = Files.newBufferedReader(path)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        }
    }

    /**
     * toRealPath needs the file to exist and resolves symlinks, so a missing file, a "../" path or
     * a link leading outside the folder all throw instead of returning.
     */
    static Path child(Path root, String rel) throws IOException {
        Path p = root.resolve(rel).normalize().toRealPath();
        if (!p.startsWith(root.toRealPath())) {
            throw new IOException("模型引用超出文件夹");
        }
        return p;
    }

    /**
     * Produces bones in parent-first order, with each parent stored as an index into the output
     * array, and a flat cube list tagged by bone index.
     */
    static JsonObject normalize(JsonObject geo, int width, int height, float scale) {
        JsonArray source = geo.getAsJsonArray("bones");
        JsonArray bones = new JsonArray();
        JsonArray cubes = new JsonArray();
        if (source.size() > 512) {
            throw new IllegalArgumentException("骨骼过多");
        }
        Map<String, JsonObject> pending = new LinkedHashMap<>();
        Map<String, Integer> indices = new HashMap<>();
        for (JsonElement e : source) {
            JsonObject b = e.getAsJsonObject();
            String n = b.get("name").getAsString();
            // Names are keys for parent lookup, so a repeated name would be ambiguous and is
            // rejected.
            if (pending.put(n, b) != null) {
                throw new IllegalArgumentException("重复骨骼: " + n);
            }
        }
        // Each pass emits every pending bone whose parent is already emitted. For [arm(parent
        // body), body], pass one skips arm and gives body index 0; pass two gives arm index 1 with
        // parent 0.
        while (!pending.isEmpty()) {
            boolean progress = false;
            Iterator<Map.Entry<String, JsonObject>> it = pending.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, JsonObject> entry = it.next();
                JsonObject b = entry.getValue();
                String parent = b.has("parent") ? b.get("parent").getAsString() : null;
                if (parent != null && !indices.containsKey(parent)) {
                    continue;
                }
                float[] pivot = vector(b, "pivot", new float[3]);
                float[] rot = vector(b, "rotation", new float[3]);
                JsonObject out = new JsonObject();
                out.addProperty("name", entry.getKey());
                // Root bones get parent -1; any other parent is already in indices because of the
                // check above.
                out.addProperty("parent", parent == null ? -1 : indices.get(parent));
                out.add("origin", vec(pivot));
                // X and Y rotation are negated and Z is kept; cubes use the same conversion.
                out.add("rotation", vec(-rot[0], -rot[1], rot[2]));
                int index = bones.size();
                indices.put(entry.getKey(), index);
                bones.add(out);
                if (b.has("cubes")) {
                    for (JsonElement c : b.getAsJsonArray("cubes")) {
                        cubes.add(cube(c.getAsJsonObject(), index, pivot, width, height));
                    }
                }
                it.remove();
                progress = true;
            }
            // A pass that emits nothing means the remaining bones name a parent that does not
            // exist or form a cycle, so looping again would never end.
            if (!progress) {
                throw new IllegalArgumentException("骨骼父级缺失或存在循环");
            }
        }
        // The cube limit is checked only after all bones are converted, so an over-limit model
        // fails after doing the full work.
        if (cubes.size() > 4096) {
            throw new IllegalArgumentException("方块过多");
        }
        JsonObject out = new JsonObject();
        out.addProperty("scale", scale);
        out.add("bones", bones);
        out.add("cubes", cubes);
        return out;
    }

    /**
     * Converts one cube into absolute from/to corners, a pivot, a rotation and per-face UVs
     * divided by the texture size w by h.
     */
    static JsonObject cube(JsonObject c, int bone, float[] bp, int w, int h) {
        float[] from = vector(c, "origin", new float[3]);
        float[] size = vector(c, "size", new float[3]);
        // A cube without its own pivot uses its bone's pivot array, which is shared and not
        // modified.
        float[] pivot = vector(c, "pivot", bp);
        float[] r = vector(c, "rotation", new float[3]);
        for (float s : size) {
            if (s <= 0.0f) {
                throw new IllegalArgumentException("当前只支持有体积的方块");
            }
        }
        // Inflate must be finite and at most 16 in magnitude, and it must not flip any axis; for
        // size 1, an inflate of -0.5 gives 1 + 2×(-0.5) = 0 and is rejected.
        float inflate = c.has("inflate") ? c.get("inflate").getAsFloat() : 0.0f;
        if (!Float.isFinite(inflate) || Math.abs(inflate) > 16.0f) {
            throw new IllegalArgumentException("无效膨胀值");
        }
        for (float s : size) {
            if (s + 2.0f * inflate <= 0.0f) {
                throw new IllegalArgumentException("膨胀导致反向几何");
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("bone", bone);
        out.add("origin", vec(pivot));
        out.add("rotation", vec(-r[0], -r[1], r[2]));
        out.add("from", vec(from));
        // The corners come from the uninflated size; inflate is stored separately.
        out.add("to", vec(from[0] + size[0], from[1] + size[1], from[2] + size[2]));
        out.addProperty("inflate", inflate);
        JsonObject faceUv;
        if (c.get("uv").isJsonObject()) {
            faceUv = c.getAsJsonObject("uv");
        } else {
            // Box UV: the face rectangles are laid out from the [u, v] corner. For uv [0,0] and
            // size 4×12×4, north is at (4,4) 4×12, south at (12,4), east at (0,4) 4×12, west at
            // (8,4), up at (4,0) 4×4 and down at (8,0).
            float[] uv = numbers(c.getAsJsonArray("uv"), 2);
            float u = uv[0];
            float v = uv[1];
            float x = size[0];
            float y = size[1];
            float z = size[2];
            faceUv = new JsonObject();
            uv(faceUv, "north", u + z, v + z, x, y);
            uv(faceUv, "south", u + 2 * z + x, v + z, x, y);
            uv(faceUv, "east", u, v + z, z, y);
            uv(faceUv, "west", u + z + x, v + z, z, y);
            uv(faceUv, "up", u + z, v, x, z);
            uv(faceUv, "down", u + z + x, v, x, z);
        }
        // Mirrored UVs are rejected, both for per-face UV objects and for generated box UVs.
        if (c.has("mirror") && c.get("mirror").getAsBoolean()) {
            throw new IllegalArgumentException("请先在 Blockbench 展开镜像 UV");
        }
        JsonArray faces = new JsonArray();
        for (Map.Entry<String, JsonElement> entry : faceUv.entrySet()) {
            JsonObject f = entry.getValue().getAsJsonObject();
            float[] u = numbers(f.getAsJsonArray("uv"), 2);
            float[] s = numbers(f.getAsJsonArray("uv_size"), 2);
            if (f.has("uv_rotation") && f.get("uv_rotation").getAsFloat() != 0.0f) {
                throw new IllegalArgumentException("请先在 Blockbench 展开旋转 UV");
            }
            // min/max lets a negative uv_size, which flips the face, pass as long as both edges
            // stay inside 0..w and 0..h.
            if (Math.min(u[0], u[0] + s[0]) < 0.0f || Math.max(u[0], u[0] + s[0]) > w
                || Math.min(u[1], u[1] + s[1]) < 0.0f || Math.max(u[1], u[1] + s[1]) > h) {
                throw new IllegalArgumentException("UV 超出贴图范围");
            }
            JsonObject fOut = new JsonObject();
            fOut.addProperty("side", entry.getKey());
            fOut.addProperty("rotation", 0);
            // Corners are scaled to 0..1; on a 64×64 texture, north at (4,4) size 4×12 becomes
            // [0.0625, 0.0625, 0.125, 0.25].
            fOut.add("uv", vec(u[0] / w, u[1] / h, (u[0] + s[0]) / w, (u[1] + s[1]) / h));
            faces.add(fOut);
        }
        out.add("faces", faces);
        return out;
    }

    static void uv(JsonObject o, String side, float u, float v, float w, float h) {
        JsonObject f = new JsonObject();
        f.add("uv", vec(u, v));
        f.add("uv_size", vec(w, h));
        o.add(side, f);
    }

    static JsonArray vec(float... v) {
        JsonArray a = new JsonArray();
        for (float f : v) {
            a.add(f);
        }
        return a;
    }

    /**
     * Allows only "rotation" channels, given either as one 3-number array or as an object mapping
     * time strings to 3-number arrays.
     */
    static void validateAnimations(JsonObject animations) {
        for (Map.Entry<String, JsonElement> a : animations.entrySet()) {
            JsonObject clip = a.getValue().getAsJsonObject();
            if (clip.has("animation_length")) {
                float n = clip.get("animation_length").getAsFloat();
                if (!Float.isFinite(n) || n <= 0.0f) {
                    throw new IllegalArgumentException("动作时长不合法");
                }
            }
            if (!clip.has("bones")) {
                continue;
            }
            for (Map.Entry<String, JsonElement> b : clip.getAsJsonObject("bones").entrySet()) {
                for (Map.Entry<String, JsonElement> channel : b.getValue().getAsJsonObject().entrySet()) {
                    if (!channel.getKey().equals("rotation")) {
                        throw new IllegalArgumentException("当前仅支持数值旋转动作；请使用样板骨架");
                    }
                    JsonElement value = channel.getValue();
                    if (value.isJsonArray()) {
                        numbers(value.getAsJsonArray(), 3);
                        continue;
                    }
                    for (Map.Entry<String, JsonElement> key : value.getAsJsonObject().entrySet()) {
                        // A key that is not a number makes parseFloat throw NumberFormatException;
                        // negative or infinite times are rejected.
                        float t = Float.parseFloat(key.getKey());
                        if (!Float.isFinite(t) || t < 0.0f) {
                            throw new IllegalArgumentException("关键帧时间错误");
                        }
                        numbers(key.getValue().getAsJsonArray(), 3);
                    }
                }
            }
        }
    }

    /**
     * An absent key returns the fallback array itself rather than a copy.
     */
    static float[] vector(JsonObject o, String key, float[] fallback) {
        return o.has(key) ? numbers(o.getAsJsonArray(key), 3) : fallback;
    }

    /**
     * Requires exactly count entries, each finite and within ±10000.
     */
    static float[] numbers(JsonArray a, int count) {
        if (a.size() != count) {
            throw new IllegalArgumentException("向量维数错误");
        }
        float[] v = new float[count];
        for (int i = 0; i < count; i++) {
            v[i] = a.get(i).getAsFloat();
            if (!Float.isFinite(v[i]) || Math.abs(v[i]) > 10000f) {
                throw new IllegalArgumentException("数值不合法");
            }
        }
        return v;
    }
}
