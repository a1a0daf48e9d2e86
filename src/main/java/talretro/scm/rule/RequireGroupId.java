/*
 * Checks that the project's groupId starts with one of a set of allowed prefixes. initParams first
 * loads the skip flag, log prefix and prefix list from parameters. doExecute then builds an
 * anchored regex from the list and logs success through LogUtil.info or sends a failure to
 * LogUtil.report.
 */
package talretro.scm.rule;

import talretro.scm.rule.util.EnforcerUtil;
import talretro.scm.rule.util.LogUtil;

import java.util.regex.Pattern;

import org.apache.maven.enforcer.rule.api.EnforcerRule;
import org.apache.maven.enforcer.rule.api.EnforcerRuleException;
import org.apache.maven.enforcer.rule.api.EnforcerRuleHelper;
import org.apache.maven.plugin.logging.Log;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.component.configurator.expression.ExpressionEvaluationException;

public class RequireGroupId extends AbstractEnforcerRule {

	private boolean shouldIskip = false;

	private String logFormat = "Ctrip Group Enforcer Rules";

	/**
	 * The alternatives are separated by "|", and each one is a literal start of the groupId,
	 * including its trailing dot.
	 */
	private String groupIdPrefix = "com.qunar.|qunar.|com.ctrip.|talretro.";

	protected void doExecute(EnforcerRuleHelper helper) throws EnforcerRuleException {
		Log log = helper.getLog();

		try {
			initParams(helper);

			if(!this.shouldIskip) {
				MavenProject project = (MavenProject)helper.evaluate("${project}");

				String artifactId = project.getArtifactId();
				String groupId = project.getGroupId();

				// Only dots are escaped, so "|" still separates alternatives and any other regex
				// character in a configured prefix keeps its regex meaning. For example,
				// "org.|net." becomes "^(org\.|net\.).*", which matches "org.example" but not
				// "orgx.example".
				Pattern groupIdPattern = Pattern.compile(String.format("^(%s).*", this.groupIdPrefix.replace(".", "\\.")));
				if(groupIdPattern.matcher(groupId).matches()) {
					String msg = String.format("GroupId of %s : %s check SUCESS!", artifactId, groupId);
					LogUtil.info(log, msg, this.logFormat);
				} else {
					String msg = String.format("GroupId of %s : %s must start with \"%s\".", artifactId, groupId, this.groupIdPrefix);
					LogUtil.report(helper, msg, this.logFormat);
				}

			} else {
				LogUtil.info(log,  "Rule requireGroupId : SKIPPED", this.logFormat);
			}
		}
		catch(ExpressionEvaluationException e) {
			throw new EnforcerRuleException("Unable to retrieve the project.", e);
		}
	}

	private void initParams(EnforcerRuleHelper helper) throws ExpressionEvaluationException {
		this.shouldIskip = EnforcerUtil.generateParamValue(helper, "requireGroupId_skip", this.shouldIskip);
		this.logFormat = EnforcerUtil.generateParamValue(helper, "log_format_info", this.logFormat);
		this.groupIdPrefix = EnforcerUtil.generateParamValue(helper, "requireGroupId_prefix", this.groupIdPrefix);
	}

	public String getCacheId() {
		// The id is "true" or "false". Since isCacheable returns false, no result is reused.
		return "" + this.shouldIskip;
	}

	public boolean isCacheable() {
		return false;
	}

	public boolean isResultValid(EnforcerRule cachedRule) {
		return false;
	}
}
