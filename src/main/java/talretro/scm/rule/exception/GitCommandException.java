package talretro.scm.rule.exception;

/**
 * Checked exception for a git command that could not be run or exited with an error.
 */
public class GitCommandException extends Exception {

    public GitCommandException(String message) {
        super(message);
    }

    public GitCommandException(String message, Throwable cause) {
        super(message, cause);
    }

}
