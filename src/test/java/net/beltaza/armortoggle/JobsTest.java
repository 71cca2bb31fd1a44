/* One test for each job, through the plug-in as the stand-in server loads it. */
package net.beltaza.armortoggle;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static net.beltaza.armortoggle.ServerRun.has;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test builds its own server in a fresh temporary folder, so settings.yml and data.yml never
 * carry over between tests.
 */
class JobsTest {

    @TempDir
    Path dir;

    /** Alice wears a helmet and a chestplate, Bob watches. */
    private ServerRun twoPlayers() {
        ServerRun server = new ServerRun(dir);
        server.start();
        // Alice's legs and feet stay empty, which is why later views show legs=AIR and feet=AIR
        // even when her armor is shown.
        server.run("join Alice", "join Bob", "equip Alice head diamond_helmet", "equip Alice chest iron_chestplate");
        return server;
    }

    @Test
    void startWritesSettingsOnceAndFailsOnUnreadableStorage() throws Exception {
        ServerRun server = new ServerRun(dir);
        // The first start copies the shipped settings.yml into the folder; by default it hides all
        // 4 slots and reveals them for 10 seconds after PvP.
        has(server.start(), "Armor toggle ready: hides 4 slot(s), PvP reveal 10.0 s", "SKArmorToggle 1.0.0 is up.");
        server.run("stop");
        // Edits the copied file to hide only boots. The last start then reports 1 slot, so the
        // edited file was kept and not replaced by the shipped copy.
        server.settings("[helmet, chestplate, leggings, boots]", "[boots]");
        // Unparsable YAML makes the storage constructor throw, so the start fails and the plugin
        // disables itself instead of writing over the file.
        Files.writeString(server.file("data.yml"), "armortoggle: [broken");
        String out = server.start();
        has(out, "Startup failed - check plugins/SKArmorToggle/settings.yml", "Disabling SKArmorToggle");
        assertFalse(out.contains("ready"), out);
        // A command sent to the disabled plugin gets the disabled notice.
        has(server.run("join Alice", "cmd Alice togglearmor"), "SKArmorToggle is disabled");
        server.run("stop");
        // With data.yml gone, the storage starts empty and the start succeeds again.
        Files.delete(server.file("data.yml"));
        has(server.start(), "hides 1 slot(s)");
        server.run("stop");
    }

    @Test
    void toggleCommand() {
        ServerRun server = twoPlayers();
        // With no argument the command flips the state from visible to hidden, and plays the pling
        // at pitch 1.5.
        has(server.run("cmd Alice togglearmor"), "[Alice] chat: §8[§bArmor§8] §7Your armor is now §chidden",
                "[Alice] sound: block.note_block.pling volume 1.0 pitch 1.5");
        // hidearmor off is answered as already hidden, with the refusal sound instead of the
        // pling.
        has(server.run("cmd Alice hidearmor off"), "already hidden", "[Alice] sound: entity.villager.no");
        // The namespaced form reaches the same command; showing plays the pling at pitch 0.8.
        has(server.run("cmd Alice skarmortoggle:togglearmor show"), "now §avisible", "pitch 0.8");
        has(server.run("cmd Alice armortoggle status"), "Your armor is §aVISIBLE");
        // Completion keeps only the subcommands that start with the typed "s".
        has(server.run("tab Alice togglearmor s"), "[Alice] tab: [show, status]");
        server.run("stop");
    }

    @Test
    void othersSeeAirWhereTheArmorIsHidden() {
        ServerRun server = twoPlayers();
        server.run("cmd Alice togglearmor hide", "wait 3");
        // Bob gets AIR for all four slots, while Alice still sees her own real items.
        has(server.run("sees Bob Alice", "sees Alice Alice"), "[Bob] sees Alice: head=AIR chest=AIR legs=AIR feet=AIR",
                "[Alice] sees Alice: head=DIAMOND_HELMET chest=IRON_CHESTPLATE");
        // The trailing newline ties feet=AIR to the end of the line: boots put on while hidden
        // stay hidden from Bob.
        has(server.run("equip Alice feet iron_boots", "wait 3", "sees Bob Alice"), "feet=AIR\n");
        // After a respawn Bob still gets the hidden view without a new toggle.
        has(server.run("respawn Bob", "wait 3"), "[Bob] sees Alice: head=AIR chest=AIR feet=AIR");
        // Showing again sends the real items; legs stays AIR because Alice wears nothing there.
        has(server.run("cmd Alice togglearmor show", "wait 3", "sees Bob Alice"),
                "[Bob] sees Alice: head=DIAMOND_HELMET chest=IRON_CHESTPLATE legs=AIR feet=IRON_BOOTS\n");
        // Shown in the same tick as a game mode change: Bob still gets the real armor back.
        server.run("cmd Alice togglearmor hide", "wait 3");
        has(server.run("cmd Alice togglearmor show", "gamemode Alice", "wait 3", "sees Bob Alice"), "[Bob] sees Alice: head=DIAMOND_HELMET");
        server.run("stop");
    }

    @Test
    void hitRevealsTheArmorForAWhile() throws Exception {
        ServerRun server = new ServerRun(dir);
        // Shortens the reveal from 10 s to 0.5 s, which the action bar shows as 1s.
        server.settings("reveal-seconds: 10", "reveal-seconds: 0.5");
        server.start();
        server.run("join Alice", "join Bob", "equip Alice head diamond_helmet", "cmd Alice togglearmor hide", "wait 3");
        // Bob hitting the hidden Alice reveals her helmet to him, and Alice is told on her action
        // bar.
        has(server.run("hit Bob Alice", "wait 3", "sees Bob Alice"), "[Alice] action bar: §eCombat! Your armor is visible for 1s.",
                "[Bob] sees Alice: head=DIAMOND_HELMET");
        // After the longer wait the 0.5 s reveal has ended, and the helmet is hidden again.
        has(server.run("wait 12", "sees Bob Alice"), "[Bob] sees Alice: head=AIR");
        server.run("stop");
    }

    @Test
    void choiceIsSavedAndReadAtTheNextLogin() throws Exception {
        ServerRun server = twoPlayers();
        server.run("cmd Alice togglearmor hide", "wait 5");
        // The storage keeps text values, so SnakeYAML writes the flag quoted as 'true' rather than
        // as a boolean.
        has(Files.readString(server.file("data.yml")), "name: Alice", "hidden: 'true'");
        server.run("quit Alice", "stop");
        // The new server reads data.yml, so the returning Alice is hidden without a command.
        server.start();
        has(server.run("join Alice", "cmd Alice togglearmor status"), "Your armor is §cHIDDEN");
        // A reload keeps the state of players already online.
        has(server.run("reload", "wait 3", "cmd Alice togglearmor status"), "Your armor is §cHIDDEN");
        // A player with no saved entry starts visible.
        has(server.run("join Carl", "cmd Carl togglearmor status"), "Your armor is §aVISIBLE");
        server.run("stop");
    }

    @Test
    void adminCommand() throws Exception {
        ServerRun server = twoPlayers();
        server.run("op Bob");
        // Changes only the reveal time; the reload message reports 2.5s with all 4 slots still
        // hidden.
        server.settings("reveal-seconds: 10", "reveal-seconds: 2.5");
        has(server.run("cmd Bob skarmortoggle reload"), "Reloaded: hiding 4 slot(s), PvP reveal 2.5s.");
        // The lower-case name still finds Alice, and the answer uses her real name.
        has(server.run("cmd Bob skarmortoggle hide alice"), "The armor of Alice is now §cHIDDEN");
        has(server.run("cmd Bob skarmortoggle status Alice"), "The armor of Alice is §cHIDDEN");
        has(server.run("tab Bob skarmortoggle s", "tab Bob skarmortoggle show A"), "tab: [show, status]", "tab: [Alice]");
        server.run("stop");
        // The admin change is in data.yml after the stop.
        has(Files.readString(server.file("data.yml")), "hidden: 'true'");
    }

    @Test
    void placeholders() {
        ServerRun server = twoPlayers();
        server.run("cmd Alice togglearmor hide");
        // For a hidden, unrevealed player the answers are HIDDEN, true, false, false and 0 left;
        // the unknown nope token stays as typed.
        has(server.run("papi Alice %skarmortoggle_status% %skarmortoggle_hidden% %skarmortoggle_visible% "
                + "%skarmortoggle_revealed% %skarmortoggle_reveal_left% %skarmortoggle_nope%"),
                "[Alice] papi: §cHIDDEN true false false 0 %skarmortoggle_nope%");
        // For a player who is not online, the status placeholder gives empty text, leaving only
        // the brackets.
        has(server.run("papi Nobody [%skarmortoggle_status%]"), "[Nobody] papi: []");
        server.run("stop");
    }

    @Test
    void stopShowsTheRealArmorAndSaves() throws Exception {
        ServerRun server = twoPlayers();
        server.run("cmd Alice togglearmor hide", "wait 3");
        // Stopping sends Bob Alice's real helmet and chestplate before the server goes down, and
        // saves her choice.
        has(server.run("stop"), "[Bob] sees Alice: head=DIAMOND_HELMET chest=IRON_CHESTPLATE legs=AIR feet=AIR");
        has(Files.readString(server.file("data.yml")), "hidden: 'true'");
    }
}
