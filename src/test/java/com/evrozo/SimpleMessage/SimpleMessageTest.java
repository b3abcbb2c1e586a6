/*
 * Runs the plug-in end to end on the stub server, as an owner would. Each test first writes its
 * files into a temporary plugins/SimpleMessage folder, then start loads the compiled plug-in and
 * enables it, so only files written before start are seen at enable. send pushes a command line
 * through the server's command map and returns what a RecordingSender received. tick advances the
 * stub scheduler, and the tests tick after a reload before checking which commands exist.
 */
package com.evrozo.SimpleMessage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.sun.net.httpserver.HttpServer;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs of the plug-in, run on the stand-in server as a server owner runs them. */
class SimpleMessageTest {

    /**
     * Replies built from the language file start with this prefix; NO_PERMISSION is the English
     * default refusal with it.
     */
    private static final String PREFIX = "§8[§6§lSimpleMessage§8] ";
    private static final String NO_PERMISSION = PREFIX + "§cYou do not have permission to execute this command.";

    /**
     * A fresh folder per test, so files written by one test never reach another.
     */
    @TempDir
    Path dir;

    private Server server;
    private SimpleMessage plugin;

    /** A sender that keeps the messages it gets and has only the permissions it is given. */
    private static class RecordingSender implements CommandSender {

        private final List<String> messages = new ArrayList<>();
        private final Set<String> permissions;

        RecordingSender(String... permissions) {
            // Set.of throws IllegalArgumentException if the same permission is given twice.
            this.permissions = Set.of(permissions);
        }

        public String getName() {
            return "tester";
        }

        public void sendMessage(String message) {
            messages.add(message);
        }

        /**
         * Exact string match only: no wildcards and no operator status, so a sender built with no
         * arguments passes no check.
         */
        public boolean hasPermission(String permission) {
            return permissions.contains(permission);
        }
    }

    private void write(String file, String text) throws IOException {
        // loadPlugin names the data folder after plugin.yml's name, so this path is the plug-in's
        // own folder only while that name is SimpleMessage.
        Path path = dir.resolve("plugins/SimpleMessage").resolve(file);
        Files.createDirectories(path.getParent());
        Files.writeString(path, text);
    }

    private void start() throws Exception {
        server = new Server();
        // Loads classes and plugin.yml from target/classes, so the main code must be compiled and
        // its resources copied before the tests run.
        plugin = (SimpleMessage) server.loadPlugin(new File("target/classes"), dir.resolve("plugins").toFile());
        server.enablePlugin(plugin);
    }

    private void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tick();
        }
    }

    /** Dispatches a known command and returns what the sender got from it. */
    private List<String> send(RecordingSender sender, String line) {
        sender.messages.clear();
        // Fails the test when no command has the line's first word as label; the copy keeps the
        // result from changing on the next send.
        assertTrue(server.dispatchCommand(sender, line), "unknown command: " + line);
        return new ArrayList<>(sender.messages);
    }

    @Test
    void startWritesTheDefaultFilesAndLoadsEveryFileWithACommand() throws Exception {
        // broken.yml has no command key, and the test expects it to be skipped without stopping
        // hello.yml from loading.
        write("commands/broken.yml", "message: no command here\n");
        write("commands/hello.yml", "command: hello\nmessage: hi\n");
        start();

        for (String file : List.of("config.yml", "messages/en_US.yml", "messages/de_DE.yml", "commands/example.yml")) {
            assertTrue(Files.exists(dir.resolve("plugins/SimpleMessage").resolve(file)), file);
        }
        // The default example file replies with & codes and hex colours already translated, e.g. a
        // six-digit colour becomes §x followed by each digit after §.
        assertEquals(List.of("§aHello from SimpleMessage!\n§x§F§F§A§A§0§0Hex colours §x§5§5§F§F§F§Fwork too."),
                send(new RecordingSender("simplemessage.example"), "example"));
        assertEquals(List.of("hi"), send(new RecordingSender(), "hello"));
    }

    @Test
    void commandAndAliasesAnswerWithColoursTranslated() throws Exception {
        // In YAML single quotes \n stays a backslash and an n, and the plug-in turns it into a
        // line break; &a gives §a, <#FF0000> gives §x§F§F§0§0§0§0 and &#00FF00 gives
        // §x§0§0§F§F§0§0.
        write("commands/colours.yml", "command: colours\naliases: [c1, c2]\nmessage: '&aA<#FF0000>B&#00FF00C\\nD'\n");
        start();

        for (String label : List.of("colours", "c1", "c2")) {
            assertEquals(List.of("§aA§x§F§F§0§0§0§0B§x§0§0§F§F§0§0C\nD"), send(new RecordingSender(), label));
        }
    }

    @Test
    void permissionRefusesWithTheFilesOrTheLanguagesMessage() throws Exception {
        // own carries its deny message, shared has none so the language's no_permission is used,
        // and open turns the check off despite naming a permission.
        write("commands/own.yml", "command: own\nmessage: ok\npermission: test.own\npermission-deny-message: '&cNo.'\n");
        write("commands/shared.yml", "command: shared\nmessage: ok\npermission: test.shared\n");
        write("commands/open.yml", "command: open\nmessage: ok\npermission: test.open\npermission-enabled: false\n");
        start();

        RecordingSender nobody = new RecordingSender();
        assertEquals(List.of("§cNo."), send(nobody, "own"));
        assertEquals(List.of(NO_PERMISSION), send(nobody, "shared"));
        assertEquals(List.of("ok"), send(nobody, "open"));
        assertEquals(List.of("ok"), send(new RecordingSender("test.own"), "own"));
    }

    @Test
    void cooldownIsSharedWithTheAliasAndNeverShowsZeroSeconds() throws Exception {
        // A 1-second cooldown checked about 100 ms later leaves roughly 0.9 s, which must show as
        // 1, not 0; the alias s is refused because it shares slow's cooldown.
        write("commands/slow.yml", "command: slow\naliases: [s]\nmessage: ok\ncooldown: true\ncooldown-time: 1\n"
                + "cooldown-message: 'wait %cooldown%'\n");
        start();

        RecordingSender sender = new RecordingSender();
        assertEquals(List.of("ok"), send(sender, "slow"));
        Thread.sleep(100);
        assertEquals(List.of("wait 1"), send(sender, "s"));
    }

    @Test
    void reloadLoadsNewFilesDropsDeletedOnesAndNeedsPermission() throws Exception {
        start();
        // Both changes happen after enable, so only a reload can pick them up.
        Files.delete(dir.resolve("plugins/SimpleMessage/commands/example.yml"));
        write("commands/added.yml", "command: added\nmessage: new\n");

        RecordingSender nobody = new RecordingSender();
        assertEquals(List.of(NO_PERMISSION), send(nobody, "simplemessage reload"));
        // A bare simplemessage makes the executor return false, and PluginCommand then sends the
        // usage text from plugin.yml.
        assertEquals(List.of("/simplemessage reload"), send(nobody, "simplemessage"));
        tick(60);
        // The refused reload changed nothing, so even after 60 ticks added is still unknown.
        assertFalse(server.dispatchCommand(nobody, "added"));

        RecordingSender admin = new RecordingSender("simplemessage.reload", "simplemessage.example");
        assertEquals(List.of(PREFIX + "§aSimpleMessage has been successfully reloaded!"), send(admin, "simplemessage reload"));
        tick(60);
        assertEquals(List.of("new"), send(admin, "added"));
        // The command of the deleted example.yml no longer answers after the reload.
        assertFalse(server.dispatchCommand(admin, "example"));

        // Completion goes through the registered PluginCommand to the executor: "re" offers
        // reload, a second argument offers nothing.
        assertEquals(List.of("reload"), plugin.getCommand("simplemessage").tabComplete(nobody, "simplemessage", new String[] {"re"}));
        assertEquals(List.of(), plugin.getCommand("simplemessage").tabComplete(nobody, "simplemessage", new String[] {"reload", ""}));
    }

    @Test
    void languageFileIsPickedFallsBackToEnglishAndIsCompleted() throws Exception {
        write("config.yml", "language: de_DE\n");
        // This English file exists before start and lacks most keys, while config.yml picks
        // German.
        write("messages/en_US.yml", "no_permission: ''\nerror_message_not_found: '&cgone'\n");
        start();

        RecordingSender nobody = new RecordingSender();
        RecordingSender admin = new RecordingSender("simplemessage.reload");
        assertEquals(List.of(PREFIX + "§cDu hast keine Berechtigung, diesen Befehl auszuführen."), send(nobody, "simplemessage reload"));

        // No file exists for xx_XX, so after the reload the English file is used.
        write("config.yml", "language: xx_XX\n");
        assertEquals(List.of("§aSimpleMessage has been successfully reloaded!"), send(admin, "simplemessage reload"));
        // no_permission is empty in the English file, so the refusal shows error_message_not_found
        // instead.
        assertEquals(List.of("§cgone"), send(nobody, "simplemessage reload"));
        String english = Files.readString(dir.resolve("plugins/SimpleMessage/messages/en_US.yml"));
        // The English file on disk has been completed with the keys it lacked, such as prefix and
        // reload_success.
        assertTrue(english.contains("prefix:") && english.contains("reload_success:"), english);
    }

    @Test
    void stopRemovesTheFileCommands() throws Exception {
        start();
        RecordingSender console = new RecordingSender("simplemessage.example");
        // ex is an alias of the default example command, registered alongside it.
        assertTrue(server.dispatchCommand(console, "ex"));

        // The stub only calls onDisable here, so the plug-in itself must take its file commands
        // out of the command map for both the name and the alias to vanish.
        server.disablePlugin(plugin);
        assertFalse(server.dispatchCommand(console, "example"));
        assertFalse(server.dispatchCommand(console, "ex"));
    }

    @Test
    void updateCheckComparesThePublishedVersionWithItsOwn() throws Exception {
        start();
        // An array so the handler below can be made to publish a different version later.
        String[] published = {plugin.getDescription().getVersion()};
        // Port 0 lets the system pick a free port, read back through getAddress.
        HttpServer spigot = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        spigot.createContext("/legacy/update.php", exchange -> {
            byte[] body = published[0].getBytes(StandardCharsets.UTF_8);
            // Any other resource id gets 404, which makes openStream throw, so a wrong id in the
            // checker's address shows up as FAIL_SPIGOT.
            exchange.sendResponseHeaders("resource=124207".equals(exchange.getRequestURI().getQuery()) ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        spigot.start();
        // setProperty returns the previous value, which the finally block puts back.
        String before = System.setProperty("simplemessage.update-url",
                "http://127.0.0.1:" + spigot.getAddress().getPort() + "/legacy/update.php?resource=");
        try {
            UpdateChecker checker = new UpdateChecker(plugin, 124207);
            assertEquals(UpdateChecker.UpdateResult.NO_UPDATE, checker.getResult());
            // Any text other than the plug-in's own version counts as an update, because the
            // checker tests equality, not order.
            published[0] = "99.0";
            assertEquals(UpdateChecker.UpdateResult.UPDATE_AVAILABLE, checker.getResult());
            spigot.stop(0);
            // With the server stopped the connection fails with an IOException, which the checker
            // turns into FAIL_SPIGOT.
            assertEquals(UpdateChecker.UpdateResult.FAIL_SPIGOT, checker.getResult());
        } finally {
            System.setProperty("simplemessage.update-url", before);
            spigot.stop(0);
        }
    }
}
