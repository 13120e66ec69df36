package net.minecraftforge.client.settings;

/** Stand-in for the host class net.minecraftforge.client.settings.IKeyConflictContext. */
public interface IKeyConflictContext {
}
