/*
 * Resolves rule parameters from three sources in a fixed order. paramNames maps each short key
 * used by the rules to two property names. generateParamValue first evaluates the plain name as a
 * ${...} expression through the helper, then falls back to the session's system properties under
 * the env.-prefixed name, and finally returns the value the caller passed in. The text found is
 * converted to the type of the caller's value, so the default also fixes whether the result is a
 * Boolean, Integer or String.
 */
package talretro.scm.rule.util;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.maven.enforcer.rule.api.EnforcerRuleHelper;
import org.apache.maven.execution.MavenSession;
import org.codehaus.plexus.component.configurator.expression.ExpressionEvaluationException;

public class EnforcerUtil {
    /**
     * Public, static and mutable, so it is shared by every caller in the JVM, and entries added or
     * replaced elsewhere change resolution for all rules. Every entry built below lists the
     * env.-prefixed name at index 0 and the same name without the prefix at index 1, which is the
     * layout generateParamValue reads.
     */
    public static Map<String, List<String>> paramNames = Maps.newHashMap();

    static {
        // Example of the layout: key git_src_root resolves the expression ${git.srcRoot} first and
        // the system property env.git.srcRoot second.
        paramNames.put("git_src_root", Lists.newArrayList("env.git.srcRoot", "git.srcRoot"));
        paramNames.put("git_branch_name", Lists.newArrayList("env.git.branchName", "git.branchName"));

        // If a caller passes an Integer default for rule_api_timeout, a non-numeric value makes
        // Integer.valueOf throw NumberFormatException.
        paramNames.put("rule_api_url", Lists.newArrayList("env.enforcer.custom.api.url", "enforcer.custom.api.url"));
        paramNames.put("rule_tc_shadow_api_url", Lists.newArrayList("env.enforcer.tc.shadow.api.url", "enforcer.tc.shadow.api.url"));
        paramNames.put("rule_api_timeout", Lists.newArrayList("env.enforcer.custom.api.timeout", "enforcer.custom.api.timeout"));
        paramNames.put("rule_api_fail_on_error", Lists.newArrayList("env.enforcer.custom.api.onerror.fail", "enforcer.custom.api.onerror.fail"));

        // bds_deployType feeds RequireVersion, where prod or prepare restricts versions to the
        // release pattern.
        paramNames.put("bds_deployType", Lists.newArrayList("env.enforcer.bds.deployType", "enforcer.bds.deployType"));
        paramNames.put("bds_appLevel", Lists.newArrayList("env.enforcer.bds.appLevel", "enforcer.bds.appLevel"));
        paramNames.put("bds_department", Lists.newArrayList("env.enforcer.bds.department", "enforcer.bds.department"));

        // log_format_info supplies the logFormat label that RequireVersion passes to its LogUtil
        // calls.
        paramNames.put("log_format_info", Lists.newArrayList("env.enforcer.rule.logFormat", "enforcer.rule.logFormat"));

        paramNames.put("requireGroupId_skip", Lists.newArrayList("env.enforcer.requireGroupId.skip", "enforcer.requireGroupId.skip"));
        paramNames.put("requireGroupId_prefix", Lists.newArrayList("env.enforcer.requireGroupId.prefix", "enforcer.requireGroupId.prefix"));

        // Read by RequireVersion.initParams; a pattern given here replaces the regex text used for
        // the whole-string match.
        paramNames.put("requireVersion_skip", Lists.newArrayList("env.enforcer.requireVersion.skip", "enforcer.requireVersion.skip"));
        paramNames.put("requireVersion_releasePattern", Lists.newArrayList("env.enforcer.requireVersion.releasePattern", "enforcer.requireVersion.releasePattern"));
        paramNames.put("requireVersion_snapshotPattern", Lists.newArrayList("env.enforcer.requireVersion.snapshotPattern", "enforcer.requireVersion.snapshotPattern"));

        paramNames.put("requireSameVersion_skip", Lists.newArrayList("env.enforcer.requireSameVersion.skip", "enforcer.requireSameVersion.skip"));

        paramNames.put("requireDistributionManagement_skip", Lists.newArrayList("env.enforcer.requireDistributionManagement.skip", "enforcer.requireDistributionManagement.skip"));

        paramNames.put("requirePlugins_skip", Lists.newArrayList("env.enforcer.requirePlugins.skip", "enforcer.requirePlugins.skip"));

        paramNames.put("checkDeployRelease_skip", Lists.newArrayList("env.enforcer.checkDeployRelease.skip", "enforcer.checkDeployRelease.skip"));

        paramNames.put("qBanDuplicateClasses_skip", Lists.newArrayList("env.enforcer.qBanDuplicateClasses.skip", "enforcer.qBanDuplicateClasses.skip"));
        paramNames.put("qBanDuplicateClasses_fail_on_error", Lists.newArrayList("env.enforcer.qBanDuplicateClasses.onerror.fail", "enforcer.qBanDuplicateClasses.onerror.fail"));

        paramNames.put("customDependencyRules_skip", Lists.newArrayList("env.enforcer.customDependencyRules.skip", "enforcer.customDependencyRules.skip"));
        paramNames.put("customDependencyRules_checkScope", Lists.newArrayList("env.enforcer.customDependencyRules.checkScope", "enforcer.customDependencyRules.checkScope"));
        paramNames.put("customDependencyRules_noSnapshot", Lists.newArrayList("env.enforcer.customDependencyRules.noSnapshotOnline", "enforcer.customDependencyRules.noSnapshotOnline"));
        paramNames.put("customDependencyRules_outputDeps", Lists.newArrayList("env.enforcer.customDependencyRules.outputDeps", "enforcer.customDependencyRules.outputDeps"));
        paramNames.put("customDependencyRules_checkBomDeps_fail_on_error", Lists.newArrayList("env.enforcer.customDependencyRules.checkBomDeps.failOnError", "enforcer.customDependencyRules.checkBomDeps.failOnError"));
        paramNames.put("customDependencyRules_checkBomDeps_fail_on_useBomAsParent", Lists.newArrayList("env.enforcer.customDependencyRules.checkBomDeps.failOnUseBomAsParent", "enforcer.customDependencyRules.checkBomDeps.failOnUseBomAsParent"));
        paramNames.put("customDependencyRules_checkBomDeps_extra_targets", Lists.newArrayList("env.enforcer.customDependencyRules.checkBomDeps.extraTargets", "enforcer.customDependencyRules.checkBomDeps.extraTargets"));

        paramNames.put("distributionManagementRule_skip", Lists.newArrayList("env.enforcer.distributionManagementRule.skip", "enforcer.distributionManagementRule.skip"));
        paramNames.put("distributionManagementRule_fail_on_error", Lists.newArrayList("env.enforcer.distributionManagementRule.onerror.fail", "enforcer.distributionManagementRule.onerror.fail"));

        paramNames.put("qBanDuplicateClasses_checkScope", Lists.newArrayList("env.enforcer.qBanDuplicateClasses.checkScope", "enforcer.qBanDuplicateClasses.checkScope"));

        paramNames.put("requireBom_skip", Lists.newArrayList("env.enforcer.requireBom.skip", "enforcer.requireBom.skip"));
        paramNames.put("requireBom_level", Lists.newArrayList("env.enforcer.requireBom.level", "enforcer.requireBom.level"));
        paramNames.put("requireBom_bomGroupId", Lists.newArrayList("env.enforcer.requireBom.bomGroupId", "enforcer.requireBom.bomGroupId"));
        paramNames.put("requireBom_bomArtifactId", Lists.newArrayList("env.enforcer.requireBom.bomArtifactId", "enforcer.requireBom.bomArtifactId"));
        paramNames.put("requireBom_baseDepGroupId", Lists.newArrayList("env.enforcer.requireBom.baseDepGroupId", "enforcer.requireBom.baseDepGroupId"));
        paramNames.put("requireBom_baseDepArtifactId", Lists.newArrayList("env.enforcer.requireBom.baseDepArtifactId", "enforcer.requireBom.baseDepArtifactId"));
        paramNames.put("requireBom_nexusUrl", Lists.newArrayList("env.enforcer.requireBom.nexusUrl", "enforcer.requireBom.nexusUrl"));
        paramNames.put("requireBom_supomGroupId", Lists.newArrayList("env.enforcer.requireBom.supomGroupId", "enforcer.requireBom.supomGroupId"));
        paramNames.put("requireBom_supomArtifactId", Lists.newArrayList("env.enforcer.requireBom.supomArtifactId", "enforcer.requireBom.supomArtifactId"));
        paramNames.put("requireBom_wikiUrl", Lists.newArrayList("env.enforcer.requireBom.wikiUrl", "enforcer.requireBom.wikiUrl"));
        paramNames.put("requireBom_recordBomVersion", Lists.newArrayList("env.enforcer.requireBom.recordBomVersion", "enforcer.requireBom.recordBomVersion"));

        paramNames.put("requireReleaseTag_skip", Lists.newArrayList("env.enforcer.requireReleaseTag.skip", "enforcer.requireReleaseTag.skip"));

        paramNames.put("checkViPlugin_skip", Lists.newArrayList("env.enforcer.checkViPlugin.skip", "enforcer.checkViPlugin.skip"));
        paramNames.put("checkViPlugin_whiteList", Lists.newArrayList("env.enforcer.checkViPlugin.whiteList", "enforcer.checkViPlugin.whiteList"));
        paramNames.put("checkViPlugin_whiteList_ext", Lists.newArrayList("env.enforcer.checkViPlugin.whiteList.ext", "enforcer.checkViPlugin.whiteList.ext"));
    }

    /**
     * The return type is inferred at the call site and the casts below are unchecked, so the
     * returned object's class follows the runtime type of pomValue, not T. A null pomValue is not
     * an instance of Boolean or Integer, so any text found is returned as a String.
     */
    @SuppressWarnings("unchecked")
    public static <T> T generateParamValue(EnforcerRuleHelper helper, String paramKey, T pomValue) throws ExpressionEvaluationException {
        // An unregistered paramKey makes paramNames.get return null and throws
        // NullPointerException here.
        String envName = paramNames.get(paramKey).get(0);
        String cmdName = paramNames.get(paramKey).get(1);
        // The plain name is evaluated, e.g. ${enforcer.requireVersion.skip}, and the result is
        // cast to String, so an expression resolving to another type throws ClassCastException.
        String cmdValue = (String) helper.evaluate(String.format("${%s}", cmdName));
        // Null and empty count alike, so an expression resolving to an empty string falls through
        // to the system property.
        if (Strings.isNullOrEmpty(cmdValue)) {         // 用户自定义配置参数为空
            MavenSession session = (MavenSession) helper.evaluate("${session}");
            Properties systemProperties = session.getSystemProperties();
            // A missing property defaults to empty, which the next check treats as absent, so the
            // caller's default wins.
            String envValue = systemProperties.getProperty(envName, "");
            if (Strings.isNullOrEmpty(envValue)) {
                return pomValue;
            } else {
                // Boolean.valueOf gives true only for true in any letter case; yes or 1 give false
                // rather than an error.
                if (Boolean.class.isInstance(pomValue)) {
                    return (T) Boolean.valueOf(envValue);
                } else if (Integer.class.isInstance(pomValue)) {
                    // Non-numeric text throws NumberFormatException, which the declared
                    // ExpressionEvaluationException does not cover.
                    return (T) Integer.valueOf(envValue);
                } else {
                    return (T) envValue;
                }
            }
        } else {
            // Example: key requireVersion_skip with default false and
            // ${enforcer.requireVersion.skip} resolving to TRUE returns Boolean.TRUE without
            // reading system properties.
            if (Boolean.class.isInstance(pomValue)) {
                return (T) Boolean.valueOf(cmdValue);
            } else if (Integer.class.isInstance(pomValue)) {
                return (T) Integer.valueOf(cmdValue);
            } else {
                return (T) cmdValue;
            }
        }
    }
}
