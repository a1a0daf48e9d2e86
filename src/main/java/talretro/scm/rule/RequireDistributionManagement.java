/*
 * Checks that a project's distributionManagement names the expected release and snapshot
 * deployment repositories. After initParams refreshes the skip flag and log prefix, doExecute
 * fetches the project through the helper and checks the release repository id, then the snapshot
 * repository id. Each absence or mismatch goes to LogUtil.report and each match goes to
 * LogUtil.info, all tagged with logFormat. A failure to evaluate the project expression is
 * rethrown as EnforcerRuleException.
 */
package talretro.scm.rule;

import talretro.scm.rule.util.EnforcerUtil;
import talretro.scm.rule.util.LogUtil;

import org.apache.maven.enforcer.rule.api.EnforcerRule;
import org.apache.maven.enforcer.rule.api.EnforcerRuleException;
import org.apache.maven.enforcer.rule.api.EnforcerRuleHelper;
import org.apache.maven.model.DeploymentRepository;
import org.apache.maven.model.DistributionManagement;
import org.apache.maven.plugin.logging.Log;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.component.configurator.expression.ExpressionEvaluationException;

public class RequireDistributionManagement extends AbstractEnforcerRule {

    /**
     * Skip flag, reloaded from the "requireDistributionManagement_skip" parameter at the start of
     * every execution.
     */
    private boolean shouldIskip = false;
    private String logFormat = "Ctrip Group Enforcer Rules";
    /**
     * Expected ids for the release and snapshot repositories. initParams never touches them, so
     * they always keep these defaults.
     */
    private String repositoryId = "releases";
    private String snapshotRepositoryId = "snapshots";

    protected void doExecute(EnforcerRuleHelper helper) throws EnforcerRuleException {
        Log log = helper.getLog();
        try {
            initParams(helper);
            if (!this.shouldIskip) {
                MavenProject project = (MavenProject) helper.evaluate("${project}");
                DistributionManagement distributionManagement = project.getDistributionManagement();
                // With no distributionManagement at all, one report is made and neither repository
                // is checked.
                if (null == distributionManagement) {
                    LogUtil.report(helper, "DistributionManagement is null !", this.logFormat);
                } else {
                    // 检查repository
                    DeploymentRepository release = distributionManagement.getRepository();
                    if (null == release) {
                        String msg = String.format("Repository Id of DistributionManagement is null ! must be %s.", this.repositoryId);
                        LogUtil.report(helper, msg, this.logFormat);
                    } else {
                        String releaseId = release.getId();
                        // Calling equals on the expected id keeps a repository declared without an
                        // id from throwing. Such a repository fails the match and its id prints as
                        // "null" in the message.
                        if (!this.repositoryId.equals(releaseId)) {
                            String msg = String.format("Repository Id of DistributionManagement: %s! must be %s.", releaseId, this.repositoryId);
                            LogUtil.report(helper, msg, this.logFormat);
                        } else {
                            String msg = String.format("Repository Id of DistributionManagement: %s go ahead!", releaseId);
                            LogUtil.info(log, msg, this.logFormat);
                        }
                    }

                    // 检查snapshotRepository
                    DeploymentRepository snapshot = distributionManagement.getSnapshotRepository();
                    // This runs even when the release check failed, so one execution can report
                    // both repositories.
                    if (null == snapshot) {
                        String msg = String.format("snapshotRepository Id of DistributionManagement is null ! must be %s.", this.snapshotRepositoryId);
                        LogUtil.report(helper, msg, this.logFormat);
                    } else {
                        String snapshotId = snapshot.getId();
                        if (!this.snapshotRepositoryId.equals(snapshotId)) {
                            String msg = String.format("snapshotRepository Id of DistributionManagement: %s! must be %s.", snapshotId, this.snapshotRepositoryId);
                            LogUtil.report(helper, msg, this.logFormat);
                        } else {
                            String msg = String.format("snapshotRepository Id of DistributionManagement: %s go ahead!", snapshotId);
                            LogUtil.info(log, msg, this.logFormat);
                        }
                    }
                }
            } else {
                LogUtil.info(log, "Rule requireDistributionManagement : SKIPPED", this.logFormat);
            }
        } catch (ExpressionEvaluationException e) {
            throw new EnforcerRuleException("Unable to retrieve the project.", e);
        }
    }

    private void initParams(EnforcerRuleHelper helper) throws ExpressionEvaluationException {
        // Each lookup is given the field's current value and its result replaces the field. The
        // log prefix key "log_format_info" is the same one the other rules here read.
        this.shouldIskip = EnforcerUtil.generateParamValue(helper, "requireDistributionManagement_skip", this.shouldIskip);
        this.logFormat = EnforcerUtil.generateParamValue(helper, "log_format_info", this.logFormat);
    }

    public boolean getshouldIskip() {
        return this.shouldIskip;
    }

    public String getrepositoryId() {
        return this.repositoryId;
    }

    public String getsnapshotRepositoryId() {
        return this.snapshotRepositoryId;
    }

    /**
     * Because isCacheable returns false, the enforcer does not reuse a stored result and the check
     * runs anew each time.
     */
    public String getCacheId() {
        return "0";
    }

    public boolean isCacheable() {
        return false;
    }

    public boolean isResultValid(EnforcerRule cachedRule) {
        return false;
    }
}
