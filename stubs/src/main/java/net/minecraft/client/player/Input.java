package net.minecraft.client.player;

/** Stand-in for the host class net.minecraft.client.player.Input: the movement a player asks for this tick. */
public class Input {
    public float f_108566_, f_108567_;
    public boolean f_108568_, f_108569_, f_108570_, f_108571_, f_108572_, f_108573_;
}
