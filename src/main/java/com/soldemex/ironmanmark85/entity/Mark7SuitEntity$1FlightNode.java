package com.soldemex.ironmanmark85.entity;

import net.minecraft.core.BlockPos;

/**
 * Search node for suit flight pathing. priority is the ordering key alongside the accumulated
 * cost.
 */
record FlightNode(BlockPos cell, double cost, double priority) {
            }
