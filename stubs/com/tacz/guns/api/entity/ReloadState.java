// Stand-in for TaCZ: com.tacz.guns.api.entity.ReloadState, an operator's current reload phase.
package com.tacz.guns.api.entity;

public class ReloadState {
    public enum StateType {
        EMPTY_RELOAD_FEEDING,
        TACTICAL_RELOAD_FEEDING,
        NOT_RELOADING
    }

    private final StateType stateType;

    public ReloadState() {
        this(StateType.NOT_RELOADING);
    }

    public ReloadState(StateType stateType) {
        this.stateType = stateType;
    }

    public StateType getStateType() {
        return stateType;
    }
}
