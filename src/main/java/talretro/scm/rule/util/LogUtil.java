package talretro.scm.rule.util;

import com.google.common.base.Strings;

import org.apache.maven.enforcer.rule.api.EnforcerRuleException;
import org.apache.maven.enforcer.rule.api.EnforcerRuleHelper;
import org.apache.maven.plugin.logging.Log;
import org.codehaus.plexus.component.configurator.expression.ExpressionEvaluationException;

/**
 * print log according to the mode of BDS.
 */
public class LogUtil {

    /**
     * print logs of checkResult and correctExamples if needed.
     *
     * warn is used unless the BDS build mode is nexus, where an error
     * is logged and an exception thrown.
     *
     * @param msg message.
     * @param logFormat log format.
     * @throws EnforcerRuleException
     */
    public static void report(EnforcerRuleHelper helper, String msg, String logFormat)
            throws EnforcerRuleException {
        // The mode is read on every call, so each report decides separately whether to fail.
        Log log = helper.getLog();
        if(onlyWarn(helper, logFormat)) {
            warn(log, msg, logFormat);
        } else {
            error(log, msg, logFormat);
        }
    }

    /**
     * only print errors, without throwing.
     *
     * @param log
     * @param msg
     * @param logFormat
     * @throws EnforcerRuleException
     */
    public static void errorWithoutException(Log log, String msg, String logFormat)
            throws EnforcerRuleException {
        // This gives the same output as error but never stops the build.
        log(log, msg, logFormat, 4);
    }

    /**
     * only print debugs.
     *
     * @param log
     * @param msg
     * @param logFormat
     * @throws EnforcerRuleException
     */
    public static void debug(Log log, String msg, String logFormat)
            throws EnforcerRuleException {
        log(log, msg, logFormat, 3);
    }

    /**
     * print errors and throw.
     *
     * @param log
     * @param msg
     * @param logFormat
     * @throws EnforcerRuleException
     */
    public static void error(Log log, String msg, String logFormat)
            throws EnforcerRuleException {
        log(log, msg, logFormat, 2);
    }

    /**
     * only print warnings.
     *
     * @param log
     * @param msg
     * @param logFormat
     * @throws EnforcerRuleException
     */
    public static void warn(Log log, String msg, String logFormat)
            throws EnforcerRuleException {
        log(log, msg, logFormat, 1);
    }

    /**
     * only print infos.
     *
     * @param log
     * @param msg
     * @param logFormat
     * @throws EnforcerRuleException
     */
    public static void info(Log log, String msg, String logFormat)
            throws EnforcerRuleException {
        log(log, msg, logFormat, 0);
    }

    /**
     * Levels are 0 info, 1 warn, 2 error and throw, 3 debug, and 4 error without throwing. Any
     * other level throws. With format CHECK and msg x the log line is "[CHECK] x", while the
     * thrown exception carries only msg.
     */
    private static void log(Log log, String msg, String logFormat, int level)
            throws EnforcerRuleException {
        String logInfo = String.format("[%s] %s", logFormat, msg);
        switch (level) {
            case 0: log.info(logInfo); break;
            case 1: log.warn(logInfo); break;
            // The throw ends this case, so no break is needed.
            case 2: log.error(logInfo); throw new EnforcerRuleException(msg);
            case 3: log.debug(logInfo); break;
            case 4: log.error(logInfo); break;
            default: throw new EnforcerRuleException("unknown log level.");
        }
    }

    /**
     * only warn, without throwing, unless the BDS mode is nexus.
     *
     * @param helper
     * @param logFormat
     * @return
     * @throws EnforcerRuleException
     */
    private static boolean onlyWarn(EnforcerRuleHelper helper, String logFormat)
            throws EnforcerRuleException {
        try {
            // Only the exact, case-sensitive value nexus makes report fail the build. An unset,
            // empty or other mode only warns.
            String bdsMode = (String) helper.evaluate("${bds.bds_mode}");

            if (Strings.isNullOrEmpty(bdsMode)) {
                return true;
            } else {
                if(!"nexus".equals(bdsMode)) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (ExpressionEvaluationException e) {
            // If the mode cannot be evaluated, the rule aborts instead of falling back to a
            // warning.
            throw new EnforcerRuleException("Unable to retrieve the project.", e);
        }
    }
}
