/*
 * Finds dependencies and parent references that use the floating RELEASE version. doExecute
 * collects offenders into one list from four dependency sources: the original model's dependencies
 * and dependencyManagement, then the effective project's. It also checks the injected profile ids
 * read by reflection and logs everything found in one LogUtil.error message. Both helper methods
 * append to the list they receive and return that same list. Any exception, including a reflection
 * failure, is rethrown as EnforcerRuleException.
 */
package talretro.scm.rule;

import talretro.scm.rule.util.EnforcerUtil;
import talretro.scm.rule.util.LogUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.maven.enforcer.rule.api.EnforcerRule;
import org.apache.maven.enforcer.rule.api.EnforcerRuleException;
import org.apache.maven.enforcer.rule.api.EnforcerRuleHelper;
import org.apache.maven.model.Dependency;
import org.apache.maven.model.DependencyManagement;
import org.apache.maven.model.Model;
import org.apache.maven.plugin.logging.Log;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.component.configurator.expression.ExpressionEvaluationException;

public class RequireReleaseTag extends AbstractEnforcerRule {

	private boolean shouldIskip = false;

	private String logFormat = "Ctrip Group Enforcer Rules";

	protected void doExecute(EnforcerRuleHelper helper) throws EnforcerRuleException {
		Log log = helper.getLog();

		try {
			initParams(helper);

			if(!this.shouldIskip) {
				MavenProject project = (MavenProject)helper.evaluate("${project}");

				//取得模型，检查其maven依赖项版本
				Model model = project.getOriginalModel();

				ArrayList<String> errorMsg = new ArrayList<String>();
				if (null != model) {
					List<Dependency> modelDependencies = model.getDependencies();
					errorMsg = checkDependenceVersion(modelDependencies, errorMsg);

					if (null != model.getDependencyManagement()) {
						//取得模型管理，检查其maven依赖项版本
						DependencyManagement modelDependencyManagement = model.getDependencyManagement();
						List<Dependency> modelManagementDependencies = modelDependencyManagement.getDependencies();

						errorMsg = checkDependenceVersion(modelManagementDependencies, errorMsg);
					}
				}

				//取得工程，检查其maven依赖项版本
				List<Dependency> dependencies = project.getDependencies();
				DependencyManagement dependencyManagement = project.getDependencyManagement();
				// dependencyManagement may be absent. The resulting null list is still passed on,
				// and checkDependenceVersion returns early for it.
				List<Dependency> dependenciesManagements = null == dependencyManagement ? null : dependencyManagement.getDependencies();
				errorMsg = checkDependenceVersion(dependencies, errorMsg);
				errorMsg = checkDependenceVersion(dependenciesManagements, errorMsg);

				//取得工程，检查其maven父依赖项版本
				Method method = project.getClass().getMethod("getInjectedProfileIds");
				LinkedHashMap<String, List<String>> injectedProfileIds = (LinkedHashMap<String, List<String>>) method.invoke(project);
				for (String injectedProfileId : injectedProfileIds.keySet()) {
					errorMsg = checkParentVersion(injectedProfileId, errorMsg);
				}

				// A single message can mix entries from different sources, such as "g:a" from a
				// dependency and "g:parent:RELEASE" from a parent id.
				if (errorMsg.size() > 0) {
					String msg = String.format("%s VERSION 必须是一个明确的版本，不允许使用RELEASE Tag", errorMsg.toString());
					LogUtil.error(log, msg, this.logFormat);
				}
				LogUtil.info(log, "Rule RequireReleaseTag : check ok.", this.logFormat);
			} else {
				LogUtil.info(log, "Rule RequireReleaseTag : SKIPPED.", this.logFormat);
			}
		} catch (Exception e) {
			throw new EnforcerRuleException("Unable to retrieve the project.", e);
		}
	}

	private void initParams(EnforcerRuleHelper helper) throws ExpressionEvaluationException {
		this.shouldIskip = EnforcerUtil.generateParamValue(helper, "requireReleaseTag_skip", this.shouldIskip);
		this.logFormat = EnforcerUtil.generateParamValue(helper, "log_format_info", this.logFormat);
	}

	public String getCacheId() {
		return "" + this.shouldIskip;
	}

	public boolean isCacheable() {
		return false;
	}

	public boolean isResultValid(EnforcerRule arg0) {
		return false;
	}

	/**
	 * Matches only the exact upper-case suffix ":RELEASE", unlike the case-insensitive dependency
	 * check. One fixed coordinate and any id ending in "super-pom:RELEASE" are exempt. For
	 * example, "org.example:my-super-pom:RELEASE" passes while "org.example:base:RELEASE" is added
	 * with its version.
	 */
	private ArrayList<String> checkParentVersion(String gav, ArrayList<String> errorMsg) throws EnforcerRuleException {
		if (null == gav) {
			return errorMsg;
		}
		if (gav.endsWith(":RELEASE")) {
			if ("com.ctrip:ctrip-super-rule:RELEASE".equals(gav)) {
				return errorMsg;
			}
			if (gav.endsWith("super-pom:RELEASE")) {
				return errorMsg;
			}
			errorMsg.add(gav);
		}
		return errorMsg;
	}

	private ArrayList<String> checkDependenceVersion(List<Dependency> dependencies, ArrayList<String> errorMsg)
			throws EnforcerRuleException {
		if (null == dependencies) {
			return errorMsg;
		}

		for (Dependency dependency : dependencies) {
			String version = dependency.getVersion();

			String groupIdAndArtifactId = dependency.getGroupId() + ":" + dependency.getArtifactId();
			// The comparison ignores case, so "release" is caught too. A dependency with a null
			// version does not match. Only group:artifact is recorded, not the version.
			if ("RELEASE".equalsIgnoreCase(version)) {
				errorMsg.add(groupIdAndArtifactId);
			}
		}
		return errorMsg;
	}
}
