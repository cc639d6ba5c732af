/*
 * Holds the seat state for one crank task, identified by the token object passed in. The usual
 * sequence is resolve with the seat candidates, mounted once the body rides the chosen seat's
 * vehicle, then canWork on each check. fallback can be called at any point to give up on seating.
 * It forgets any vehicle, and later resolve calls do nothing.
 */
package com.sx.sporeaimod.kinetics;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Tracks the seat chosen for a hand-crank task. The search runs only once; a
 * search that found no usable seat suppresses seat mounting afterwards.
 */
public final class MindCrankWorkSeat {
    private static final Comparator<Candidate> CANDIDATE_ORDER = Comparator
            .comparingDouble(Candidate::distance)
            .thenComparingInt(Candidate::x)
            .thenComparingInt(Candidate::y)
            .thenComparingInt(Candidate::z);

    private final Object taskToken;
    private boolean searched;
    private Candidate selected;
    private UUID vehicleId;

    public MindCrankWorkSeat(Object taskToken) {
        this.taskToken = Objects.requireNonNull(taskToken, "taskToken");
    }

    public boolean belongsTo(Object taskToken) {
        // Uses reference identity, not equals, so only the exact token object passed to the
        // constructor matches.
        return this.taskToken == taskToken;
    }

    public boolean needsSearch() {
        return !searched;
    }

    public Candidate selected() {
        return selected;
    }

    public UUID vehicleId() {
        return vehicleId;
    }

    /**
     * True once a search has run and selected nothing. A search that has not run yet never
     * suppresses mounting.
     */
    public boolean suppressesSeatMount() {
        return searched && selected == null;
    }

    public void resolve(List<Candidate> candidates) {
        if (searched) {
            return;
        }
        searched = true;
        // Selects the nearest usable candidate, with ties broken by x, y, then z. A null list, an
        // empty list, or a list with no usable entries leaves selected null, which then suppresses
        // seat mounting.
        selected = candidates == null ? null : candidates.stream()
                .filter(Objects::nonNull)
                .filter(Candidate::usable)
                .min(CANDIDATE_ORDER)
                .orElse(null);
        // A fresh selection starts with no recorded vehicle, so a passenger cannot work until
        // mounted is called.
        vehicleId = null;
    }

    public void mounted(UUID vehicleId) {
        // With no selected seat the call does nothing, even if the id is null. Otherwise a null id
        // throws.
        if (selected == null) {
            return;
        }
        this.vehicleId = Objects.requireNonNull(vehicleId, "vehicleId");
    }

    public void fallback() {
        searched = true;
        selected = null;
        vehicleId = null;
    }

    /**
     * A manually sitting body never works. A body that is not riding anything
     * can work; a passenger only while riding the recorded vehicle.
     */
    public boolean canWork(
            boolean manuallySitting,
            boolean passenger,
            UUID actualVehicleId
    ) {
        if (manuallySitting) {
            return false;
        }
        if (!passenger) {
            return true;
        }
        // A passenger whose vehicle was never recorded cannot work, whatever vehicle it is on.
        return vehicleId != null && vehicleId.equals(actualVehicleId);
    }

    public record Candidate(
            int x,
            int y,
            int z,
            double distance,
            boolean usable
    ) {
        public Candidate {
            // Rejects NaN, infinities and negative values, so ordering candidates by distance
            // always gives the same result.
            if (!Double.isFinite(distance) || distance < 0.0D) {
                throw new IllegalArgumentException(
                        "Seat candidate distance must be finite and non-negative");
            }
        }
    }
}
