package net.minecraftforge.client.settings;

/** Stand-in for the host class net.minecraftforge.client.settings.KeyConflictContext. */
public enum KeyConflictContext implements IKeyConflictContext { IN_GAME }
