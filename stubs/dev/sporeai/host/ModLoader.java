// Stand-in for NeoForge's FML loader and Minecraft's bootstrap: loads spore_ai from its compiled classes as FML does; the mixins are applied by MixinClassLoader.
package dev.sporeai.host;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.electronwill.nightconfig.core.Config;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.simibubi.create.AllBlocks;
import com.tacz.guns.init.ModItems;

import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforgespi.language.IModInfo;
import vazkii.patchouli.api.PatchouliAPI;

public final class ModLoader {
    public static final String MOD_ID = "spore_ai";
    private static final String MOD_PACKAGE = "com/sx/sporeaimod";
    /** YesSteveModel, at the version the mod's YSM bridges accept; its classes are stand-ins that draw nothing. */
    private static final String YSM_ID = "yes_steve_model";
    private static final String YSM_VERSION = "2.6.5-neoforge+mc1.21.1";
    private static final Logger LOGGER = LoggerFactory.getLogger("FML");
    private static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> ATTRIBUTES = new HashMap<>();
    private static final Set<LivingEntity> ATTRIBUTED = Collections.newSetFromMap(new WeakHashMap<>());
    private static IEventBus modBus;
    private static ModContainer container;

    private ModLoader() {}

    public static IEventBus modBus() {
        return modBus;
    }

    public static ModContainer container() {
        return container;
    }

    /**
     * Loads spore_ai once per process: bootstrap, mod bus and container, the @Mod classes, the @EventBusSubscriber classes,
     * the configs, the registries and the mod-bus setup events. Later calls only reload the configs from configDir.
     */
    public static synchronized void load(Path configDir) {
        if (container != null) {
            loadConfigs(configDir);
            return;
        }
        bootstrap();
        modBus = new EventBus();
        container = new ModContainer(modInfo(), modBus);
        List<Class<?>> classes = scan();
        construct(classes);
        subscribe(classes);
        loadConfigs(configDir);
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) modBus.post(new RegisterEvent(registry.key(), registry));
        modBus.post(new EntityAttributeCreationEvent(ATTRIBUTES));
        // Under NeoForge, the suppliers collected by EntityAttributeCreationEvent become the
        // default attributes an entity is built with. Here they are copied onto each living entity
        // as it joins a level, at the highest priority so that later join listeners already see
        // them.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, EntityJoinLevelEvent.class, ModLoader::applyAttributes);
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new RegisterCapabilitiesEvent());
        modBus.post(new FMLCommonSetupEvent());
        modBus.post(new FMLClientSetupEvent());
        modBus.post(new RegisterKeyMappingsEvent());
        EntityRendererProvider.Context renderers = new EntityRendererProvider.Context(new ItemInHandRenderer(), clientResources(), new ModelManager());
        modBus.post(new EntityRenderersEvent.RegisterRenderers(renderers));
        modBus.post(new RegisterParticleProvidersEvent());
        modBus.post(new RegisterMenuScreensEvent());
    }

    /** STARTUP, COMMON and CLIENT configs (NeoForge's TOML files) from the run folder's config/. */
    static void loadConfigs(Path configDir) {
        for (ModConfig.Type type : List.of(ModConfig.Type.STARTUP, ModConfig.Type.COMMON, ModConfig.Type.CLIENT)) {
            ConfigTracker.INSTANCE.loadConfigs(type, configDir);
        }
    }

    /** Sets every value named key in the loaded spore_ai configs (wherever its section is) and saves them. */
    static void setConfigValue(String key, Object value) {
        for (ModConfig config : ConfigTracker.INSTANCE.configs()) {
            if (!MOD_ID.equals(config.getModId()) || config.getLoadedConfig() == null) continue;
            if (set(config.getLoadedConfig().config(), key, value)) config.getLoadedConfig().save();
        }
    }

    private static boolean set(Config config, String key, Object value) {
        boolean found = false;
        for (Config.Entry entry : config.entrySet()) {
            if (entry.getValue() instanceof Config section) found |= set(section, key, value);
            else if (entry.getKey().equals(key)) {
                entry.setValue(value);
                found = true;
            }
        }
        return found;
    }

    /** Minecraft's part: the vanilla entries the stand-ins define, the Spore mod's entity types and the vanilla commands. */
    private static void bootstrap() {
        registerConstants(Blocks.class, Block.class, BuiltInRegistries.BLOCK);
        registerConstants(Items.class, Item.class, BuiltInRegistries.ITEM);
        registerConstants(EntityType.class, EntityType.class, BuiltInRegistries.ENTITY_TYPE);
        SporeEntities.register();
        VanillaContent.register();
        ModList.get().addMod("spore");
        AllBlocks.register();
        ModList.get().addMod("create");
        PatchouliAPI.register();
        ModList.get().addMod("patchouli");
        new ModContainer(modInfo(YSM_ID, YSM_VERSION), new EventBus());
        ModItems.register();
        NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class, HostCommands::register);
    }

    @SuppressWarnings("unchecked")
    private static <T> void registerConstants(Class<?> holder, Class<?> type, Registry<T> registry) {
        for (Field field : holder.getFields()) {
            if (!Modifier.isStatic(field.getModifiers()) || !type.isAssignableFrom(field.getType())) continue;
            // Ids come from the field names, lowercased in the minecraft namespace, so a field
            // OAK_LOG registers as minecraft:oak_log, where vanilla names each entry explicitly;
            // an id already in the registry is left as it is.
            ResourceLocation id = ResourceLocation.withDefaultNamespace(field.getName().toLowerCase(Locale.ROOT));
            try {
                if (!registry.containsKey(id)) Registry.register(registry, id, (T) field.get(null));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The client's resources: the assets of the mods on the class path, as their resource packs serve them. */
    private static ResourceManager clientResources() {
        ClassLoader loader = ModLoader.class.getClassLoader();
        return id -> Optional.ofNullable(loader.getResource("assets/" + id.getNamespace() + "/" + id.getPath()))
                .map(url -> new Resource(url::openStream));
    }

    private static IModInfo modInfo() {
        String version = "1.0.0";
        try (InputStream in = ModLoader.class.getClassLoader().getResourceAsStream("META-INF/neoforge.mods.toml")) {
            // This takes the first version = "..." line of the toml. A value containing $, which
            // FML would fill in from the mod file, is not matched, and neither is a missing file
            // or line, so 1.0.0 stays.
            Matcher m = in == null ? null : Pattern.compile("(?m)^\\s*version\\s*=\\s*\"([^\"$]+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (m != null && m.find()) version = m.group(1);
        } catch (IOException ignored) {
            // keep the default version
        }
        return modInfo(MOD_ID, version);
    }

    private static IModInfo modInfo(String modId, String modVersion) {
        return new IModInfo() {
            @Override
            public String getModId() {
                return modId;
            }

            @Override
            public Object getVersion() {
                return modVersion;
            }
        };
    }

    /** The mod's compiled classes on the classpath (directories or jars), mixin classes excepted: those are never loaded as classes. */
    private static List<Class<?>> scan() {
        ClassLoader loader = ModLoader.class.getClassLoader();
        Set<String> names = new TreeSet<>();
        try {
            for (URL url : Collections.list(loader.getResources(MOD_PACKAGE))) {
                if ("file".equals(url.getProtocol())) {
                    Path root = Path.of(url.toURI()).getParent().getParent().getParent();
                    try (Stream<Path> files = Files.walk(Path.of(url.toURI()))) {
                        files.map(root::relativize).map(Path::toString).forEach(name -> addClass(names, name.replace('\\', '/')));
                    }
                } else if (url.openConnection() instanceof JarURLConnection jar) {
                    jar.getJarFile().stream().forEach(entry -> addClass(names, entry.getName()));
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot scan the mod's classes", e);
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String name : names) {
            try {
                classes.add(Class.forName(name, false, loader));
            } catch (ClassNotFoundException | LinkageError e) {
                LOGGER.warn("Skipping class {}: {}", name, e.toString());
            }
        }
        return classes;
    }

    private static void addClass(Set<String> names, String path) {
        if (path.startsWith(MOD_PACKAGE + "/") && path.endsWith(".class") && !path.startsWith(MOD_PACKAGE + "/mixin/")) {
            names.add(path.substring(0, path.length() - ".class".length()).replace('/', '.'));
        }
    }

    /** Constructs the @Mod("spore_ai") classes of this side (the physical client), the common one first. */
    private static void construct(List<Class<?>> classes) {
        List<Class<?>> mods = new ArrayList<>();
        for (Class<?> c : classes) {
            Mod mod = annotation(c, Mod.class);
            // Only classes whose dist lists CLIENT are constructed, because this loader always
            // plays the physical client, whereas FML checks the dist it actually launched.
            if (mod != null && MOD_ID.equals(mod.value()) && Arrays.asList(mod.dist()).contains(Dist.CLIENT)) mods.add(c);
        }
        if (mods.isEmpty()) LOGGER.warn("No @Mod(\"{}\") class found: the mod is not constructed", MOD_ID);
        mods.sort(Comparator.comparingInt(c -> c.getAnnotation(Mod.class).dist().length == 1 ? 1 : 0));
        for (Class<?> c : mods) {
            Constructor<?> constructor = Arrays.stream(c.getConstructors())
                    .max(Comparator.comparingInt(Constructor::getParameterCount))
                    .orElseThrow(() -> new IllegalStateException(c + " has no public constructor"));
            Object[] args = Arrays.stream(constructor.getParameterTypes()).map(ModLoader::argument).toArray();
            try {
                constructor.newInstance(args);
                LOGGER.info("Constructed {}", c.getName());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Failed to construct " + c.getName(), e.getCause() == null ? e : e.getCause());
            }
        }
    }

    private static Object argument(Class<?> type) {
        if (type == IEventBus.class) return modBus;
        if (type == ModContainer.class) return container;
        if (type == Dist.class) return Dist.CLIENT;
        throw new IllegalStateException("Unsupported @Mod constructor parameter " + type.getName());
    }

    /**
     * Registers each @EventBusSubscriber(modid = "spore_ai") class of this side on the bus it names. As FML does, a class on
     * the game bus gets its mod-bus events (IModBusEvent) from the mod bus: it is registered there too, where only its
     * listeners of the events the mod bus posts are called.
     */
    private static void subscribe(List<Class<?>> classes) {
        for (Class<?> c : classes) {
            EventBusSubscriber subscriber = annotation(c, EventBusSubscriber.class);
            // Subscribers are filtered on Dist.CLIENT alone for the same reason as construct; a
            // blank modid is taken as spore_ai's.
            if (subscriber == null || !(subscriber.modid().isEmpty() || MOD_ID.equals(subscriber.modid()))
                    || !Arrays.asList(subscriber.value()).contains(Dist.CLIENT)) continue;
            try {
                (subscriber.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(c);
                if (subscriber.bus() == EventBusSubscriber.Bus.GAME && listensToModBusEvents(c)) modBus.register(c);
            } catch (RuntimeException | LinkageError e) {
                LOGGER.warn("Skipping subscriber {}: {}", c.getName(), e.toString());
            }
        }
    }

    private static boolean listensToModBusEvents(Class<?> c) {
        for (Method method : c.getDeclaredMethods()) {
            if (method.isAnnotationPresent(SubscribeEvent.class) && method.getParameterCount() == 1
                    && IModBusEvent.class.isAssignableFrom(method.getParameterTypes()[0])) return true;
        }
        return false;
    }

    private static <A extends java.lang.annotation.Annotation> A annotation(Class<?> c, Class<A> type) {
        try {
            return c.getAnnotation(type);
        } catch (RuntimeException | LinkageError e) {
            LOGGER.warn("Skipping class {}: {}", c.getName(), e.toString());
            return null;
        }
    }

    /** Gives a joining living entity the base attributes its type got in EntityAttributeCreationEvent (once). */
    @SuppressWarnings("unchecked")
    private static void applyAttributes(EntityJoinLevelEvent event) {
        if (!(event.getEntity() instanceof LivingEntity living) || !ATTRIBUTED.add(living)) return;
        AttributeSupplier supplier = ATTRIBUTES.get(living.getType());
        if (supplier == null) return;
        // Health is raised to the new maximum only if it was full before the base values change:
        // at 20 of 20, a max health raised to 40 gives 40; at 10 of 20, health stays 10.
        boolean fullHealth = living.getHealth() >= living.getMaxHealth();
        for (Field field : Attributes.class.getFields()) {
            if (!Holder.class.isAssignableFrom(field.getType())) continue;
            try {
                Holder<Attribute> attribute = (Holder<Attribute>) field.get(null);
                if (supplier.hasAttribute(attribute)) living.getAttribute(attribute).setBaseValue(supplier.getBaseValue(attribute));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        if (fullHealth) living.setHealth(living.getMaxHealth());
    }
}
