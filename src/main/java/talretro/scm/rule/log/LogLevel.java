package talretro.scm.rule.log;

/**
 * Levels of a cached log item, with a priority that rises from DEBUG to ERROR.
 */
public enum LogLevel {

    DEBUG(0), INFO(1), WARN(2), ERROR(3);

    private final int priority;

    LogLevel(final int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }

}
