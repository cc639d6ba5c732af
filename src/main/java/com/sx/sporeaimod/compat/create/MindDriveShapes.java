/*
 * Builds a VoxelShape for the mind drive block for each of the six facings once, at class
 * initialization, and hands them out through get. Each table box is given in pixels for the
 * north-facing model. For every direction both corners of each box are rotated about the block
 * centre (8, 8, 8), re-sorted into min and max corners and unioned as a Block.box. The union is
 * optimized before it is stored, so lookups never rebuild a shape.
 */
package com.sx.sporeaimod.compat.create;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Each BOXES row is minX, minY, minZ, maxX, maxY, maxZ. Several rows lie outside 0 to 16 (X from
 * -4 to 20, Y up to 16.5, Z from -0.5 to 16.9), so every facing's shape sticks out of its block
 * cell.
 */
final class MindDriveShapes {

    // Boxes in pixel units for the north-facing model; other facings rotate them about the block centre.
    private static final double[][] BOXES = {
            {-4.0, 0.0, 0.0, 0.0, 2.0, 16.0},
            {-3.0, 2.0, 1.0, -2.0, 2.5, 2.0},
            {-3.0, 2.0, 13.0, -2.0, 2.5, 14.0},
            {16.0, 0.0, 0.0, 20.0, 2.0, 16.0},
            {17.0, 2.0, 1.0, 18.0, 2.5, 2.0},
            {17.0, 2.0, 13.0, 18.0, 2.5, 14.0},
            {0.0, 0.0, 0.0, 16.0, 2.0, 16.0},
            {0.0, 14.0, 0.0, 16.0, 16.0, 16.0},
            {0.0, 2.0, 2.0, 2.0, 5.0, 14.0},
            {0.0, 12.0, 2.0, 2.0, 14.0, 14.0},
            {0.0, 5.0, 2.0, 2.0, 12.0, 4.0},
            {0.0, 5.0, 12.0, 2.0, 12.0, 14.0},
            {0.7, 5.0, 7.5, 1.3, 12.0, 8.2},
            {0.4, 16.0, 1.0, 1.6, 16.5, 15.0},
            {14.0, 2.0, 2.0, 16.0, 5.0, 14.0},
            {14.0, 12.0, 2.0, 16.0, 14.0, 14.0},
            {14.0, 5.0, 2.0, 16.0, 12.0, 4.0},
            {14.0, 5.0, 12.0, 16.0, 12.0, 14.0},
            {14.7, 5.0, 7.5, 15.3, 12.0, 8.2},
            {14.4, 16.0, 1.0, 15.6, 16.5, 15.0},
            {0.0, 2.0, 0.0, 16.0, 5.0, 2.0},
            {0.0, 11.0, 0.0, 16.0, 14.0, 2.0},
            {0.0, 5.0, 0.0, 5.0, 11.0, 2.0},
            {11.0, 5.0, 0.0, 16.0, 11.0, 2.0},
            {4.0, 4.0, -0.5, 12.0, 5.0, 0.0},
            {4.0, 11.0, -0.5, 12.0, 12.0, 0.0},
            {4.0, 5.0, -0.5, 5.0, 11.0, 0.0},
            {11.0, 5.0, -0.5, 12.0, 11.0, 0.0},
            {2.0, 3.0, -0.5, 3.0, 4.0, -0.09999999999999998},
            {2.0, 12.0, -0.5, 3.0, 13.0, -0.09999999999999998},
            {13.0, 3.0, -0.5, 14.0, 4.0, -0.09999999999999998},
            {13.0, 12.0, -0.5, 14.0, 13.0, -0.09999999999999998},
            {0.0, 2.0, 14.0, 16.0, 5.0, 16.0},
            {0.0, 11.0, 14.0, 16.0, 14.0, 16.0},
            {0.0, 5.0, 14.0, 5.0, 11.0, 16.0},
            {11.0, 5.0, 14.0, 16.0, 11.0, 16.0},
            {2.0, 3.0, 16.0, 3.0, 4.0, 16.4},
            {2.0, 12.0, 16.0, 3.0, 13.0, 16.4},
            {13.0, 3.0, 16.0, 14.0, 4.0, 16.4},
            {13.0, 12.0, 16.0, 14.0, 13.0, 16.4},
            {5.0, 5.0, 14.0, 11.0, 11.0, 16.0},
            {3.0, 4.0, 16.0, 13.0, 12.0, 16.5},
            {4.0, 5.0, 16.5, 12.0, 5.4, 16.8},
            {4.0, 7.0, 16.5, 12.0, 7.4, 16.8},
            {4.0, 9.0, 16.5, 12.0, 9.4, 16.8},
            {4.0, 11.0, 16.5, 12.0, 11.4, 16.8},
            {3.0, 4.0, 16.5, 3.7, 4.7, 16.9},
            {3.0, 11.0, 16.5, 3.7, 11.7, 16.9},
            {12.0, 4.0, 16.5, 12.7, 4.7, 16.9},
            {12.0, 11.0, 16.5, 12.7, 11.7, 16.9},
            {6.0, 12.3, -0.25, 10.0, 13.3, 0.0},
            {6.5, 12.55, -0.3, 7.0, 13.0, -0.25},
            {7.5, 12.55, -0.3, 8.0, 13.0, -0.25},
            {8.5, 12.55, -0.3, 9.0, 13.0, -0.25},
            {1.0, 12.3, 3.0, 1.6, 12.9, 3.6},
            {1.0, 12.3, 12.0, 1.6, 12.9, 12.6},
            {14.0, 12.3, 3.0, 14.6, 12.9, 3.6},
            {14.0, 12.3, 12.0, 14.6, 12.9, 12.6}
    };

    /**
     * All six directions are filled in the static block, so get returns a shape for every
     * Direction value.
     */
    private static final Map<Direction, VoxelShape> SHAPES = new EnumMap<>(Direction.class);

    static {
        for (Direction direction : Direction.values()) {
            VoxelShape shape = Shapes.empty();
            for (double[] box : BOXES) {
                // Rotating two corners on their own can swap which one is smaller on an axis, so
                // min and max rebuild the box. Example: SOUTH maps x to 16 - x, so the X range
                // -4..0 of the first row becomes 20 and 16 and is stored as 16..20.
                double[] first = rotate(box[0], box[1], box[2], direction);
                double[] second = rotate(box[3], box[4], box[5], direction);
                shape = Shapes.or(shape, Block.box(
                        Math.min(first[0], second[0]), Math.min(first[1], second[1]),
                        Math.min(first[2], second[2]), Math.max(first[0], second[0]),
                        Math.max(first[1], second[1]), Math.max(first[2], second[2])));
            }
            // optimize is done once per facing here, so the merged shape is shared by every later
            // lookup.
            SHAPES.put(direction, shape.optimize());
        }
    }

    private MindDriveShapes() {}

    static VoxelShape get(Direction direction) {
        return SHAPES.get(direction);
    }

    /**
     * Moves the point so the block centre is the origin, applies the facing's turn and moves it
     * back. NORTH leaves the point as it is, EAST, WEST and SOUTH turn about the Y axis, and UP
     * and DOWN tilt about the X axis. Example for EAST: (-4, 0, 0) becomes (-12, -8, -8), then (8
     * + 8, -8 + 8, -12 + 8) = (16, 0, -4).
     */
    private static double[] rotate(double x, double y, double z, Direction direction) {
        x -= 8.0;
        y -= 8.0;
        z -= 8.0;
        return switch (direction) {
            case UP -> new double[]{x + 8.0, 8.0 - z, y + 8.0};
            case DOWN -> new double[]{x + 8.0, z + 8.0, 8.0 - y};
            case SOUTH -> new double[]{8.0 - x, y + 8.0, 8.0 - z};
            case EAST -> new double[]{8.0 - z, y + 8.0, x + 8.0};
            case WEST -> new double[]{z + 8.0, y + 8.0, 8.0 - x};
            case NORTH -> new double[]{x + 8.0, y + 8.0, z + 8.0};
        };
    }
}
