/* The rules, branches and error paths that the jobs rest on. */
package net.beltaza.armortoggle;

import static net.beltaza.armortoggle.ServerRun.has;
import static org.bukkit.inventory.EquipmentSlot.CHEST;
import static org.bukkit.inventory.EquipmentSlot.FEET;
import static org.bukkit.inventory.EquipmentSlot.HEAD;
import static org.bukkit.inventory.EquipmentSlot.LEGS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import net.beltaza.armortoggle.lib.storage.StorageFactory;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RulesTest {

    @TempDir
    Path dir;

    /**
     * Writes the YAML to test.yml and builds Settings from it; the anonymous logger takes whatever
     * Settings logs.
     */
    private Settings settings(String yaml) throws Exception {
        Path file = Files.writeString(dir.resolve("test.yml"), yaml);
        return new Settings(YamlConfiguration.loadConfiguration(file.toFile()), Logger.getAnonymousLogger());
    }

    @Test
    void settingsTakeSynonymsDropInvalidEntriesAndClamp() throws Exception {
        // Slot names are trimmed and matched in any case, and synonyms map to slots: an elytra is
        // worn in the chest slot, and pants are legs.
        assertEquals(CHEST, Settings.slot(" Elytra"));
        assertEquals(LEGS, Settings.slot("PANTS"));
        assertNull(Settings.slot("wings"));
        // hat becomes HEAD and wings is dropped; elytra is kept as an always-visible material and
        // nope is dropped.
        Settings s = settings("hide: {slots: [hat, wings], always-visible: [elytra, nope]}\n"
                + "pvp: {reveal-seconds: 7200}\nrefresh: {safety-net-seconds: -1}");
        assertEquals(Set.of(HEAD), s.slots);
        assertEquals(Set.of(Material.ELYTRA), s.alwaysVisible);
        // 7200 s is capped at one hour: 3600 s × 1000 = 3,600,000 ms.
        assertEquals(3_600_000L, s.revealMillis);
        // A negative safety-net time becomes 0 ticks.
        assertEquals(0, s.safetyNetTicks);
        Settings empty = settings("hide: {slots: []}\npvp: {reveal-seconds: -1}");
        // An empty slot list falls back to all four armor slots, and a negative reveal time to 0
        // ms.
        assertEquals(Set.of(HEAD, CHEST, LEGS, FEET), empty.slots);
        assertEquals(0L, empty.revealMillis);
    }

    @Test
    void payloadsSkipVisibleMaterialsEmptyAndUnconfiguredSlots() throws Exception {
        Settings s = settings("hide: {slots: [head, chest, legs], always-visible: [elytra]}");
        ItemStack[] worn = {new ItemStack(Material.IRON_HELMET), new ItemStack(Material.ELYTRA), null,
                new ItemStack(Material.IRON_BOOTS)};
        ItemStack air = new ItemStack(Material.AIR);
        // Only the iron helmet is hidden: chest holds an always-visible elytra, legs hold nothing,
        // and feet are not in the list.
        assertEquals(Map.of(HEAD, air), Hider.hiddenPayload(worn, s));
        // The real payload covers every slot given and turns the empty legs into air.
        assertEquals(Map.of(HEAD, worn[0], CHEST, worn[1], LEGS, air, FEET, worn[3]),
                Hider.realPayload(worn, Settings.ARMOR_SLOTS));
    }

    @Test
    void reloadShowsAllSlotsBeforeHidingTheNewOnes() throws Exception {
        ServerRun server = new ServerRun(dir);
        server.start();
        server.run("join Alice", "join Bob", "equip Alice head iron_helmet", "equip Alice legs iron_leggings",
                "cmd Alice togglearmor hide", "wait 3");
        // Cuts the hidden slots to legs only. After the reload Bob gets the real helmet back, legs
        // stay air, and chest and feet are air because nothing is worn there.
        server.settings("[helmet, chestplate, leggings, boots]", "[legs]");
        has(server.run("cmd console skarmortoggle reload", "wait 3", "sees Bob Alice"),
                "Reloaded: hiding 1 slot(s)", "[Bob] sees Alice: head=IRON_HELMET chest=AIR legs=AIR feet=AIR");
        server.run("stop");
    }

    @Test
    void attackerIsThePlayerBehindTheHit() {
        Player alice = new Player(null, "Alice", null);
        Entity skeleton = new Entity(UUID.randomUUID(), "Skeleton", null);
        // A direct hit counts the player; a projectile or primed TNT counts the player it traces
        // back to; anything traced back to a mob gives null.
        assertSame(alice, ArmorListener.attacker(alice));
        assertSame(alice, ArmorListener.attacker(new Projectile(alice)));
        assertSame(alice, ArmorListener.attacker(new TNTPrimed(alice)));
        assertNull(ArmorListener.attacker(new Projectile(skeleton)));
        assertNull(ArmorListener.attacker(skeleton));
    }

    @Test
    void revealFollowsTheVictimAndAttackerSwitchesAndSkipsSelfHits() throws Exception {
        ServerRun server = new ServerRun(dir);
        // Turns off the victim reveal and blanks the toggle sound; a blank sound name makes
        // Sounds.play return without playing.
        server.settings("reveal-victim: true", "reveal-victim: false", "sound: block.note_block.pling, volume: 1.0, pitch: 1.5", "sound: ''");
        server.start();
        server.run("join Alice", "join Bob");
        String hidden = server.run("cmd Alice togglearmor hide", "wait 3");
        // As a result, hiding plays no sound.
        assertFalse(hidden.contains("sound:"), hidden);
        // Bob hitting Alice no longer reveals her, and Alice hitting herself with an arrow is
        // skipped, so neither gives an action bar.
        String none = server.run("hit Bob Alice", "hit Alice Alice arrow", "wait 3");
        assertFalse(none.contains("action bar"), none);
        // Alice's TNT hitting Bob still reveals her, since the attacker reveal stays on.
        has(server.run("hit Alice Bob tnt", "wait 3"), "[Alice] action bar: §eCombat!");
        server.run("stop");
    }

    @Test
    void commandBranches() throws Exception {
        ServerRun server = new ServerRun(dir);
        // Makes Nether a disabled world; Alice is then put in the nether world.
        server.settings("disabled-worlds: []", "disabled-worlds: [Nether]");
        server.start();
        // Bob loses skarmortoggle.use, so his toggle is refused with the villager sound.
        server.run("join Alice", "join Bob", "perm Bob skarmortoggle.use false", "equip Bob head iron_helmet",
                "world Alice nether");
        // The console cannot toggle, since it is not a player.
        has(server.run("cmd console togglearmor"), "[CONSOLE] chat: §8[§bArmor§8] §7Only players can hide their armor.");
        has(server.run("cmd Bob togglearmor"), "[Bob] chat: §8[§bArmor§8] §7§cYou may not do that.",
                "[Bob] sound: entity.villager.no");
        // An unknown argument gets the usage line.
        has(server.run("cmd Alice togglearmor wear"), "Usage: /togglearmor [hide|show|status]");
        // In a disabled world the choice is saved but not applied, so status still says VISIBLE.
        has(server.run("cmd Alice togglearmor hide", "cmd Alice togglearmor status"),
                "now §chidden", "§eSaved - but armor is not hidden for you in nether.", "Your armor is §aVISIBLE");
        // Alice lacks the admin right: reload is refused and completion offers nothing.
        has(server.run("cmd Alice skarmortoggle reload", "tab Alice skarmortoggle "), "§cYou may not do that.",
                "[Alice] tab: []");
        // An admin subcommand without a player name gives the usage, and an offline name is
        // reported as not online.
        has(server.run("cmd console skarmortoggle hide", "cmd console skarmortoggle show Carl"),
                "Usage: /skarmortoggle reload", "Carl is not online.");
        // Bob lacks the use permission; the admin hide is expected to report VISIBLE, and back in
        // the normal world Alice still sees his helmet.
        has(server.run("cmd console skarmortoggle hide Bob", "world Alice world", "wait 3", "sees Alice Bob"),
                "The armor of Bob is now §aVISIBLE", "[Alice] sees Bob: head=IRON_HELMET");
        server.run("stop");
    }

    @Test
    void storeReadsNullForNewPlayersAndReadsAfterQueuedWrites() throws Exception {
        ServerRun server = new ServerRun(dir);
        server.start();
        Plugin plugin = Bukkit.getServer().getPluginManager().getPlugin("SKArmorToggle");
        // A second store over the default data.yml, since there is no storage section.
        ArmorStore store = new ArmorStore(plugin, StorageFactory.baue(plugin, null));
        UUID id = UUID.randomUUID();
        // An unknown player reads as null, not as false.
        assertNull(store.readNow(id));
        store.write(id, "Dana", false);
        CompletableFuture<Boolean> read = new CompletableFuture<>();
        // read answers through the callback after the queued write of false; the future lets the
        // test wait up to 5 seconds for it.
        store.read(id, read::complete);
        assertEquals(false, read.get(5, TimeUnit.SECONDS));
        // Shuts the store down before the server stops.
        store.shutdown();
        server.run("stop");
    }
}
