package ru.zalroren.market;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * Loads {@code config/zalroren.json}. The file is written with defaults on first run so
 * the operator only has to fill in {@code serverToken} and {@code apiBaseUrl}.
 */
public final class ZalroRenConfig {

    private static final String FILE_NAME = "zalroren.json";

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public String apiBaseUrl = "http://localhost:8080";
    public String serverToken = "";

    /** When true, online time is converted into MemeCoins automatically (the "job"). */
    public boolean playtimeEnabled = true;

    /** How often (in minutes) the accumulated playtime is credited to the player. */
    public int playtimeFlushMinutes = 5;

    public static ZalroRenConfig load(Logger logger) {
        Path path = FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);

        if (Files.notExists(path)) {
            ZalroRenConfig cfg = new ZalroRenConfig();
            cfg.save(path, logger);
            logger.info("Created default config at {} — set 'serverToken' and 'apiBaseUrl'.", path);
            return cfg;
        }

        try {
            String json = Files.readString(path, StandardCharsets.UTF_8);
            // Gson builds through the no-arg constructor, so fields absent from the file keep
            // their initial values; only explicit nulls need the checks below. An empty file
            // yields null.
            ZalroRenConfig cfg = GSON.fromJson(json, ZalroRenConfig.class);
            if (cfg == null) {
                cfg = new ZalroRenConfig();
            }
            // Fill in anything missing from the file and normalise, so the running config
            // always has valid values.
            if (cfg.apiBaseUrl == null || cfg.apiBaseUrl.isBlank()) {
                cfg.apiBaseUrl = "http://localhost:8080";
            }
            if (cfg.serverToken == null) {
                cfg.serverToken = "";
            }
            while (cfg.apiBaseUrl.endsWith("/")) {
                cfg.apiBaseUrl = cfg.apiBaseUrl.substring(0, cfg.apiBaseUrl.length() - 1);
            }
            // Values below 1 reset to 5 rather than being clamped to 1.
            if (cfg.playtimeFlushMinutes < 1) {
                cfg.playtimeFlushMinutes = 5;
            }
            if (cfg.serverToken.isBlank()) {
                logger.warn("config/{}: 'serverToken' is empty — API calls will be unauthorized until you set it to match MOD_SERVER_TOKENS on the backend.", FILE_NAME);
            }
            return cfg;
        } catch (JsonSyntaxException | IOException e) {
            logger.error("Failed to read config/{}, using defaults: {}", FILE_NAME, e.toString());
            return new ZalroRenConfig();
        }
    }

    /**
     * Write failures are only logged; load still returns the defaults.
     */
    private void save(Path path, Logger logger) {
        try {
            Files.createDirectories(path.getParent());
            Files.writeString(path, GSON.toJson(this), StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.error("Failed to write default config to {}: {}", path, e.toString());
        }
    }
}
