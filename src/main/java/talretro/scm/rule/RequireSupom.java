/*
 * Requires that the topmost ancestor of the project is one fixed parent POM, identified by groupId
 * and artifactId. doExecute climbs the parent chain, compares the root's coordinates with the two
 * fields, throws EnforcerRuleException on a mismatch and logs the root's version on success. It
 * reads no parameters through EnforcerUtil, so shouldIskip keeps its default.
 */
package talretro.scm.rule;

import org.apache.maven.enforcer.rule.api.EnforcerRule;
import org.apache.maven.enforcer.rule.api.EnforcerRuleException;
import org.apache.maven.enforcer.rule.api.EnforcerRuleHelper;
import org.apache.maven.plugin.logging.Log;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.component.configurator.expression.ExpressionEvaluationException;

public class RequireSupom extends AbstractEnforcerRule {

	private boolean shouldIskip = false;
	private String superGroupId = "qunar.common";
	private String superArtifactId = "qunar-supom";

	@Override
	protected void doExecute(EnforcerRuleHelper helper) throws EnforcerRuleException {
		Log logger = helper.getLog();

		if(!this.shouldIskip) {
			try {
				MavenProject project = (MavenProject)helper.evaluate("${project}");
				// Walks to the root of the chain, so a project whose immediate parent inherits
				// from the required POM still passes. A project with no parent is compared itself.
				while (project.hasParent()) {
					project = project.getParent();
				}

				String groupId = project.getGroupId();
				String artifactId = project.getArtifactId();
				String version = project.getVersion();

				// The version is not compared, so any version of the required parent is accepted.
				boolean useSupom = this.superGroupId.equals(groupId) && this.superArtifactId.equals(artifactId);

				if (!useSupom) {
					throw new EnforcerRuleException(
							"[Qunar Enforcer Rules] Rule RequireSupom : failed,没有使用supom!");
				}

				logger.info("[Qunar Enforcer Rules] Rule RequireSupom : check ok, 使用的supom版本为:" + version);
			}
			catch (ExpressionEvaluationException e) {
				throw new EnforcerRuleException("[Qunar Enforcer Rules] Rule RequireSupom : failed", e);
			}
		} else {
			logger.info("[Qunar Enforcer Rules] Rule RequireSupom : SKIPPED");
		}
	}

	@Override
	public String getCacheId() {
		// The id is "false" while shouldIskip stays at its default. isCacheable returns false.
		return "" + this.shouldIskip;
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
