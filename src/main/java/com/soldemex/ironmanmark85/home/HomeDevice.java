/*
 * Device kinds with string ids; ordinal order selects each one's block from
 * ModBlocks.HOME_DEVICES, so reordering constants changes the blocks.
 */
package com.soldemex.ironmanmark85.home;

public enum HomeDevice {
    CORE("home_core"), PANEL("home_panel"), DOOR("security_door"), BELL("home_doorbell"),
    SENSOR("intrusion_sensor"), DOCK("suit_dock"), POWER("home_power"),
    RELAY("jarvis_relay"), REPAIR("home_repair"),
    BEACON("home_beacon"),TURRET("home_turret"),MISSILE_BAY("home_missile_bay"),DRONE_DOCK("home_drone_dock");
    public final String id;
    HomeDevice(String id){this.id=id;}
}
