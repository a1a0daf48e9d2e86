/*
 * Answers a rule's evaluate calls the way the enforcer plugin does for the expressions the rules
 * use, over a MavenProject built from bare coordinates. The project's build directory is
 * baseDir/target and its pom is baseDir/pom.xml. It sits in a MavenSession whose request supplies
 * systemProperties. ${project}, ${session} and ${project.packaging} are answered directly; any
 * other ${name} is read from properties, and is null when the name is unset. Logging goes through
 * a CachedLog over a SystemStreamLog, and logged reads the items back by level. Component lookups,
 * getContainer and alignToBaseDirectory throw UnsupportedOperationException, so a rule that needs
 * them cannot run on this helper.
 */
package talretro.scm.rule;

import talretro.scm.rule.log.CachedLog;
import talretro.scm.rule.log.LogItem;
import talretro.scm.rule.log.LogLevel;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.maven.enforcer.rule.api.EnforcerRule;
import org.apache.maven.enforcer.rule.api.EnforcerRuleException;
import org.apache.maven.enforcer.rule.api.EnforcerRuleHelper;
import org.apache.maven.execution.DefaultMavenExecutionRequest;
import org.apache.maven.execution.DefaultMavenExecutionResult;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.model.Build;
import org.apache.maven.model.Model;
import org.apache.maven.plugin.logging.SystemStreamLog;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.PlexusContainer;

/**
 * Answers evaluate(...) as maven-enforcer-plugin does for the expressions the rules use, and keeps
 * every line they log.
 */
class RuleHelper implements EnforcerRuleHelper {

    final MavenProject project;
    /** Values of ${...} expressions: -D options and project properties. */
    final Properties properties = new Properties();
    /** The session's system properties, where the env.enforcer... names are looked up. */
    final Properties systemProperties;
    /**
     * One log for the helper's whole life, shared by every rule run with it.
     */
    final CachedLog log = new CachedLog(new SystemStreamLog());
    private final MavenSession session;

    RuleHelper(File baseDir, String groupId, String artifactId, String version) {
        Model model = new Model();
        model.setGroupId(groupId);
        model.setArtifactId(artifactId);
        model.setVersion(version);
        model.setBuild(new Build());
        model.getBuild().setDirectory(new File(baseDir, "target").getPath());
        project = new MavenProject(model);
        project.setFile(new File(baseDir, "pom.xml"));
        DefaultMavenExecutionRequest request = new DefaultMavenExecutionRequest();
        // The request's own Properties object, so a value a test sets here is visible through the
        // session the rules evaluate.
        systemProperties = request.getSystemProperties();
        // Built with no container; getContainer also throws here.
        session = new MavenSession(null, request, new DefaultMavenExecutionResult(), project);
    }

    /** What the rule logged at the level, one line per item. */
    String logged(LogLevel level) {
        // Joins the messages of the items at exactly that level, one per line; a level with no
        // items gives the empty string.
        StringBuilder sb = new StringBuilder();
        for (LogItem item : log.getCachedItems()) {
            if (item.getLogLevel() == level) {
                sb.append(item.getMessage()).append('\n');
            }
        }
        return sb.toString();
    }

    /** The message of the exception that fails the rule. */
    static String failure(EnforcerRule rule, RuleHelper helper) {
        try {
            rule.execute(helper);
        } catch (EnforcerRuleException e) {
            return e.getMessage();
        }
        // Reached only if execute returned normally, so calling failure also asserts that the rule
        // fails.
        throw new AssertionError("the rule passed");
    }

    /** Sets a rule field as plexus does from the rule's XML. */
    static <T> T configure(T rule, String field, Object value) throws Exception {
        // getDeclaredField looks only at the rule's own class, so a field declared in a superclass
        // gives NoSuchFieldException.
        Field f = rule.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(rule, value);
        // Returns the rule so that calls can be nested, as in configure(configure(rule, ...),
        // ...).
        return rule;
    }

    @Override
    public Object evaluate(String expression) {
        if ("${project}".equals(expression)) {
            return project;
        } else if ("${session}".equals(expression)) {
            return session;
        } else if ("${project.packaging}".equals(expression)) {
            return project.getPackaging();
        }
        // Strips the leading ${ and the trailing }, e.g. ${enforcer.custom.api.url} becomes
        // enforcer.custom.api.url; an expression shorter than three characters throws.
        return properties.getProperty(expression.substring(2, expression.length() - 1));
    }

    @Override
    public org.apache.maven.plugin.logging.Log getLog() {
        return log;
    }

    @Override
    public File alignToBaseDirectory(File file) {
        // No rule run here needs these, so each one fails loudly instead of returning a value.
        throw new UnsupportedOperationException();
    }

    @Override
    public Object getComponent(Class clazz) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object getComponent(String componentKey) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object getComponent(String role, String roleHint) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map getComponentMap(String role) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List getComponentList(String role) {
        throw new UnsupportedOperationException();
    }

    @Override
    public PlexusContainer getContainer() {
        throw new UnsupportedOperationException();
    }
}
