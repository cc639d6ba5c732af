/*
 * Tests straight corridors three cells wide and four high in four horizontal directions from a
 * local origin, using a caller-supplied map of cells keyed by offsets. positions lists every
 * offset that routes can look up, so a caller can sample exactly those. routes tries lengths 6, 10
 * and 14 in each direction and returns the accepted routes in that order, each with its landing
 * point, terrain summary and waypoints.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/** Evaluates straight local approach corridors from a map of sampled cells. */
public final class WarCoreRaidCorridorRules {
    private WarCoreRaidCorridorRules() {}
    public record Point(int x, int y, int z) {}
    public record Cell(boolean passable, boolean water, boolean support, boolean hazardous,
                       double hardness, boolean mayBreak) {}
    public record Route(Point landing, WarCoreRaidTerrainRules.Terrain terrain, List<Point> waypoints) {}

    private static final int[][] DIRECTIONS = {{1, 0}, {0, 1}, {-1, 0}, {0, -1}};
    /**
     * Steps 3 to 15, lateral -1 to 1 and heights -1 to 3 give 780 distinct offsets, covering the
     * farthest step evaluate reads (14 plus 1).
     */
    private static final List<Point> POSITIONS = buildPositions();
    public static List<Point> positions() { return POSITIONS; }

    /**
     * Rotates a step and lateral offset into world axes: direction (1, 0) gives x = step, z =
     * lateral, and (0, 1) gives x = -lateral, z = step.
     */
    private static Point point(int[] d, int step, int lateral, int height) {
        return new Point(d[0] * step - d[1] * lateral, height, d[1] * step + d[0] * lateral);
    }

    private static List<Point> buildPositions() {
        LinkedHashSet<Point> points = new LinkedHashSet<>();
        for (int[] d : DIRECTIONS) for (int step = 3; step <= 15; step++)
            for (int side = -1; side <= 1; side++)
                for (int y = -1; y < 4; y++) points.add(point(d, step, side, y));
        return List.copyOf(points);
    }

    public static List<Route> routes(Map<Point, Cell> cells) {
        if (cells == null) return List.of();
        ArrayList<Route> routes = new ArrayList<>();
        for (int distance : new int[] {6, 10, 14}) for (int[] d : DIRECTIONS) {
            Route route = evaluate(cells, d, distance);
            if (route != null) routes.add(route);
        }
        return List.copyOf(routes);
    }

    /**
     * Walks one step past the landing; each column needs a non-hazardous floor that supports or
     * has water at the feet, and four non-hazardous cells above it. For distance 10, solid cells
     * may be breached at steps 3 to 8, while steps 9 to 11 must be passable.
     */
    private static Route evaluate(Map<Point, Cell> cells, int[] d, int distance) {
        boolean water = false;
        boolean breach = false;
        double hardness = 0D;
        for (int step = 3; step <= distance + 1; step++) {
            for (int side = -1; side <= 1; side++) {
                Cell floor = cells.get(point(d, step, side, -1));
                Cell feet = cells.get(point(d, step, side, 0));
                if (floor == null || feet == null || floor.hazardous()
                        || !floor.support() && !feet.water()) return null;
                for (int y = 0; y < 4; y++) {
                    Cell cell = cells.get(point(d, step, side, y));
                    if (cell == null || cell.hazardous()) return null;
                    water |= cell.water();
                    if (cell.passable()) continue;
                    // Blocks may be breached only before the last two steps and only with a finite positive hardness.
                    if (step >= distance - 1 || !cell.mayBreak()
                            || !Double.isFinite(cell.hardness()) || cell.hardness() <= 0D) return null;
                    breach = true;
                    hardness = Math.max(hardness, cell.hardness());
                }
            }
        }
        ArrayList<Point> waypoints = new ArrayList<>();
        // Waypoints run from just before the landing back toward the start of the corridor.
        for (int step = distance - 1; step >= 3; step--) waypoints.add(point(d, step, 0, 0));
        return new Route(point(d, distance, 0, 0), new WarCoreRaidTerrainRules.Terrain(
                water, breach, hardness, true, true), List.copyOf(waypoints));
    }
}
