/*
 * Checked exception with no added state; each constructor forwards its message or cause to
 * Exception.
 */
package talretro.scm.rule.exception;

public class RuleAPIException extends Exception {

    public RuleAPIException() {
    }

    public RuleAPIException(String message) {
        super(message);
    }

    public RuleAPIException(String message, Throwable cause) {
        super(message, cause);
    }

    public RuleAPIException(Throwable cause) {
        super(cause);
    }

}
