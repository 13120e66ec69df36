package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

/** Stand-in for the host class net.minecraft.server.packs.resources.Resource. */
public class Resource {
    private final IoSupplier<InputStream> streamSupplier;

    public Resource(IoSupplier<InputStream> streamSupplier) { this.streamSupplier = streamSupplier; }

    public InputStream m_215507_() throws IOException { return streamSupplier.get(); }
}
