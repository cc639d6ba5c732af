// Stand-in for Minecraft 1.21.1: net.minecraft.network.syncher.SyncedDataHolder, an owner of synced entity data.
package net.minecraft.network.syncher;

public interface SyncedDataHolder {}
