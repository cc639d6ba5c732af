// Stand-in for Minecraft 1.21.1: net.minecraft.server.packs.resources.ResourceManager, looks resources up by location.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    Optional<Resource> getResource(ResourceLocation location);

    default BufferedReader openAsReader(ResourceLocation location) throws IOException {
        Optional<Resource> resource = getResource(location);
        if (resource.isEmpty()) throw new FileNotFoundException(location.toString());
        return resource.get().openAsReader();
    }

    enum Empty implements ResourceManager {
        INSTANCE;

        @Override
        public Optional<Resource> getResource(ResourceLocation location) {
            return Optional.empty();
        }
    }
}
