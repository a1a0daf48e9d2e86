/*
 * Warns when expected build plugins are missing from a project. The artifactIds list comes from
 * rule configuration through setArtifactIds, and initParams refreshes the skip flag and log
 * prefix. doExecute then looks for each listed artifactId among the project's build plugins,
 * logging info when it is found and a warning when it is not. Missing plugins are only passed to
 * LogUtil.warn, never to LogUtil.report.
 */
package talretro.scm.rule;

import talretro.scm.rule.util.EnforcerUtil;
import talretro.scm.rule.util.LogUtil;

import java.util.Iterator;
import java.util.List;

import org.apache.maven.enforcer.rule.api.EnforcerRule;
import org.apache.maven.enforcer.rule.api.EnforcerRuleException;
import org.apache.maven.enforcer.rule.api.EnforcerRuleHelper;
import org.apache.maven.model.Plugin;
import org.apache.maven.plugin.logging.Log;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.component.configurator.expression.ExpressionEvaluationException;

/**
 * 检查是否使用一些特定的构建插件，有提示作用，没有也只是警告；
 *
 */
public class RequirePlugins extends AbstractEnforcerRule {

	private boolean shouldIskip = false;

	private String logFormat = "Ctrip Group Enforcer Rules";

    /**
     * 特定构建插件artifactId的array列表
     */
    public List artifactIds = null;

    protected void doExecute(EnforcerRuleHelper helper) throws EnforcerRuleException {
        Log log = helper.getLog();

        try {
			initParams(helper);

			// A null list is handled like the skip flag and logs the SKIPPED message.
			if(!this.shouldIskip && null != this.artifactIds) {
				MavenProject project = (MavenProject)helper.evaluate("${project}");
				String artifactId = project.getArtifactId();

				// 取出构建插件列表
				List<Plugin> pluginList = project.getBuildPlugins();
				if (null == pluginList) {
					LogUtil.warn(log,  "PluginList is null!", this.logFormat);
				} else {
				      Iterator<String> requireIterator = this.artifactIds.iterator();
				      while(requireIterator.hasNext()) {
				    	  // found is reset for each required id, and the inner scan stops at the
				    	  // first plugin whose artifactId matches. Only the artifactId is
				    	  // compared, so requiring "maven-compiler-plugin" matches a plugin with
				    	  // that artifactId from any group and at any version.
				    	  boolean found = false;
				    	  String requirePluginArtifactId = requireIterator.next();

				    		Iterator<Plugin> pluginIterator = pluginList.iterator();
				    		while(pluginIterator.hasNext()) {
				    			Plugin thePlugin = pluginIterator.next();
				    			String thePluginArtifactId = thePlugin.getArtifactId();

				    			if(requirePluginArtifactId.equals(thePluginArtifactId)) {
				    				found = true;
				    				break;
				    			}
				    		}

				    		if (found) {
								String msg = String.format("Found Plugin: %s in %s.", requirePluginArtifactId, artifactId);
								LogUtil.info(log, msg, this.logFormat);
				    		} else {
								String msg = String.format("Not Found Plugin: %s in %s.", requirePluginArtifactId, artifactId);
								LogUtil.warn(log, msg, this.logFormat);
				    		}
				    }
				}
			}
            else
			{
				LogUtil.info(log,  "Rule requirePlugins : SKIPPED", this.logFormat);
			}
		} catch (ExpressionEvaluationException e) {
			throw new EnforcerRuleException("Unable to retrieve the project.", e);
		}
    }

	private void initParams(EnforcerRuleHelper helper) throws ExpressionEvaluationException {
		this.shouldIskip = EnforcerUtil.generateParamValue(helper, "requirePlugins_skip", this.shouldIskip);
		this.logFormat = EnforcerUtil.generateParamValue(helper, "log_format_info", this.logFormat);
	}

	public boolean getshouldIskip() {
		return this.shouldIskip;
	}

    public List getartifactIds() {
        return this.artifactIds;
    }

    /**
     * Stores the given list reference as is. This is how configuration supplies the required ids.
     */
    public void setArtifactIds(List theArtifactIds) {
      this.artifactIds = theArtifactIds;
    }

    /**
     * isCacheable returns false, so the fixed id "0" never leads to a reused result.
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
