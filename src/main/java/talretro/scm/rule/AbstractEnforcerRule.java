/*
 * Runs a subclass's check through execute, captures what it logs, and records the outcome of each
 * rule in a shared YAML report. execute gives doExecute a helper whose log is replaced by a
 * caching log. A finally block then rates the run as ERROR, WARN or SUCCESS from the thrown
 * exception and the cached items. saveToFile merges any outcome other than SUCCESS into
 * enforce-package.yml in the build directory, keyed by the rule's class name, so several rules
 * share one file and a rerun of a rule replaces its earlier entry.
 */
package talretro.scm.rule;

import talretro.scm.rule.log.CachedLog;
import talretro.scm.rule.log.LogItem;
import talretro.scm.rule.log.LogLevel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.maven.enforcer.rule.api.EnforcerRule;
import org.apache.maven.enforcer.rule.api.EnforcerRuleException;
import org.apache.maven.enforcer.rule.api.EnforcerRuleHelper;
import org.apache.maven.plugin.logging.Log;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.PlexusContainer;
import org.codehaus.plexus.component.configurator.expression.ExpressionEvaluationException;
import org.codehaus.plexus.component.repository.exception.ComponentLookupException;
import org.ho.yaml.Yaml;

public abstract class AbstractEnforcerRule implements EnforcerRule {

  private static final String LOG_FILE_NAME = "enforce-package.yml";

  /**
   * Keys of the YAML report: the top level holds project and rules, each rule entry holds name,
   * status and logs, and each log entry holds level and message.
   */
  private static final String FIELD_PROJECT = "project";
  private static final String FIELD_RULES = "rules";
  private static final String FIELD_NAME = "name";
  private static final String FIELD_STATUS = "status";
  private static final String FIELD_LOGS = "logs";
  private static final String FIELD_LEVEL = "level";
  private static final String FIELD_MESSAGE = "message";

  @Override
  public final void execute(EnforcerRuleHelper helper) throws EnforcerRuleException {
    // The caching log replaces the real one only inside doExecute; the finally block below still
    // writes its own messages through helper.getLog().
    CachedLog cachedLog = new CachedLog(helper.getLog());
    LogItem exceptionItem = null;
    try {
      doExecute(new EnforcerRuleHelperWrapper(helper, cachedLog));
    } catch (EnforcerRuleException ex) {
      // Only an EnforcerRuleException is recorded as an item and forces ERROR; an unchecked
      // exception still runs the finally block, but the status then comes from the cached log
      // alone.
      exceptionItem = new LogItem(LogLevel.ERROR, ex);
      throw ex;
    } finally {
      List<LogItem> items = new ArrayList<>(cachedLog.getCachedItems().size()+1);
      LogLevel highestLogLevel = null;
      // One pass finds the most severe cached level and keeps only items whose priority is at
      // least that of WARN; with cached DEBUG, INFO and WARN items, highestLogLevel ends as WARN
      // and items holds just the WARN entry.
      for (LogItem item : cachedLog.getCachedItems()) {
        LogLevel logLevel = item.getLogLevel();
        if (highestLogLevel == null || highestLogLevel.getPriority() < logLevel.getPriority()) {
          highestLogLevel = item.getLogLevel();
        }
        if (logLevel.getPriority() >= LogLevel.WARN.getPriority()) {
          items.add(item);
        }
      }
      // A thrown exception outranks log levels, so a rule that logged only INFO but threw gets
      // ERROR; with no cached items highestLogLevel stays null and the status stays SUCCESS.
      EnforcerRuleStatus ruleStatus = EnforcerRuleStatus.SUCCESS;
      if (exceptionItem != null) {
        ruleStatus = EnforcerRuleStatus.ERROR;
        items.add(exceptionItem);
      } else if (highestLogLevel != null && highestLogLevel.getPriority() >= LogLevel.WARN.getPriority()) {
        ruleStatus = EnforcerRuleStatus.WARN;
      }

      // A successful run writes nothing, so an earlier entry for this rule stays in the file
      // unchanged.
      if (ruleStatus != EnforcerRuleStatus.SUCCESS) {
        Map<String, Object> ruleLogObject = new HashMap<>();
        ruleLogObject.put(FIELD_NAME, this.getClass().getName());
        ruleLogObject.put(FIELD_STATUS, ruleStatus.name());
        List<Map<String, Object>> ruleLogObjects = new ArrayList<>(items.size());
        for (LogItem item : items) {
          Map<String, Object> logObject = new HashMap<>();
          logObject.put(FIELD_LEVEL, item.getLogLevel().name());
          logObject.put(FIELD_MESSAGE, item.getMessage());
          ruleLogObjects.add(logObject);
        }
        ruleLogObject.put(FIELD_LOGS, ruleLogObjects);
        // Report write exceptions are only logged, so they never replace the rule's own exception
        // or fail a passing rule.
        try {
          saveToFile(helper, ruleLogObject);
          helper.getLog().info("write target/"+LOG_FILE_NAME+" success");
        } catch (Exception e) {
          helper.getLog().error("write target/" + LOG_FILE_NAME + " error", e);
        }
      }
    }
  }

  /**
   * Throwing EnforcerRuleException here fails the rule and marks its entry ERROR; logging at WARN
   * or above through the given helper marks it WARN.
   */
  protected abstract void doExecute(EnforcerRuleHelper helper) throws EnforcerRuleException;

  private void saveToFile(EnforcerRuleHelper helper, Map<String, Object> ruleLogObject)
      throws ExpressionEvaluationException, IOException {
    MavenProject project = (MavenProject) helper.evaluate("${project}");
    String targetDir = project.getBuild().getDirectory();
    File logFile = new File(targetDir + File.separator + LOG_FILE_NAME);
    Map<String, Object> logFileObject = null;
    // A missing file only needs its parent directory created before the dump. An existing file
    // that cannot be loaded is logged and leaves logFileObject null, so a fresh report is started
    // and the dump overwrites the old content.
    if (!logFile.exists()) {
      logFile.getParentFile().mkdirs();
    } else {
      try {
        logFileObject = Yaml.loadType(logFile, HashMap.class);
      } catch (Exception ex) {
        helper.getLog().error("Failed to load existed log file.", ex);
      }
    }
    List<Map<String, Object>> ruleLogs;
    if (logFileObject == null) { // first write
      ruleLogs = new ArrayList<>();
      logFileObject = new HashMap<>();
      // A fresh report is stamped with groupId:artifactId:version of the current project.
      String projectName = project.getGroupId() + ":" + project.getArtifactId() + ":" + project.getVersion();
      logFileObject.put(FIELD_PROJECT, projectName);
      logFileObject.put(FIELD_RULES, ruleLogs);
    } else {
      ruleLogs = (List<Map<String, Object>>) logFileObject.get(FIELD_RULES);
    }


    // Entries are matched by rule class name: a match is replaced in place, otherwise the new
    // entry is appended.
    boolean ruleLogFound = false;
    for (int i = 0; i < ruleLogs.size(); i++) {
      if (ruleLogs.get(i).get(FIELD_NAME).equals(ruleLogObject.get(FIELD_NAME))) {
        ruleLogs.set(i, ruleLogObject);
        ruleLogFound = true;
        break;
      }
    }
    if (!ruleLogFound) {
      ruleLogs.add(ruleLogObject);
    }
    Yaml.dump(logFileObject, logFile, false);
  }

  public static class EnforcerLogFileObject {

    private List<EnforcerRuleLogObject> rules = new ArrayList<>();

    public List<EnforcerRuleLogObject> getRules() {
      return rules;
    }

    public void setRules(List<EnforcerRuleLogObject> rules) {
      this.rules = rules;
    }
  }

  /**
   * The outcome chosen in execute; SUCCESS is computed but is not written to the report.
   */
  public enum EnforcerRuleStatus {
    SUCCESS, WARN, ERROR
  }

  public static class EnforcerRuleLogObject {

    private String name;
    private EnforcerRuleStatus status;
    private List<LogItem> logs = new ArrayList<>();

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    public EnforcerRuleStatus getStatus() {
      return status;
    }

    public void setStatus(EnforcerRuleStatus status) {
      this.status = status;
    }

    public List<LogItem> getLogs() {
      return logs;
    }

    public void setLogs(List<LogItem> logs) {
      this.logs = logs;
    }
  }

  /**
   * The helper passed to doExecute: getLog returns the caching log, and every other call goes
   * straight to the wrapped helper.
   */
  private static class EnforcerRuleHelperWrapper implements EnforcerRuleHelper {

    private final EnforcerRuleHelper inner;
    private final Log log;

    private EnforcerRuleHelperWrapper(EnforcerRuleHelper inner,
        Log log) {
      this.inner = inner;
      this.log = log;
    }

    @Override
    public Log getLog() {
      return log;
    }

    @Override
    public Object getComponent(Class clazz) throws ComponentLookupException {
      return inner.getComponent(clazz);
    }

    @Override
    public Object getComponent(String componentKey) throws ComponentLookupException {
      return inner.getComponent(componentKey);
    }

    @Override
    public Object getComponent(String role, String roleHint) throws ComponentLookupException {
      return inner.getComponent(role, roleHint);
    }

    @Override
    public Map getComponentMap(String role) throws ComponentLookupException {
      return inner.getComponentMap(role);
    }

    @Override
    public List getComponentList(String role) throws ComponentLookupException {
      return inner.getComponentList(role);
    }

    @Override
    public PlexusContainer getContainer() {
      return inner.getContainer();
    }

    @Override
    public Object evaluate(String expression) throws ExpressionEvaluationException {
      return inner.evaluate(expression);
    }

    @Override
    public File alignToBaseDirectory(File file) {
      return inner.alignToBaseDirectory(file);
    }
  }
}
