/*
 * Scans every .java file under the project base directory and fails the rule when
 * ViPluginValidUtil reports files that lack the fields in ViPluginConstant.MUST_FIELDS. doExecute
 * stores the helper so that getLog works, then refreshes the parameters and the whitelist set
 * through initParams. It collects files with listSubJavaFile and passes them, with the merged
 * whitelist, to the validator. The check is skipped by the checkViPlugin_skip parameter, or when
 * the CHECK_VI_PLUGIN_ENABLED environment variable is false in any letter case.
 */
package talretro.scm.rule;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import talretro.scm.rule.util.EnforcerUtil;
import talretro.scm.rule.util.LogUtil;
import talretro.scm.rule.vi.ViPluginConstant;
import talretro.scm.rule.vi.ViPluginValidUtil;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.maven.enforcer.rule.api.EnforcerRule;
import org.apache.maven.enforcer.rule.api.EnforcerRuleException;
import org.apache.maven.enforcer.rule.api.EnforcerRuleHelper;
import org.apache.maven.plugin.logging.Log;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.component.configurator.expression.ExpressionEvaluationException;

/**
 * VI插件相关：检查项目中的插件是否提供必要信息
 */
public class CheckViPlugin extends AbstractEnforcerRule {

  private boolean shouldIskip = false;
  private String logFormat = "Example Corp Enforcer Rules";

  /**
   * 逗号分隔的插件白名单
   */
  private String whiteList = "";
  private String whiteListExt = "";

  /**
   * Union of the trimmed, non-empty names from whiteList and whiteListExt, rebuilt on each run.
   */
  private Set<String> whiteListPlugins = Sets.newHashSet();

  /**
   * Set at the start of doExecute; getLog dereferences it, so getLog must not be called before the
   * first run.
   */
  private transient EnforcerRuleHelper helper;

  @Override
  protected void doExecute(EnforcerRuleHelper helper) throws EnforcerRuleException {
    try {
      this.helper = helper;
      // get the various expressions out of the helper.
      initParams(helper);

      // The check can be turned off by setting the environment variable CHECK_VI_PLUGIN_ENABLED=false.
      boolean checkViPluginEnabled = !"false".equalsIgnoreCase(System.getenv("CHECK_VI_PLUGIN_ENABLED"));

      if (!shouldIskip && checkViPluginEnabled) {
        MavenProject project;
        try {
          project = (MavenProject) helper.evaluate("${project}");
        } catch (ExpressionEvaluationException e) {
          throw new EnforcerRuleException("Unable to lookup an expression " + e.getLocalizedMessage(), e);
        }
        File baseDir = project.getBasedir();
        // A missing base directory skips the scan without logging PASS or SKIPPED.
        if (baseDir.exists()) {
          List<File> javaFiles = listSubJavaFile(baseDir);
          List<String> failFileList = ViPluginValidUtil.validateJavaFiles(javaFiles, getLog(), logFormat,
              whiteListPlugins);
          // The warning is logged before the throw so that the required field list reaches the
          // log, and the base class's report, next to the ERROR entry.
          if (failFileList.size() > 0) {
            String failMsg = String.format("Rule checkViPlugin : FAILED, new plugin must provide necessary info %s. Refer: %s",
                Arrays.toString(ViPluginConstant.MUST_FIELDS),
                "http://wiki.example/pages/viewpage.action?pageId=2038583906");
            LogUtil.warn(getLog(), failMsg, logFormat);
            throw new EnforcerRuleException("Valid fail Java files: " + failFileList);
          }
          LogUtil.info(getLog(), "Rule checkViPlugin : PASS", logFormat);
        }
      } else {
        LogUtil.info(getLog(), "Rule checkViPlugin : SKIPPED", logFormat);
      }
    } catch (ExpressionEvaluationException e) {
      throw new EnforcerRuleException("Unable to retrieve the project.", e);
    }
  }

  private void initParams(EnforcerRuleHelper helper) throws ExpressionEvaluationException {
    shouldIskip = EnforcerUtil.generateParamValue(helper, "checkViPlugin_skip", shouldIskip);
    logFormat = EnforcerUtil.generateParamValue(helper, "log_format_info", logFormat);
    whiteList = EnforcerUtil.generateParamValue(helper, "checkViPlugin_whiteList", whiteList);
    whiteListExt = EnforcerUtil.generateParamValue(helper, "checkViPlugin_whiteList_ext", whiteListExt);

    // Cleared first because the field outlives a run and would otherwise keep names from an
    // earlier one; for whiteList " a, ,b" and whiteListExt "b,c" the set becomes {a, b, c}.
    whiteListPlugins.clear();
    Arrays.stream(whiteList.split(",")).forEach(plugin -> {
      String trimPlugin = plugin.trim();
      if (!Strings.isNullOrEmpty(trimPlugin)) {
        whiteListPlugins.add(trimPlugin);
      }
    });
    Arrays.stream(whiteListExt.split(",")).forEach(plugin -> {
      String trimPlugin = plugin.trim();
      if (!Strings.isNullOrEmpty(trimPlugin)) {
        whiteListPlugins.add(trimPlugin);
      }
    });
  }

  @Override
  public boolean isCacheable() {
    return false;
  }

  @Override
  public boolean isResultValid(EnforcerRule rule) {
    return false;
  }

  @Override
  public String getCacheId() {
    return "" + shouldIskip;
  }

  private Log getLog() {
    return this.helper.getLog();
  }

  private List<File> listSubJavaFile(File file) {
    List<File> fileList = new LinkedList<>();
    // listFiles returns null for an unreadable directory or a non-directory, which is treated as
    // empty; the recursion descends into every subdirectory.
    File[] files = file.listFiles();
    if (files != null) {
      for (File subFile : files) {
        if (subFile.isDirectory()) {
          fileList.addAll(listSubJavaFile(subFile));
        } else if (subFile.isFile() && subFile.getName().endsWith(".java")) {
          fileList.add(subFile);
        }
      }
    }
    return fileList;
  }

}
