/*
 * Enforcer rule that checks the project version against regular expressions. doExecute calls
 * initParams, which resolves the skip flag, log label, deploy type and both patterns through
 * EnforcerUtil.generateParamValue. It then reads the project and passes its version to
 * versionMatch. Deploy types prod and prepare accept only the release pattern, and any other value
 * also accepts the snapshot pattern.
 */
package talretro.scm.rule;

import talretro.scm.rule.util.EnforcerUtil;
import talretro.scm.rule.util.LogUtil;

import java.io.File;
import java.util.regex.Pattern;

import org.apache.maven.enforcer.rule.api.EnforcerRule;
import org.apache.maven.enforcer.rule.api.EnforcerRuleException;
import org.apache.maven.enforcer.rule.api.EnforcerRuleHelper;
import org.apache.maven.plugin.logging.Log;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.component.configurator.expression.ExpressionEvaluationException;

// 检测版本号是否合法，snapshot版本 or release版本
public class RequireVersion extends AbstractEnforcerRule{
    // 是否跳过检测，默认false
    private boolean shouldIskip = false;
    // 日志格式，默认组件名
    private  String logFormat = "Ctrip Group Enforcer Rules";
    // 部署类型，默认为空
    private String deployType = "";


    // release版本号pattern，：major.minor.patch
    private String releaseVersionPattern = "([1-9][0-9]*|0)\\.([1-9][0-9]*|0)\\.([1-9][0-9]*|0)";
    // snapshot版本号pattern，：major.minor.patch-SNAPSHOT
    private String snapshotVersionPattern = "([1-9][0-9]*|0)\\.([1-9][0-9]*|0)\\.([1-9][0-9]*|0)-SNAPSHOT";

    /**
     * Only an unevaluable ${project} throws here; a version that fails to match is handed to
     * LogUtil.report.
     */
    @Override
    protected void doExecute(EnforcerRuleHelper helper) throws EnforcerRuleException {
        Log log = helper.getLog();
        try {
            // initial params
            initParams(helper);
            // initParams must run first because it may flip shouldIskip and replace the patterns,
            // so checking the flag earlier would use stale defaults.
            if (!shouldIskip) {
                // get current version info
                MavenProject project = (MavenProject) helper.evaluate("${project}");
                String artifactId = project.getArtifactId();
                String version = project.getVersion();
                // Used only to print the pom.xml location in the success log.
                File basedir = project.getBasedir();
                String thePath = basedir.getPath();
                // Example with the default patterns: 1.2.3 passes for any deploy type, and
                // 1.2.3-SNAPSHOT passes unless deployType is prod or prepare. 01.2.3 fails because
                // a number part may be 0 but may not start with 0.
                if (versionMatch(version)) {
                    LogUtil.info(log, String.format("VERSION is %s ; POM PATH is %s/pom.xml", version, thePath), logFormat);
                    LogUtil.info(log, String.format("VERSION of %s : %s check SUCCESS!", artifactId, version), logFormat);
                } else {
                    String msg = String.format("VERSION of %s : %s pattern不合法, release版本合法pattern: %s, snapshot版本合法pattern: %s!", artifactId, version, releaseVersionPattern, snapshotVersionPattern);
                    LogUtil.report(helper, msg, logFormat);
                }
            } else {
                LogUtil.info(log, "Rule RequireVersion : SKIPPED.", logFormat);
            }
        } catch (ExpressionEvaluationException e) {
            throw new EnforcerRuleException( "Unable to retrieve the project.", e );
        }
    }


    /**
     *  判断版本号是否合法
     * @param version
     * @return boolean
     */
    private boolean versionMatch(String version) {
        if (deployType.equals("prod") || (deployType.equals("prepare") ) ) {
            return Pattern.compile(releaseVersionPattern).matcher(version).matches();
        } else {
            // The patterns are compiled on each call because initParams may replace their text.
            return Pattern.compile(snapshotVersionPattern).matcher(version).matches() || Pattern.compile(releaseVersionPattern).matcher(version).matches();
        }
    }

    @Override
    public String getCacheId() {
        return "" + shouldIskip ;
    }


    @Override
    public boolean isCacheable() {
        return false;
    }

    @Override
    public boolean isResultValid(EnforcerRule enforcerRule) {
        return false;
    }
    /**
     *  初始化引入的参数
     */
    private void initParams(EnforcerRuleHelper helper) throws ExpressionEvaluationException {
        // The current field values are the defaults, so on a reused instance the values resolved
        // by an earlier call become the fallback.
        this.shouldIskip = EnforcerUtil.generateParamValue(helper, "requireVersion_skip", this.shouldIskip);
        this.logFormat = EnforcerUtil.generateParamValue(helper, "log_format_info", this.logFormat);
        this.deployType = EnforcerUtil.generateParamValue(helper, "bds_deployType", this.deployType);
        this.releaseVersionPattern = EnforcerUtil.generateParamValue(helper, "requireVersion_releasePattern", this.releaseVersionPattern);
        this.snapshotVersionPattern = EnforcerUtil.generateParamValue(helper, "requireVersion_snapshotPattern", this.snapshotVersionPattern);
    }

}
