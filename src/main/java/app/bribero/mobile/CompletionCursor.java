package app.bribero.mobile;

/** Counts the turns that a watched host finished between two polls. */
final class CompletionCursor {
    private String instanceId;
    private int completedTurns;

    /** 0 on the first call (the baseline); a new instanceId means the host restarted from 0. */
    int advance(String instanceId, int completedTurns) {
        int finished = this.instanceId == null ? 0 : !this.instanceId.equals(instanceId) ? completedTurns
                : Math.max(0, completedTurns - this.completedTurns);
        this.instanceId = instanceId;
        this.completedTurns = completedTurns;
        return finished;
    }
}
