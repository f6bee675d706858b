/*
 * Handles the plugin's command and its tab completion for senders with the dripcore.report
 * permission. onCommand checks permission, then refuses every subcommand except enable until the
 * DripReporter is configured, then dispatches on the first argument. No argument or report prints
 * a console report, health prints a health report, reporterstart and reporterstop drive the shared
 * scheduled reporters, and enable switches monitoring on in the config and reruns plugin startup.
 */
package au.com.zenranex.dripreporter.commands;

import au.com.zenranex.dripcore.reporters.Reporters;
import au.com.zenranex.dripreporter.DripReporter;

import com.codahale.metrics.ScheduledReporter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public class CommandManager implements CommandExecutor, TabCompleter {

    private  final DripReporter reporter;

    public CommandManager(DripReporter reporter){
        this.reporter = reporter;
    }

    public boolean onCommand(CommandSender commandSender, Command command, String label, String[] args) {
        if (!commandSender.hasPermission("dripcore.report")){
            commandSender.sendMessage(ChatColor.RED+"You have no permission for that command");
            // Returning false makes Bukkit show the command's usage text as well as this message.
            return false;
        }
        // Every subcommand but enable is refused until the reporter is configured.
        if (!this.reporter.isConfigured() && !(args.length > 0 && args[0].equalsIgnoreCase("enable"))){
            commandSender.sendMessage("DripReporter does not appear to be enabled...");
            return true;
        }
        if (args.length == 0) {
            reporter.triggerConsoleReport(commandSender, false);
            return true;
        }
        // Matching is case-insensitive; an unrecognised word falls to default, which returns
        // false.
        switch(args[0].toLowerCase()) {
            case "enable":
                    reporter.getConfig().set("monitor.enabled", true);
                    // saveConfig writes the flag to the plugin's config file before startup
                    // reruns, so the setting also holds after a restart.
                    reporter.saveConfig();
                    reporter.onEnable();
                commandSender.sendMessage("Processed startup");
                    break;
            case "reporterstart" :
                Integer seconds;
                try {
                    // Exactly one number is accepted; with no argument, extra arguments or text
                    // that is not an integer, the interval falls back to 5 seconds. For example,
                    // "reporterstart 30" gives 30 and "reporterstart x" gives 5.
                    if (args.length == 2) {
                        seconds = Integer.parseInt(args[1]);

                    } else {
                        seconds=5;
                    }
                } catch (NumberFormatException e) {
                    seconds = 5;
                }
                Reporters.start(seconds.longValue(), TimeUnit.SECONDS);

                break;
        case "reporterstop":
            // The loop variable shadows the reporter field; one message is sent per stopped
            // reporter, so no message is sent when there are no reporters.
            for (ScheduledReporter reporter : Reporters.getScheduledreporters()){
                reporter.stop();
                commandSender.sendMessage("Reporter stopped");
            }
            break;
        case "report":
            reporter.triggerConsoleReport(commandSender, false);
            break;
        case "health":
            reporter.triggerConsoleReport(commandSender, true);
                break;
        default:return false;
        }
        return true;
    }

    public List<String> onTabComplete(CommandSender commandSender, Command command, String alias, String[] args) {
        List<String> result = new ArrayList<>();
        List<String> opts = new ArrayList<>();
        opts.add("report");
        opts.add("reporterstop");
        opts.add("reporterstart");
        opts.add("enable");
        opts.add("health");

        // Completion works on the last argument whatever its position, and the prefix match is
        // case-sensitive.
        String partial = args[args.length - 1];
        // An empty last argument offers all five options unfiltered.
        if (partial == null || partial.length() == 0) return opts;
        for (String opt: opts){
            if (opt.startsWith(partial))
                result.add(opt);
        }
        return result;
    }
}
