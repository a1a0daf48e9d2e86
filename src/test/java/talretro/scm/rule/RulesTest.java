/*
 * Tests the rules that read only the project, each on a fresh RuleHelper for
 * talretro.app:app:1.2.3-SNAPSHOT in a temporary directory. A test sets properties to change a
 * rule's settings, edits the in-memory project or writes files under the temporary root. It then
 * runs the rule with execute and checks the log lines at a level or the failure message. write
 * creates pom or source files along with their parent directories. record loads the YAML report at
 * target/enforce-package.yml that failing or warning rules leave.
 */
package talretro.scm.rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static talretro.scm.rule.RuleHelper.configure;
import static talretro.scm.rule.RuleHelper.failure;

import talretro.scm.rule.log.LogLevel;
import talretro.scm.rule.util.EnforcerUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.maven.enforcer.rule.api.EnforcerRule;
import org.apache.maven.model.Dependency;
import org.apache.maven.model.DeploymentRepository;
import org.apache.maven.model.DistributionManagement;
import org.apache.maven.model.Plugin;
import org.apache.maven.model.Repository;
import org.apache.maven.project.MavenProject;
import org.ho.yaml.Yaml;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules that read only the project, each run through execute(helper) as the plugin runs it.
 */
public class RulesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private RuleHelper helper;

    @Before
    public void setUp() {
        helper = new RuleHelper(tmp.getRoot(), "talretro.app", "app", "1.2.3-SNAPSHOT");
    }

    /**
     * Creates missing parent directories first, so module poms and source packages can be written
     * in one call.
     */
    private void write(String path, String text) throws Exception {
        File file = new File(tmp.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private Map<String, Object> record() throws Exception {
        return Yaml.loadType(new File(tmp.getRoot(), "target/enforce-package.yml"), HashMap.class);
    }

    @Test
    public void requireVersionTakesReleaseOrSnapshotAndOnlyReleaseForProd() throws Exception {
        new RequireVersion().execute(helper);
        assertTrue(helper.logged(LogLevel.INFO).contains("VERSION of app : 1.2.3-SNAPSHOT check SUCCESS!"));
        // With the default settings a SNAPSHOT version passes and nothing is logged at WARN.
        assertEquals("", helper.logged(LogLevel.WARN));

        // A prod deployType turns the SNAPSHOT version into a warning; outside nexus mode it does
        // not fail the rule.
        helper.properties.setProperty("enforcer.bds.deployType", "prod");
        new RequireVersion().execute(helper);
        assertTrue(helper.logged(LogLevel.WARN).contains("VERSION of app : 1.2.3-SNAPSHOT pattern不合法"));

        // A custom releasePattern that allows SNAPSHOT is expected to replace the default for
        // prod, so 01.2.3-SNAPSHOT passes.
        helper.properties.setProperty("enforcer.requireVersion.releasePattern", "\\d+\\.\\d+\\.\\d+-SNAPSHOT");
        helper.project.setVersion("01.2.3-SNAPSHOT");
        new RequireVersion().execute(helper);
        assertTrue(helper.logged(LogLevel.INFO).contains("VERSION of app : 01.2.3-SNAPSHOT check SUCCESS!"));
    }

    @Test
    public void requireGroupIdNeedsOneOfThePrefixes() throws Exception {
        // talretro.app passes and talretroX.app warns under the default prefixes.
        new RequireGroupId().execute(helper);
        assertTrue(helper.logged(LogLevel.INFO).contains("GroupId of app : talretro.app check SUCESS!"));

        helper.project.setGroupId("talretroX.app");
        new RequireGroupId().execute(helper);
        assertTrue(helper.logged(LogLevel.WARN).contains("GroupId of app : talretroX.app must start with"));

        // The prefix setting is a |-separated list; org.app matches the org. entry.
        helper.properties.setProperty("enforcer.requireGroupId.prefix", "org.|talretroX.");
        helper.project.setGroupId("org.app");
        new RequireGroupId().execute(helper);
        assertTrue(helper.logged(LogLevel.INFO).contains("GroupId of app : org.app check SUCESS!"));
    }

    @Test
    public void requireSameVersionReportsEachModuleThatDiffersOrHasNoVersion() throws Exception {
        String head = "<project><modelVersion>4.0.0</modelVersion><groupId>talretro.app</groupId>";
        // The root pom lists three modules: same shares the root version, other has 1.0 and bare
        // has none, so two warnings are expected and none for same.
        write("pom.xml", head + "<artifactId>app</artifactId><version>1.2.3-SNAPSHOT</version><packaging>pom</packaging>"
                + "<modules><module>same</module><module>other</module><module>bare</module></modules></project>");
        write("same/pom.xml", head + "<artifactId>same</artifactId><version>1.2.3-SNAPSHOT</version></project>");
        write("other/pom.xml", head + "<artifactId>other</artifactId><version>1.0</version></project>");
        write("bare/pom.xml", head + "<artifactId>bare</artifactId></project>");

        new RequireSameVersion().execute(helper);

        String warnings = helper.logged(LogLevel.WARN);
        assertTrue(warnings.contains("version 1.2.3-SNAPSHOT is different from its sub-module other's version 1.0."));
        assertTrue(warnings.contains("Sub-module bare is missing a version."));
        assertFalse(warnings.contains("sub-module same"));
    }

    @Test
    public void requireDistributionManagementNeedsReleasesAndSnapshotsIds() throws Exception {
        // With no distributionManagement the rule only warns.
        new RequireDistributionManagement().execute(helper);
        assertTrue(helper.logged(LogLevel.WARN).contains("DistributionManagement is null !"));

        DistributionManagement dm = new DistributionManagement();
        dm.setRepository(new DeploymentRepository());
        dm.getRepository().setId("releases");
        dm.setSnapshotRepository(new DeploymentRepository());
        dm.getSnapshotRepository().setId("snaps");
        helper.project.getModel().setDistributionManagement(dm);
        new RequireDistributionManagement().execute(helper);

        assertTrue(helper.logged(LogLevel.INFO).contains("Repository Id of DistributionManagement: releases go ahead!"));
        // The releases id is accepted while a snapshot repository id other than snapshots warns.
        assertTrue(helper.logged(LogLevel.WARN).contains("snapshotRepository Id of DistributionManagement: snaps! must be snapshots."));
    }

    @Test
    public void requirePluginsOnlyWarnsAboutAMissingPlugin() throws Exception {
        Plugin compiler = new Plugin();
        compiler.setArtifactId("maven-compiler-plugin");
        helper.project.getBuild().addPlugin(compiler);
        // Even in nexus mode a missing plugin is expected only to warn, unlike RequireGroupId's
        // warning below.
        helper.properties.setProperty("bds.bds_mode", "nexus");
        RequirePlugins rule = new RequirePlugins();
        rule.setArtifactIds(Arrays.asList("maven-compiler-plugin", "maven-jar-plugin"));

        rule.execute(helper);

        assertTrue(helper.logged(LogLevel.INFO).contains("Found Plugin: maven-compiler-plugin in app."));
        assertTrue(helper.logged(LogLevel.WARN).contains("Not Found Plugin: maven-jar-plugin in app."));
    }

    @Test
    public void requireReleaseTagFailsOnARELEASEVersion() throws Exception {
        Dependency dependency = new Dependency();
        dependency.setGroupId("org.lib");
        dependency.setArtifactId("lib");
        dependency.setVersion("1.0");
        helper.project.getModel().addDependency(dependency);
        // The original model is the same object, so changing the dependency's version later is
        // seen through both models.
        helper.project.setOriginalModel(helper.project.getModel());
        new RequireReleaseTag().execute(helper);
        assertTrue(helper.logged(LogLevel.INFO).contains("Rule RequireReleaseTag : check ok."));

        // A release version makes the rule throw; failure's message is not checked here, only the
        // ERROR line.
        dependency.setVersion("release");
        failure(new RequireReleaseTag(), helper);
        assertTrue(helper.logged(LogLevel.ERROR).contains("[org.lib:lib, org.lib:lib] VERSION 必须是一个明确的版本"));
    }

    @Test
    public void requireSupomNeedsTheTopMostParent() throws Exception {
        MavenProject middle = new RuleHelper(tmp.getRoot(), "talretro", "middle", "1").project;
        MavenProject top = new RuleHelper(tmp.getRoot(), "my.company", "my-parent", "7").project;
        // The chain is app to middle to my.company:my-parent:7, so only the top-most parent
        // matches the configured coordinates.
        middle.setParent(top);
        helper.project.setParent(middle);

        // With the default super coordinates the chain has no match and the rule fails.
        assertTrue(failure(new RequireSupom(), helper).contains("Rule RequireSupom : failed,没有使用supom!"));

        EnforcerRule rule = configure(configure(new RequireSupom(), "superGroupId", "my.company"), "superArtifactId", "my-parent");
        rule.execute(helper);
        // Configured for the top parent, the rule passes and reports that parent's version, 7.
        assertTrue(helper.logged(LogLevel.INFO).contains("Rule RequireSupom : check ok, 使用的supom版本为:7"));
    }

    @Test
    public void requireRepositoryIdWarnsForAnOtherId() throws Exception {
        for (String id : new String[] {"nexus", "central", "other"}) {
            Repository repository = new Repository();
            repository.setId(id);
            helper.project.getModel().addRepository(repository);
        }
        // Nexus mode is set, yet every outcome in this test is logged at WARN rather than thrown.
        helper.properties.setProperty("bds.bds_mode", "nexus");

        new requireRepositoryId().execute(helper);
        assertTrue(helper.logged(LogLevel.WARN).contains("Repository Id of app:nexus!"));

        // With repositoryId nexus, both nexus and central pass and only other is reported.
        configure(new requireRepositoryId(), "repositoryId", "nexus").execute(helper);

        String warnings = helper.logged(LogLevel.WARN);
        assertTrue(warnings.contains("Repository Id is nexus go ahead!"));
        assertTrue(warnings.contains("Repository Id is central go ahead!"));
        assertTrue(warnings.contains("Repository Id of app:other! must be nexus"));
    }

    @Test
    public void checkViPluginNeedsEveryFieldUnlessWhitelisted() throws Exception {
        // Good sets every field and Plain has no annotation; both pass.
        write("src/main/java/a/Good.java", "package a;\n@Ignite(id = \"good\",\n    bu = \"b\", department = \"d\",\n"
                + "    owner = \"o\", gitSource = \"g\", confLink = \"c\",\n    importanceLevel = \"1\")\npublic class Good {}\n");
        write("src/main/java/a/Plain.java", "package a;\npublic class Plain {}\n");
        new CheckViPlugin().execute(helper);
        assertTrue(helper.logged(LogLevel.INFO).contains("Rule checkViPlugin : PASS"));

        write("src/main/java/a/Bad.java", "package a;\n@Ignite(id=\"bad\", bu=\"b\", department=\"d\", owner=\"\", "
                + "gitSource=\"g\", confLink=\"c\", importanceLevel=\"1\")\npublic class Bad {}\n");
        // Bad's empty owner is enough to fail the rule, and the message lists the file name.
        assertEquals("Valid fail Java files: [Bad.java]", failure(new CheckViPlugin(), helper));

        // A whitelist naming bad, with a space after the comma, lets the same sources pass again.
        helper.properties.setProperty("enforcer.checkViPlugin.whiteList", "other, bad");
        new CheckViPlugin().execute(helper);
        assertTrue(helper.logged(LogLevel.INFO).endsWith("Rule checkViPlugin : PASS\n"));
    }

    @Test
    public void aSettingComesFromTheExpressionThenTheEnvPropertyThenTheRule() throws Exception {
        // The env.enforcer name in the session's system properties is read when no expression is
        // set; the value TRUE skips the rule.
        helper.systemProperties.setProperty("env.enforcer.requireVersion.skip", "TRUE");
        new RequireVersion().execute(helper);
        assertTrue(helper.logged(LogLevel.INFO).contains("Rule RequireVersion : SKIPPED."));

        helper.properties.setProperty("enforcer.requireVersion.skip", "yes");
        // A set expression wins over the default even when it is not a true value: yes gives
        // false.
        assertEquals(false, EnforcerUtil.generateParamValue(helper, "requireVersion_skip", true));
        helper.properties.setProperty("enforcer.requireVersion.skip", "");
        // An empty expression counts as unset, so the env value TRUE set above wins over the
        // default false.
        assertEquals(true, EnforcerUtil.generateParamValue(helper, "requireVersion_skip", false));

        // Trace of the order for rule_api_timeout: nothing set gives the default 30, the env
        // property gives 5, and the expression enforcer.custom.api.timeout gives 7.
        assertEquals(30, (int) EnforcerUtil.generateParamValue(helper, "rule_api_timeout", 30));
        helper.systemProperties.setProperty("env.enforcer.custom.api.timeout", "5");
        assertEquals(5, (int) EnforcerUtil.generateParamValue(helper, "rule_api_timeout", 30));
        helper.properties.setProperty("enforcer.custom.api.timeout", "7");
        assertEquals(7, (int) EnforcerUtil.generateParamValue(helper, "rule_api_timeout", 30));

        helper.properties.setProperty("enforcer.custom.api.url", "http://api");
        // rule_api_url reads enforcer.custom.api.url; null serves as the default.
        assertEquals("http://api", EnforcerUtil.generateParamValue(helper, "rule_api_url", null));
    }

    @Test
    public void aWarningFailsTheRuleInNexusModeOnly() throws Exception {
        // The mode check is case-sensitive: Nexus leaves a bad groupId as a warning.
        helper.properties.setProperty("bds.bds_mode", "Nexus");
        new RequireGroupId().execute(helper);
        helper.project.setGroupId("org.app");
        new RequireGroupId().execute(helper);
        assertTrue(helper.logged(LogLevel.WARN).contains("GroupId of app : org.app must start with"));

        helper.properties.setProperty("bds.bds_mode", "nexus");
        // In nexus mode the same warning is thrown, and its text becomes the failure message.
        assertTrue(failure(new RequireGroupId(), helper).startsWith("GroupId of app : org.app must start with"));
    }

    @Test
    public void theRecordKeepsOneEntryPerRuleAndReplacesItOnARerun() throws Exception {
        helper.properties.setProperty("enforcer.bds.deployType", "prod");
        // Both runs warn, prod for the SNAPSHOT version and the missing distributionManagement for
        // the other, so both are recorded with the project's coordinates.
        new RequireVersion().execute(helper);
        new RequireDistributionManagement().execute(helper);
        assertEquals("talretro.app:app:1.2.3-SNAPSHOT", record().get("project"));

        helper.properties.setProperty("bds.bds_mode", "nexus");
        // Rerunning RequireVersion in nexus mode replaces its entry in place: the list stays at
        // two entries, still in first-run order, now with status ERROR.
        failure(new RequireVersion(), helper);

        List<Map<String, Object>> rules = (List<Map<String, Object>>) record().get("rules");
        assertEquals(2, rules.size());
        assertEquals(RequireVersion.class.getName(), rules.get(0).get("name"));
        assertEquals("ERROR", rules.get(0).get("status"));
        List<Map<String, Object>> logs = (List<Map<String, Object>>) rules.get(0).get("logs");
        assertEquals("ERROR", logs.get(0).get("level"));
        assertTrue(((String) logs.get(0).get("message")).startsWith("[Ctrip Group Enforcer Rules] VERSION of app"));
        assertEquals(RequireDistributionManagement.class.getName(), rules.get(1).get("name"));
        assertEquals("WARN", rules.get(1).get("status"));
    }

    @Test
    public void aPassingRuleWritesNoRecord() throws Exception {
        // A passing rule leaves no report, so the file does not exist afterwards.
        new RequireVersion().execute(helper);
        assertFalse(new File(tmp.getRoot(), "target/enforce-package.yml").exists());
    }
}
