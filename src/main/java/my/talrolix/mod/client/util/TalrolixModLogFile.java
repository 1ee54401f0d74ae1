/*
 * Routes the "bapelautomod" logger to its own rolling file under config/bapelmod-logs. It can also
 * copy this mod's lines out of the game's logs/latest.log into a separate file. install() changes
 * the running Log4j configuration at most once per process. filterMinecraftLatestLog() works
 * without install(). Both resolve paths against the working directory.
 */
package my.talrolix.mod.client.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import my.talrolix.mod.TalrolixAutoMod;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * File log khusus TalrolixAutoMod:
 *   config/bapelmod-logs/bapelmod-latest.log
 *
 * File ini hanya menerima output dari logger "bapelautomod".
 */
public final class TalrolixModLogFile {
    private static final String LOGGER_NAME = "bapelautomod";
    private static final String APPENDER_NAME = "TalrolixAutoModOnlyFile";
    private static final String LOG_DIR = "bapelmod-logs";
    private static final String LIVE_FILE = "bapelmod-latest.log";
    private static final String FILTERED_FILE = "bapelmod-filtered-latest.log";
    /**
     * Set only after a successful install, or when the appender already exists. It is reset to
     * false on failure so a later call retries.
     */
    private static boolean installed = false;

    private TalrolixModLogFile() {}

    public static Path getLogDirectory() {
        return Paths.get("config", LOG_DIR).toAbsolutePath().normalize();
    }

    public static Path getLiveLogPath() {
        return getLogDirectory().resolve(LIVE_FILE).toAbsolutePath().normalize();
    }

    public static Path getFilteredLogPath() {
        return getLogDirectory().resolve(FILTERED_FILE).toAbsolutePath().normalize();
    }

    /**
     * Synchronized, together with the flag, so concurrent calls cannot add two appenders. The
     * appender-name check also covers a configuration that already holds it.
     */
    public static synchronized void install() {
        if (installed) return;
        try {
            Files.createDirectories(getLogDirectory());
            LoggerContext context = (LoggerContext) LogManager.getContext(false);
            Configuration config = context.getConfiguration();
            if (config.getAppender(APPENDER_NAME) != null) {
                installed = true;
                return;
            }

            PatternLayout layout = PatternLayout.newBuilder()
                    .withConfiguration(config)
                    .withPattern("%d{HH:mm:ss.SSS} [%t/%level] %msg%n%throwable")
                    .build();

            // Rolls the live file at 8 MB into gzipped archives numbered through %i, keeping at
            // most five.
            SizeBasedTriggeringPolicy policy = SizeBasedTriggeringPolicy.createPolicy("8 MB");
            DefaultRolloverStrategy strategy = DefaultRolloverStrategy.newBuilder()
                    .withMax("5")
                    .withConfig(config)
                    .build();

            RollingFileAppender appender = RollingFileAppender.newBuilder()
                    .setName(APPENDER_NAME)
                    .setConfiguration(config)
                    .withFileName(getLiveLogPath().toString())
                    .withFilePattern(getLogDirectory().resolve("bapelmod-%i.log.gz").toString())
                    .withAppend(true)
                    .setLayout(layout)
                    .withPolicy(policy)
                    .withStrategy(strategy)
                    .build();
            // Started before it is added and attached, so it is ready as soon as events reach it.
            appender.start();
            config.addAppender(appender);

            // getLoggerConfig returns the nearest ancestor, often the root, when no exact config
            // exists. Attaching there would send every logger's output to this file, so a
            // dedicated DEBUG config is created instead. Additivity true keeps events flowing to
            // the parent's appenders as well.
            LoggerConfig loggerConfig = config.getLoggerConfig(LOGGER_NAME);
            if (!LOGGER_NAME.equals(loggerConfig.getName())) {
                loggerConfig = new LoggerConfig(LOGGER_NAME, Level.DEBUG, true);
                config.addLogger(LOGGER_NAME, loggerConfig);
            }
            loggerConfig.addAppender(appender, Level.DEBUG, null);
            // Makes existing loggers pick up the changed configuration.
            context.updateLoggers();

            installed = true;
            TalrolixAutoMod.LOGGER.info("[TalrolixMod] Dedicated mod-only log enabled: {}", getLiveLogPath());
        } catch (Throwable t) {
            installed = false;
            TalrolixAutoMod.LOGGER.warn("[TalrolixMod] Failed to enable dedicated mod-only log: {}", t.toString());
        }
    }

    /**
     * Returns the output path. If latest.log is missing, the output holds only a note pointing at
     * the live file.
     */
    public static Path filterMinecraftLatestLog() throws IOException {
        Files.createDirectories(getLogDirectory());
        Path latest = Paths.get("logs", "latest.log").toAbsolutePath().normalize();
        Path out = getFilteredLogPath();
        if (!Files.exists(latest)) {
            Files.writeString(out,
                    "logs/latest.log tidak ditemukan. Gunakan file live: " + getLiveLogPath() + System.lineSeparator(),
                    StandardCharsets.UTF_8);
            return out;
        }
        // Writes a temporary sibling, then moves it over the output atomically, so readers see
        // either the old file or the complete new one.
        Path tmp = out.resolveSibling(out.getFileName().toString() + ".tmp");
        List<String> filtered = new ArrayList<>();
        filtered.add("# TalrolixAutoMod filtered log");
        filtered.add("# Source: " + latest);
        filtered.add("# Filter: (bapelautomod) OR [TalrolixMod] OR [TalrolixMod-] OR TalrolixAutoMod");
        filtered.add("");
        for (String line : Files.readAllLines(latest, StandardCharsets.UTF_8)) {
            if (isTalrolixLine(line)) filtered.add(line);
        }
        // The header is four lines, so a size of four means no line matched.
        if (filtered.size() <= 4) {
            filtered.add("# Tidak ada baris TalrolixAutoMod yang ditemukan di latest.log.");
        }
        Files.write(tmp, filtered, StandardCharsets.UTF_8);
        Files.move(tmp, out, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        return out;
    }

    private static boolean isTalrolixLine(String line) {
        if (line == null || line.isBlank()) return false;
        // The lowercased checks make the logger and mod names case-insensitive. The bracket tags
        // match case-sensitively, and "[TalrolixMod-" also catches tagged forms such as
        // "[TalrolixMod-SLOTDUMP]".
        String low = line.toLowerCase(Locale.ROOT);
        return low.contains("(bapelautomod)")
                || line.contains("[TalrolixMod]")
                || line.contains("[TalrolixMod-")
                || low.contains("talrolixautomod");
    }
}
