// Stand-in for the game itself: loads the mod as NeoForge does, runs an integrated server with one world and a
// client for the current player, and reads host actions (chat, ticks, blocks, items, storms, screens) from stdin.
package net.minecraft.host;

import com.mojang.authlib.GameProfile;
import dev.protomanly.pmweather.weather.Storm;
import dev.protomanly.pmweather.weather.WeatherHandler;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.ClientCommandHandler;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import net.neoforged.neoforge.server.permission.PermissionAPI;

public class Launcher {
    public final Path gameDir;
    public MinecraftServer server;
    public final ModContainer container;
    public ServerPlayer player;
    private final List<ModConfig> serverConfigs = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of("run");
        boolean singleplayer = true;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--dir")) gameDir = Path.of(args[++i]);
            else if (args[i].equals("--server")) singleplayer = false;
        }
        Launcher host = new Launcher(gameDir);
        host.start(singleplayer);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip();
            Minecraft.getInstance().runTasks();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            if (line.equals("quit")) break;
            try {
                host.run(line);
            } catch (Exception e) {
                System.out.println("[host] " + e);
            }
        }
        host.stop();
        Minecraft.getInstance().getSoundManager().closeAudio(); // finishes OpenAL Soft's wave file
        System.exit(0);
    }

    /** Loads the mod and opens the client's sound device, as the game does at start. */
    public Launcher(Path gameDir) throws Exception {
        this.gameDir = gameDir;
        Files.createDirectories(gameDir.resolve("config"));
        FMLEnvironment.dist = Dist.CLIENT;
        Minecraft mc = Minecraft.getInstance();
        mc.gameDirectory = gameDir.toFile();
        mc.getSoundManager().openAudio();

        ModList.get().add("neoforge");
        ModList.get().add("pmweather");
        ModContainer pmweather = new ModContainer("pmweather");
        new dev.protomanly.pmweather.PMWeather(pmweather.getEventBus(), pmweather);
        container = loadMod();
        ModList.get().add(container.getModId());
        IEventBus modBus = container.getEventBus();
        modBus.post(new RegisterPayloadHandlersEvent());
        for (ModConfig config : container.getConfigs()) {
            if (config.getType() == ModConfig.Type.SERVER) serverConfigs.add(config);
            else loadConfig(config, gameDir.resolve("config"));
        }
        modBus.post(new FMLCommonSetupEvent());
        modBus.post(new FMLClientSetupEvent());
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
        ClientCommandHandler.init();
    }

    /** Starts the integrated server on gameDir/world and joins the player "Dev", who is operator. */
    public void start(boolean singleplayer) {
        Minecraft mc = Minecraft.getInstance();
        server = new MinecraftServer(gameDir.resolve("world"), singleplayer, 12345L);
        ServerLifecycleHooks.setCurrentServer(server);
        mc.singleplayerServer = singleplayer ? server : null;
        server.clientLevels = key -> mc.level != null && mc.level.dimension() == key ? mc.level : null;
        for (ModConfig config : serverConfigs) loadConfig(config, server.getWorldPath(LevelResource.ROOT).resolve("serverconfig"));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        PermissionAPI.initializePermissionAPI();
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        for (ServerLevel level : server.getAllLevels()) NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        System.out.println("[host] server started: " + server.getWorldPath(LevelResource.ROOT)
                + (singleplayer ? " (single player)" : " (multiplayer: operator checks apply)"));
        join("Dev", true);
    }

    /** Finds the mod's classes next to its neoforge.mods.toml, constructs the @Mod class and registers @EventBusSubscriber classes. */
    private ModContainer loadMod() throws Exception {
        URL toml = Launcher.class.getClassLoader().getResource("META-INF/neoforge.mods.toml");
        if (toml == null) throw new IllegalStateException("No META-INF/neoforge.mods.toml on the classpath");
        Path root = Path.of(toml.toURI()).getParent().getParent();
        List<Class<?>> classes = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path p : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                String name = root.relativize(p).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
                if (!name.startsWith("net.minecraft.") && !name.startsWith("net.neoforged.") && !name.startsWith("com.mojang.")
                        && !name.startsWith("dev.") && !name.startsWith("tts.")) {
                    classes.add(Class.forName(name, false, Launcher.class.getClassLoader()));
                }
            }
        }
        Class<?> modClass = classes.stream().filter(c -> c.isAnnotationPresent(Mod.class)).findFirst()
                .orElseThrow(() -> new IllegalStateException("No @Mod class found"));
        ModContainer mod = new ModContainer(modClass.getAnnotation(Mod.class).value());
        for (Class<?> c : classes) {
            EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
            if (sub == null || !List.of(sub.value()).contains(FMLEnvironment.dist)) continue;
            (sub.bus() == EventBusSubscriber.Bus.MOD ? mod.getEventBus() : NeoForge.EVENT_BUS).register(c);
        }
        modClass.getConstructor(IEventBus.class, ModContainer.class).newInstance(mod.getEventBus(), mod);
        System.out.println("[host] loaded mod " + mod.getModId() + " (" + modClass.getName() + ")");
        return mod;
    }

    private void loadConfig(ModConfig config, Path dir) {
        config.getSpec().setConfigFile(dir.resolve(config.getFileName()));
        container.getEventBus().post(new ModConfigEvent.Loading(config));
    }

    /** A player joins; the client follows the newest or switched-to player. */
    public ServerPlayer join(String name, boolean op) {
        ServerPlayer existing = server.getPlayerList().getPlayerByName(name);
        if (existing != null) { switchTo(existing); return existing; }
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        server.setOperator(profile, op || server.isSingleplayer() && server.getPlayerList().getPlayerCount() == 0);
        server.getProfileCache().add(profile);
        ServerPlayer sp = new ServerPlayer(server, server.overworld(), profile);
        sp.setPos(0.5, 64, 0.5);
        loadPlayer(sp);
        server.getPlayerList().add(sp);
        switchTo(sp);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(sp));
        System.out.println("[host] " + name + " joined" + (sp.hasPermissions(2) ? " (operator)" : ""));
        return sp;
    }

    /** The client now shows this player's view: its own player copy in a client copy of the player's level. */
    public void switchTo(ServerPlayer sp) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.level.dimension() != sp.level().dimension()) {
            if (mc.level != null) NeoForge.EVENT_BUS.post(new LevelEvent.Unload(mc.level));
            ClientLevel level = new ClientLevel(sp.level().dimension());
            mc.level = level;
            mirror(sp.serverLevel(), level);
            NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
        }
        player = sp;
        mc.setScreen(null);
        LocalPlayer local = new LocalPlayer(mc.level, sp.getGameProfile());
        local.permissionLevel = server.getProfilePermissions(sp.getGameProfile());
        mc.player = local;
        followPlayer();
    }

    private static void mirror(ServerLevel from, ClientLevel to) {
        for (BlockPos pos : from.positions()) {
            to.setBlock(pos, from.getBlockState(pos), 3);
            if (from.getBlockEntity(pos) != null) from.sendBlockUpdated(pos, from.getBlockState(pos), from.getBlockState(pos), 2);
        }
    }

    /** Copies the server player's position, hands and sneaking onto the client's player. */
    private void followPlayer() {
        LocalPlayer local = Minecraft.getInstance().player;
        local.setPos(player.getX(), player.getY(), player.getZ());
        local.setShiftKeyDown(player.isShiftKeyDown());
        local.getInventory().selected = player.getInventory().selected;
        for (int i = 0; i < player.getInventory().items.size(); i++) local.getInventory().items.set(i, player.getInventory().items.get(i).copy());
        ((ClientLevel) local.level()).setGameTime(player.level().getGameTime());
        local.level().setDayTime(player.level().getDayTime());
    }

    /** One game tick: the server's tick, then the client's. */
    public void tick() {
        server.tickServer();
        followPlayer();
        ClientLevel level = Minecraft.getInstance().level;
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.LevelTickEvent.Pre(level));
        level.tick();
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.LevelTickEvent.Post(level));
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        Minecraft.getInstance().runTasks();
    }

    /** Chat from the current player: client commands first, then the server's. */
    public void chat(String line) {
        CommandSourceStack source = new CommandSourceStack(server, player.serverLevel(), player.position(), player,
                server.getProfilePermissions(player.getGameProfile()), player.getGameProfile().getName());
        if (!ClientCommandHandler.runCommand(line, source)) server.getCommands().performPrefixedCommand(source, line);
    }

    public void run(String line) throws Exception {
        if (line.startsWith("/")) { chat(line); return; }
        String[] a = line.split("\\s+");
        Minecraft mc = Minecraft.getInstance();
        switch (a[0]) {
            case "tick" -> { int n = a.length > 1 ? Integer.parseInt(a[1]) : 1; for (int i = 0; i < n; i++) tick(); }
            case "wait" -> Thread.sleep(Long.parseLong(a[1]));
            case "time" -> { for (ServerLevel l : server.getAllLevels()) l.setDayTime(Long.parseLong(a[1])); followPlayer(); }
            case "tp" -> { player.teleportTo(d(a[1]), d(a[2]), d(a[3])); followPlayer(); }
            case "sneak" -> { player.setShiftKeyDown(a[1].equals("on")); followPlayer(); }
            case "join" -> join(a[1], a.length > 2 && a[2].equals("op"));
            case "switch" -> switchTo(server.getPlayerList().getPlayerByName(a[1]));
            case "leave" -> leave(server.getPlayerList().getPlayerByName(a[1]));
            case "give" -> {
                Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(a[1]));
                if (item == null) throw new IllegalArgumentException("no item " + a[1]);
                player.getInventory().add(new ItemStack(item, a.length > 2 ? Integer.parseInt(a[2]) : 1));
                followPlayer();
            }
            case "hold" -> { player.getInventory().selected = Integer.parseInt(a[1]); followPlayer(); }
            case "inv" -> {
                for (int i = 0; i < player.getInventory().items.size(); i++)
                    if (!player.getInventory().items.get(i).isEmpty()) System.out.println("[host] slot " + i + ": " + player.getInventory().items.get(i));
            }
            case "place" -> place(a[1], pos(a, 2));
            case "break" -> player.level().removeBlock(pos(a, 1), false);
            case "use" -> useOn(pos(a, 1), a.length > 4 ? Direction.valueOf(a[4].toUpperCase()) : Direction.UP);
            case "useitem" -> useItem();
            case "block" -> {
                BlockPos p = pos(a, 1);
                System.out.println("[host] " + p.toShortString() + ": " + BuiltInRegistries.BLOCK.getKey(player.level().getBlockState(p).getBlock())
                        + (player.level().getBlockEntity(p) != null ? " with block entity" : ""));
            }
            case "storm" -> storm(a);
            case "alert" -> alert(a);
            case "speak" -> speak(line.substring(5).strip());
            case "restart" -> { boolean sp = a.length > 1 ? a[1].equals("single") : server.isSingleplayer(); stop(); start(sp); }
            default -> {
                if (!Screens.run(this, a, line)) System.out.println("[host] unknown action: " + a[0] + " (see README)");
            }
        }
    }

    private void place(String id, BlockPos pos) {
        Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(id));
        if (block == null) throw new IllegalArgumentException("no block " + id);
        BlockState state = block.getStateForPlacement(new net.minecraft.world.item.context.BlockPlaceContext(player, InteractionHand.MAIN_HAND,
                new ItemStack(block.asItem()), new BlockHitResult(pos.getCenter(), Direction.UP, pos.below(), false)));
        if (state == null) state = block.defaultBlockState();
        player.level().setBlock(pos, state, 3);
        block.setPlacedBy(player.level(), pos, state, player, new ItemStack(block.asItem()));
        System.out.println("[host] placed " + id + " at " + pos.toShortString());
    }

    /** A right-click on a block, on the client's copy first and then on the server, as the game does. */
    private void useOn(BlockPos pos, Direction face) {
        LocalPlayer local = Minecraft.getInstance().player;
        InteractionResult client = interact(local, local.level(), pos, face);
        InteractionResult result = interact(player, player.level(), pos, face);
        System.out.println("[host] use on " + pos.toShortString() + ": client " + client + ", server " + result);
        followPlayer();
    }

    private static InteractionResult interact(Player p, Level level, BlockPos pos, Direction face) {
        BlockState state = level.getBlockState(pos);
        ItemStack stack = p.getItemInHand(InteractionHand.MAIN_HAND);
        BlockHitResult hit = new BlockHitResult(pos.getCenter(), face, pos, false);
        boolean skipBlock = p.isShiftKeyDown() && !stack.isEmpty();
        if (!skipBlock) {
            ItemInteractionResult r = state.useItemOn(stack, level, p, InteractionHand.MAIN_HAND, hit);
            if (r.consumesAction()) return r.result();
            if (r == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION) {
                InteractionResult used = state.useWithoutItem(level, p, hit);
                if (used.consumesAction()) return used;
            }
        }
        if (stack.isEmpty()) return InteractionResult.PASS;
        return stack.getItem().useOn(new UseOnContext(p, InteractionHand.MAIN_HAND, hit));
    }

    private void useItem() {
        LocalPlayer local = Minecraft.getInstance().player;
        Object client = local.getMainHandItem().isEmpty() ? "nothing held"
                : local.getMainHandItem().getItem().use(local.level(), local, InteractionHand.MAIN_HAND).getResult();
        Object result = player.getMainHandItem().isEmpty() ? "nothing held"
                : player.getMainHandItem().getItem().use(player.level(), player, InteractionHand.MAIN_HAND).getResult();
        System.out.println("[host] use item: client " + client + ", server " + result);
    }

    /** storm add <shaderId> <x> <z> | storm set <id> <field> <value> | storm remove <id> | storm list */
    private void storm(String[] a) throws Exception {
        WeatherHandler handler = WeatherHandler.forLevel(player.level());
        switch (a[1]) {
            case "add" -> {
                Storm s = handler.addStorm(Integer.parseInt(a[2]), new Vec3(d(a[3]), 100, d(a[4])));
                System.out.println("[host] storm " + s.ID + " added");
            }
            case "set" -> {
                Storm s = handler.getStorm(Long.parseLong(a[2]));
                Field f = Storm.class.getField(a[3]);
                Class<?> t = f.getType();
                Object v = t == int.class ? Integer.parseInt(a[4]) : t == long.class ? Long.parseLong(a[4])
                        : t == float.class ? Float.parseFloat(a[4]) : t == double.class ? Double.parseDouble(a[4])
                        : t == boolean.class ? Boolean.parseBoolean(a[4])
                        : t == Vec3.class ? new Vec3(d(a[4]), d(a[5]), d(a[6]))
                        : t.isEnum() ? t.getEnumConstants()[Integer.parseInt(a[4])] : a[4];
                f.set(s, v);
            }
            case "remove" -> System.out.println("[host] storm removed: " + handler.removeStorm(Long.parseLong(a[2])));
            case "list" -> {
                for (Storm s : handler.getStorms()) {
                    StringBuilder b = new StringBuilder("[host] storm");
                    for (Field f : Storm.class.getFields()) if (!java.lang.reflect.Modifier.isStatic(f.getModifiers())) b.append(' ').append(f.getName()).append('=').append(f.get(s));
                    System.out.println(b);
                }
            }
            default -> throw new IllegalArgumentException("storm add|set|remove|list");
        }
    }

    /** alert [tv] [priority]: the server sends the alert sound to the current player (tv: a TV at the player's block). */
    private void alert(String[] a) {
        boolean tv = a.length > 1 && a[1].equals("tv");
        int priority = a.length > (tv ? 2 : 1) ? Integer.parseInt(a[tv ? 2 : 1]) : 1;
        if (tv) com.norvirex.easaddon.AlertSoundHelper.playTvAlertToPlayer(player, priority, player.blockPosition());
        else com.norvirex.easaddon.AlertSoundHelper.playAlertToPlayer(player, priority);
    }

    /** speak [#priority] TEXT | speak stop|mute|unmute: the server sends Tom's speech (TV at the player's block) or a control. */
    private void speak(String text) {
        switch (text) {
            case "stop" -> com.norvirex.easaddon.network.TTSSpeakPacket.sendStopToPlayer(player);
            case "mute" -> com.norvirex.easaddon.network.TTSSpeakPacket.sendMuteToPlayer(player);
            case "unmute" -> com.norvirex.easaddon.network.TTSSpeakPacket.sendUnmuteToPlayer(player);
            default -> {
                int priority = 1;
                if (text.matches("#\\d+\\s.*")) { priority = Integer.parseInt(text.substring(1, text.indexOf(' '))); text = text.substring(text.indexOf(' ') + 1); }
                com.norvirex.easaddon.network.TTSSpeakPacket.sendToPlayer(player, text, player.blockPosition(), priority);
            }
        }
    }

    private Path playerFile(ServerPlayer sp) {
        return server.getWorldPath(LevelResource.ROOT).resolve("playerdata/" + sp.getUUID() + ".dat");
    }

    /** Saves the player's position, inventory (item ids, counts, custom data) and name, as the game's playerdata does. */
    private void savePlayer(ServerPlayer sp) {
        CompoundTag tag = new CompoundTag();
        tag.putString("name", sp.getGameProfile().getName());
        tag.putDouble("x", sp.getX());
        tag.putDouble("y", sp.getY());
        tag.putDouble("z", sp.getZ());
        ListTag items = new ListTag();
        for (int i = 0; i < sp.getInventory().items.size(); i++) {
            ItemStack stack = sp.getInventory().items.get(i);
            if (stack.isEmpty()) continue;
            CompoundTag item = new CompoundTag();
            item.putInt("slot", i);
            item.putString("id", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
            item.putInt("count", stack.getCount());
            CustomData data = stack.get(DataComponents.CUSTOM_DATA);
            if (data != null) item.put("custom_data", data.copyTag());
            items.add(item);
        }
        tag.put("items", items);
        try {
            Files.createDirectories(playerFile(sp).getParent());
            NbtIo.writeCompressed(tag, playerFile(sp));
        } catch (java.io.IOException e) {
            System.out.println("[host] could not save " + sp.getGameProfile().getName() + ": " + e);
        }
    }

    private void loadPlayer(ServerPlayer sp) {
        try (Stream<Path> files = Files.exists(playerFile(sp).getParent()) ? Files.list(playerFile(sp).getParent()) : Stream.empty()) {
            for (Path f : files.toList()) {
                CompoundTag other = NbtIo.readCompressed(f, NbtAccounter.unlimitedHeap());
                String name = other.getString("name");
                server.getProfileCache().add(new GameProfile(UUID.fromString(f.getFileName().toString().replace(".dat", "")), name));
            }
            if (!Files.exists(playerFile(sp))) return;
            CompoundTag tag = NbtIo.readCompressed(playerFile(sp), NbtAccounter.unlimitedHeap());
            sp.setPos(tag.getDouble("x"), tag.getDouble("y"), tag.getDouble("z"));
            ListTag items = tag.getList("items", Tag.TAG_COMPOUND);
            for (int i = 0; i < items.size(); i++) {
                CompoundTag item = items.getCompound(i);
                ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(item.getString("id"))), item.getInt("count"));
                if (item.contains("custom_data")) stack.set(DataComponents.CUSTOM_DATA, CustomData.of(item.getCompound("custom_data")));
                sp.getInventory().items.set(item.getInt("slot"), stack);
            }
        } catch (java.io.IOException e) {
            System.out.println("[host] could not load " + sp.getGameProfile().getName() + ": " + e);
        }
    }

    public void leave(ServerPlayer sp) {
        savePlayer(sp);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(sp));
        server.getPlayerList().remove(sp);
        System.out.println("[host] " + sp.getGameProfile().getName() + " left");
        if (sp == player && server.getPlayerList().getPlayerCount() > 0) switchTo(server.getPlayerList().getPlayers().get(0));
    }

    /** Saves and stops the server as the game does when the player quits. */
    public void stop() {
        Minecraft mc = Minecraft.getInstance();
        mc.setScreen(null);
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        for (ServerPlayer sp : List.copyOf(server.getPlayerList().getPlayers())) {
            savePlayer(sp);
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(sp));
            server.getPlayerList().remove(sp);
        }
        server.saveAll();
        if (mc.level != null) {
            mc.level.removeBlockEntities();
            NeoForge.EVENT_BUS.post(new LevelEvent.Unload(mc.level));
        }
        for (ServerLevel level : server.getAllLevels()) {
            level.removeBlockEntities();
            NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        }
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        for (ModConfig config : serverConfigs) container.getEventBus().post(new ModConfigEvent.Unloading(config));
        mc.level = null;
        mc.player = null;
        ServerLifecycleHooks.setCurrentServer(null);
        System.out.println("[host] server stopped");
    }

    private BlockPos pos(String[] a, int i) {
        BlockPos at = player.blockPosition();
        return new BlockPos(coord(a[i], at.getX()), coord(a[i + 1], at.getY()), coord(a[i + 2], at.getZ()));
    }

    private static int coord(String s, int base) {
        return s.startsWith("~") ? base + (s.length() > 1 ? Integer.parseInt(s.substring(1)) : 0) : Integer.parseInt(s);
    }

    private static double d(String s) { return Double.parseDouble(s); }
}
