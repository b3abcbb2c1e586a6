// Stand-in for the server's API: the Minecraft server itself, reduced to loading plug-ins, a command
// map, a scheduler and a console. Nobody can join it, and it has no worlds.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.CommandSender;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class Server {

    private final SimpleCommandMap commandMap = new SimpleCommandMap();
    private final Scheduler scheduler = new Scheduler();

    public Server() {
        Bukkit.setServer(this);
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public Collection<?> getOnlinePlayers() {
        return Collections.emptyList();
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        return commandMap.dispatch(sender, commandLine);
    }

    public JavaPlugin loadPlugin(File jarOrFolder, File pluginsFolder) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jarOrFolder.toURI().toURL()}, getClass().getClassLoader());
        PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(pluginsFolder, description.getName()));
        // Registers the plugin.yml commands at load time, before the plug-in is enabled; real
        // Bukkit registers them when it enables the plug-in.
        for (String name : description.getCommands().keySet()) {
            commandMap.register(description.getName(), plugin.getCommand(name));
        }
        return plugin;
    }

    public void enablePlugin(JavaPlugin plugin) {
        plugin.setEnabled(true);
    }

    public void disablePlugin(JavaPlugin plugin) {
        plugin.setEnabled(false);
    }

    public void tick() {
        scheduler.tick();
    }

    /**
     * A console runner that real Bukkit does not offer: it loads every jar in ./plugins, ticks
     * every 50 ms and runs typed lines as a console holding every permission.
     */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        Server server = new Server();
        File pluginsFolder = new File("plugins");
        File[] jars = pluginsFolder.listFiles((dir, name) -> name.endsWith(".jar"));
        List<JavaPlugin> plugins = new ArrayList<>();
        for (File jar : jars == null ? new File[0] : jars) {
            plugins.add(server.loadPlugin(jar, pluginsFolder));
        }
        plugins.forEach(server::enablePlugin);

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();

        CommandSender console = new CommandSender() {
            public String getName() {
                return "CONSOLE";
            }

            public void sendMessage(String message) {
                System.out.println(message);
            }

            public boolean hasPermission(String permission) {
                return true;
            }
        };
        System.out.println("Done. Type a command, or stop.");
        long nextTick = System.currentTimeMillis() + 50;
        while (true) {
            String line = lines.poll(Math.max(0, nextTick - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            if (System.currentTimeMillis() >= nextTick) {
                server.tick();
                nextTick += 50;
            }
            if (line == null) {
                continue;
            }
            line = line.trim();
            line = line.startsWith("/") ? line.substring(1) : line;
            if (line.equalsIgnoreCase("stop")) {
                break;
            }
            if (!line.isEmpty() && !server.dispatchCommand(console, line)) {
                console.sendMessage("Unknown command.");
            }
        }
        Collections.reverse(plugins);
        plugins.forEach(server::disablePlugin);
        System.exit(0);
    }

    private static final class Scheduler implements BukkitScheduler {

        private final List<Task> tasks = new ArrayList<>();
        private long currentTick;

        public BukkitTask runTask(Plugin plugin, Runnable task) {
            return runTaskLater(plugin, task, 1);
        }

        public synchronized BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
            Task scheduled = new Task(task, currentTick + Math.max(1, delay));
            tasks.add(scheduled);
            return scheduled;
        }

        public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
            // Starts one new thread per call and keeps the returned task in no list, so tick never
            // sees it; real Bukkit runs these on a shared pool.
            new Thread(task, plugin.getDescription().getName() + " async task").start();
            return new Task(task, currentTick);
        }

        void tick() {
            List<Task> due = new ArrayList<>();
            synchronized (this) {
                currentTick++;
                tasks.removeIf(task -> task.dueTick() <= currentTick && due.add(task));
            }
            due.forEach(task -> task.runnable().run());
        }
    }

    private record Task(Runnable runnable, long dueTick) implements BukkitTask {
    }
}
