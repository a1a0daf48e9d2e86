/*
 * Checks that every sub-module of an aggregator project has the same version as the aggregator.
 * After initParams refreshes the skip flag and log prefix, doExecute reads the aggregator's base
 * directory and version. It then asks PomHelper for the reactor models keyed by relative path and
 * compares each sub-module's version with the aggregator's. Each missing or differing version goes
 * to LogUtil.report. An IOException while reading the POMs is logged only as a warning, and the
 * rule ends.
 */
package talretro.scm.rule;

import com.google.common.base.Strings;

import talretro.scm.rule.util.EnforcerUtil;
import talretro.scm.rule.util.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.maven.enforcer.rule.api.EnforcerRule;
import org.apache.maven.enforcer.rule.api.EnforcerRuleException;
import org.apache.maven.enforcer.rule.api.EnforcerRuleHelper;
import org.apache.maven.model.Model;
import org.apache.maven.plugin.logging.Log;
import org.apache.maven.project.MavenProject;
import org.codehaus.mojo.versions.api.PomHelper;
import org.codehaus.plexus.component.configurator.expression.ExpressionEvaluationException;

public class RequireSameVersion extends AbstractEnforcerRule {

    private boolean shouldIskip = false;

    private String logFormat = "Ctrip Group Enforcer Rules";

    @Override
    protected void doExecute(EnforcerRuleHelper helper) throws EnforcerRuleException {
        Log log = helper.getLog();

        try {
            initParams(helper);
            if (!this.shouldIskip) {
                MavenProject project = (MavenProject) helper.evaluate("${project}");

                // The base directory path identifies the aggregator in every message.
                String aggregatorPath = project.getBasedir().getPath();
                String aggregatorVersion = project.getVersion();
                // An absent or empty aggregator version is reported using that path.
                if (Strings.isNullOrEmpty(aggregatorVersion)) {
                    String msg = String.format("Module %s is missing a version.", aggregatorPath);
                    LogUtil.report(helper, msg, this.logFormat);
                }

                LogUtil.debug(log, String.format("Analyzing module %s's sub-modules.", aggregatorPath), this.logFormat);

                // The models are keyed by path relative to this project, and the project's own
                // model sits under the empty path.
                Map<String, Model> subModuleMap = PomHelper.getReactorModels(project, helper.getLog());
                List<String> subModuleList = new ArrayList<>(subModuleMap.keySet());
                Iterator<String> subModuleIterator = subModuleList.iterator();
                while (subModuleIterator.hasNext()) {
                    String subModuleRelativePath = subModuleIterator.next();
                    // Skipping the empty path keeps the aggregator from being compared with
                    // itself.
                    if ("".equals(subModuleRelativePath)) {
                        continue;
                    }

                    Model subModule = subModuleMap.get(subModuleRelativePath);
                    // The version is taken as PomHelper resolves it from the sub-module's model.
                    String subModuleVersion = PomHelper.getVersion(subModule);
                    if (Strings.isNullOrEmpty(subModuleVersion)) {
                        String msg = String.format("Sub-module %s is missing a version.", subModuleRelativePath);
                        LogUtil.report(helper, msg, this.logFormat);
                        // continue keeps a null or empty version out of the comparison below.
                        continue;
                    }

                    LogUtil.debug(log, String.format("Sub-module %s's version is %s.", subModuleRelativePath, subModuleVersion), this.logFormat);

                    // This is an exact string comparison, so "1.0" and "1.0.0" count as different.
                    // A match logs nothing beyond the debug line above.
                    if (!aggregatorVersion.equals(subModuleVersion)) {
                        String msg = String.format("Module %s's version %s is different from its sub-module %s's version %s."
                                , aggregatorPath, aggregatorVersion, subModuleRelativePath, subModuleVersion);
                        LogUtil.report(helper, msg, this.logFormat);
                    }
                }
            } else {
                LogUtil.info(log, "Rule RequireSameVersion : SKIPPED.", this.logFormat);
            }
        } catch (ExpressionEvaluationException e) {
            throw new EnforcerRuleException("Unable to retrieve the project.", e);
        } catch (IOException e) {
            String msg = "由于本插件在Windows上运行时，不支持pom.xml（包括父子工程中的父和子pom）使用UTF-8格式编码（甚至有时也不支持UTF-8无BOM格式编码），本次略过本项检查。";
            LogUtil.warn(log, msg, this.logFormat);
        }
    }

    private void initParams(EnforcerRuleHelper helper) throws ExpressionEvaluationException {
        this.shouldIskip = EnforcerUtil.generateParamValue(helper, "requireSameVersion_skip", this.shouldIskip);
        this.logFormat = EnforcerUtil.generateParamValue(helper, "log_format_info", this.logFormat);
    }

    @Override
    public String getCacheId() {
        // The id is "true" or "false". With isCacheable false, nothing is cached.
        return "" + shouldIskip;
    }

    @Override
    public boolean isCacheable() {
        return false;
    }

    @Override
    public boolean isResultValid(EnforcerRule arg0) {
        return false;
    }
}
