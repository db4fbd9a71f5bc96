package net.neoforged.fml.loading;

import java.nio.file.Path;

/** Stand-in for the NeoForge loader's paths, not the real loader: the host points them at its game directory. */
public enum FMLPaths {
    CONFIGDIR;

    private Path path;

    public Path get() {
        return path;
    }

    public static void loadAbsolutePaths(Path gameDir) {
        CONFIGDIR.path = gameDir.toAbsolutePath().resolve("config");
    }
}
