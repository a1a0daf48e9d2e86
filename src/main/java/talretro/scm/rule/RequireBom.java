/*
 * Enforces a BOM policy on a Maven build, but only when the resolved artifacts include the
 * configured base dependency. It finds the configured BOM import in the dependencyManagement of
 * the project's pom and its ancestors. It then lists management entries that redefine BOM entries
 * and direct dependencies that differ from the BOM. These findings go in a JSON POST to a remote
 * judge endpoint, along with the matching ancestor parent, the compiler target and the spring-core
 * version, and the verdicts it returns are logged. handleArtifacts drives everything and must call
 * initParams first, because every later step reads the fields that initParams overwrites.
 */
package talretro.scm.rule;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.CharStreams;
import com.google.common.io.Closer;

import talretro.scm.rule.exception.RuleAPIException;
import talretro.scm.rule.util.DepUtil;
import talretro.scm.rule.util.EnforcerUtil;
import talretro.scm.rule.util.GitUtil;
import talretro.scm.rule.util.LogUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.factory.ArtifactFactory;
import org.apache.maven.artifact.repository.ArtifactRepository;
import org.apache.maven.enforcer.rule.api.EnforcerRule;
import org.apache.maven.enforcer.rule.api.EnforcerRuleException;
import org.apache.maven.enforcer.rule.api.EnforcerRuleHelper;
import org.apache.maven.model.Dependency;
import org.apache.maven.model.DependencyManagement;
import org.apache.maven.model.Exclusion;
import org.apache.maven.model.Plugin;
import org.apache.maven.plugin.logging.Log;
import org.apache.maven.project.MavenProject;
import org.apache.maven.project.MavenProjectBuilder;
import org.apache.maven.project.ProjectBuildingException;
import org.codehaus.plexus.component.configurator.expression.ExpressionEvaluationException;
import org.codehaus.plexus.component.repository.exception.ComponentLookupException;
import org.codehaus.plexus.util.xml.Xpp3Dom;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * The field values below are defaults; initParams passes each configurable one as the current
 * value to its parameter lookup on every run, so they matter only when the build supplies no
 * override.
 */
public class RequireBom extends AbstractResolveDependencies {
    // 是否跳过rule检查
    private boolean shouldIskip = false;
    /**
     * 规则错误/警告信息的格式
     */
    private String logFormat = "Example Corp Enforcer Rules";
    /**
     * bom规则的错误等级
     * 包括 warning, error
     */
    private String level = "warning";
    /**
     * bom的groupId
     */
    private String bomGroupId = "qunar.tc";
    /**
     * bom的artifactId
     */
    private String bomArtifactId = "tcdev";

    /**
     * Together with baseDepArtifactId this names the artifact whose presence among the resolved
     * artifacts turns the check on; without it the rule logs SKIPPED.
     */
    private String baseDepGroupId = "qunar.common";

    private String baseDepArtifactId = "common-core";
    /**
     * bom版本对应的 nexus 地址
     */
    private String nexusUrl = "http://nexus.internal.example/nexus/content/repositories/releases";
    /**
     * supom父pom的groupId
     */
    private String supomGroupId = "qunar.common";
    /**
     * supom父pom的artifactId
     */
    private String supomArtifactId = "qunar-supom-generic";
    /**
     * Spring Framework groupId
     */
    private final String springFrameworkGroupId = "org.springframework";
    /**
     * Spring Framework artifactId
     */
    private final String springCoreArtifactId = "spring-core";
    /**
     * wiki 文档Url
     */
    private String wikiUrl = "http://wiki.internal.example/confluence/pages/viewpage.action?pageId=114438300";

    /**
     * When true, handleArtifacts writes a bomVersion file with the BOM version and a pass flag,
     * even when the check throws.
     */
    private boolean recordBomVersion = false;

    /**
     * Base address of the judge service; checkBomRules appends the judge path to it.
     */
    private String tcShadowApiUrl = "http://tcshadow.internal.example";

    /**
     * Read timeout in seconds for the judge call; the connect timeout is fixed separately at five
     * seconds.
     */
    private int apiTimeout = 30;

    /**
     * Chooses how checkBomRules reports a failed call or a non-zero response status: through
     * LogUtil.error when true, as a warning when false.
     */
    private boolean apiFailOnError = true;

    private String srcRoot = "";

    private String branchName = "";

    /**
     * Sent unchanged as deploy_type in the judge request.
     */
    private String deployType = "";

    /**
     * Working directory when the rule object is created; checkBomRules strips this prefix from a
     * module's base directory to build the module name it sends.
     */
    private String baseDir = System.getProperty("user.dir");


    /**
     * Assigned on every handleArtifacts call; fetchBom, fetchQunarSupomGeneric and
     * resolveDependenciesInBom read these, so they only work after that lookup.
     */
    ArtifactFactory artifactFactory;
    MavenProjectBuilder mavenProjectBuilder;
    ArtifactRepository localRepository;
    List<ArtifactRepository> remoteRepositories;

    /**
     * Component lookups and expression evaluation come first and fail the rule with an
     * EnforcerRuleException if they cannot be done. The finally block records the BOM version even
     * when a later step throws. It writes an empty version when no BOM was found, and pass stays
     * false unless checkBomRules returned normally.
     */
    protected void handleArtifacts(EnforcerRuleHelper helper, Set<Artifact> artifacts) throws EnforcerRuleException {
        Log log = helper.getLog();

        try {
            artifactFactory = (ArtifactFactory) helper.getComponent(ArtifactFactory.class);
            mavenProjectBuilder = (MavenProjectBuilder) helper.getComponent(MavenProjectBuilder.class);
        } catch (ComponentLookupException e) {
            throw new EnforcerRuleException("Unable to lookup component: ", e);
        }

        MavenProject project;
        try {
            project = (MavenProject) helper.evaluate("${project}");
            localRepository = (ArtifactRepository) helper.evaluate("${localRepository}");
            remoteRepositories = (List<ArtifactRepository>) helper.evaluate("${project.remoteArtifactRepositories}");
        } catch (ExpressionEvaluationException e) {
            throw new EnforcerRuleException("Unable to lookup an expression " + e.getLocalizedMessage(), e);
        }
        Artifact bom = null;
        boolean bomPass = false;
        JSONArray invalidDeps = new JSONArray();
        try {
            // Must run before dependsOnBaseDep, which reads base dependency coordinates that
            // initParams may override.
            initParams(helper);
            boolean dependsOnBaseDep = dependsOnBaseDep(artifacts);
            if (!shouldIskip && dependsOnBaseDep) {
                Artifact supom = fetchQunarSupomGeneric(project);
                String springFrameworkVersion = parseSpringframeworkVersion(project);
                String javaVersion = parseJavaVersion(project);
                Map<String, Node> depsDefInManagement = getDepsDefInManagement(project, log);

                // A null BOM leaves invalidDeps empty but checkBomRules still runs, so the judge
                // then receives an empty bom object.
                bom = fetchBom(depsDefInManagement);
                if (bom != null) {
                    invalidDeps = checkDependencyWithBom(bom, depsDefInManagement, project.getDependencies(), log, helper);
                }
                checkBomRules(invalidDeps, supom, bom, javaVersion, springFrameworkVersion, log, helper, project);
                bomPass = true;
            } else {
                LogUtil.info(log, "Rule requireBom : SKIPPED", logFormat);
            }
        } catch (ExpressionEvaluationException e) {
            throw new EnforcerRuleException("Unable to retrieve the project.", e);
        } finally {
            // Runs on success, on a rule failure thrown by checkBomRules, and on the SKIPPED path,
            // where pass is false.
            recordBomVersion(bom == null ? "" : bom.getVersion(), bomPass, helper);
        }
    }

    private void recordBomVersion(String bomVersion, boolean pass, EnforcerRuleHelper helper) throws EnforcerRuleException {
        if (!recordBomVersion) {
            return;
        }
        try {
            // Example: BOM version 1.2.3 that passed writes the two lines bomVersion=1.2.3 and
            // pass=true to the file bomVersion under the base directory.
            DepUtil.write(String.format("bomVersion=%s\npass=%s", bomVersion, pass), helper.alignToBaseDirectory(new File("bomVersion")), helper.getLog());
        } catch (IOException e) {
            throw new EnforcerRuleException("记录bom版本出错:", e);
        }
    }

    private Artifact fetchQunarSupomGeneric(MavenProject project) {
        // The walk starts at the direct parent, so the project itself is never compared; the first
        // matching ancestor wins, and null, sent as an empty object, means none matched.
        while (project.hasParent()) {
            project = project.getParent();
            String parentGroupId = project.getGroupId();
            String parentArtifactId = project.getArtifactId();
            if (supomGroupId.equals(parentGroupId) && supomArtifactId.equals(parentArtifactId)) {
                return artifactFactory.createParentArtifact(parentGroupId, parentArtifactId, project.getVersion());
            }
        }
        return null;
    }

    private String parseJavaVersion(MavenProject project) {
        // Returns the target element of the plugin-level configuration, or an empty string when
        // the plugin, its configuration or the target is absent; execution-level configuration is
        // not read.
        final Plugin compilerPlugin = project.getPlugin("org.apache.maven.plugins:maven-compiler-plugin");
        if (compilerPlugin == null) {
            return "";
        }
        final Object configuration = compilerPlugin.getConfiguration();
        if (configuration == null) {
            return "";
        }
        // Maven holds plugin configuration as an Xpp3Dom tree, which is why this cast is made.
        final Xpp3Dom targetVersion = ((Xpp3Dom) configuration).getChild("target");
        if (targetVersion == null) {
            return "";
        }
        return targetVersion.getValue();
    }


    private String parseSpringframeworkVersion(MavenProject project) {
        // Direct dependencies are searched before dependencyManagement, so a spring-core version
        // declared in dependencies wins; an empty string means neither section declares it.
        String version = parseSpringframeworkVersion(project.getDependencies());
        if (version != null && !version.isEmpty()) {
            return version;
        }
        DependencyManagement management = project.getDependencyManagement();
        if (management != null) {
            version = parseSpringframeworkVersion(management.getDependencies());
            if (version != null && !version.isEmpty()) {
                return version;
            }
        }
        return "";
    }

    private String parseSpringframeworkVersion(List<Dependency> dependencies) {
        // Returns the first spring-core entry's version, or null for a null list, an empty list or
        // no match; the caller treats null and empty the same.
        if (dependencies == null || dependencies.isEmpty()) {
            return null;
        }
        for (Dependency dependency : dependencies) {
            if (springFrameworkGroupId.equals(dependency.getGroupId()) && springCoreArtifactId.equals(dependency.getArtifactId())) {
                return dependency.getVersion();
            }
        }
        return null;
    }

    /**
     * 检查项目是否依赖了指定的基础包
     */
    private boolean dependsOnBaseDep(Set<Artifact> artifacts) {
        // Matches on groupId and artifactId only, so any version, type or scope of the base
        // artifact turns the check on.
        for (Artifact artifact : artifacts) {
            if (baseDepGroupId.equals(artifact.getGroupId())
                    && baseDepArtifactId.equals(artifact.getArtifactId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 返回定义在项目及父项目dependencyManagement中的依赖(排除supom中定义的依赖)
     */
    private Map<String, Node> getDepsDefInManagement(MavenProject project, Log log) throws EnforcerRuleException {

        // Keys are groupId:artifactId as written in the XML. The project's pom.xml under its base
        // directory is read when present. Otherwise the project artifact is resolved and its file
        // parsed, and a missing file adds nothing. Ancestors are merged recursively, but a key
        // already present is kept, so the nearest definition wins. For example, if both child and
        // parent manage x:y, the child's node is used. Recursion stops at the configured parent
        // coordinates, so that parent and everything above it are never read.
        Map<String, Node> dependenciesInManagement = Maps.newHashMap();

        File file = new File(project.getBasedir() + "/pom.xml");
        if (file.exists()) {
            dependenciesInManagement = resolveDependenciesInPom(file);
        } else {
            Artifact artifact = project.getArtifact();
            resolveArtifacts(artifact);
            File artifactFile = artifact.getFile();
            if (artifactFile == null || !artifactFile.exists()) {
                log.debug("忽略 " + artifact);
            } else {
                dependenciesInManagement = resolveDependenciesInPom(artifactFile);
            }
        }
        // 检查父项目
        if (project.hasParent()) {
            MavenProject parent = project.getParent();
            if (!supomGroupId.equals(parent.getGroupId()) || !supomArtifactId.equals(parent.getArtifactId())) {
                Map<String, Node> parentDeps = getDepsDefInManagement(parent, log);
                for (Map.Entry<String, Node> entry : parentDeps.entrySet()) {
                    if (!dependenciesInManagement.containsKey(entry.getKey())) {
                        dependenciesInManagement.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        }
        return dependenciesInManagement;
    }

    /**
     * 扫描项目dependencyManagement及dependencies：重复定义bom中的依赖，或与bom定义不一致的依赖，加入invalid列表
     */
    private JSONArray checkDependencyWithBom(Artifact bom, Map<String, Node> depsDefInManagement, List<Dependency> dependencies, Log log, EnforcerRuleHelper helper) throws EnforcerRuleException {

        // Any management key that the BOM also defines is reported whatever its version, since
        // redefining it at all is flagged. A direct dependency is reported only when it differs
        // from its BOM entry. Each reported item holds groupId, artifactId, version and a type
        // naming the section it came from.
        JSONArray invalidDeps = new JSONArray();

        Map<String, Dependency> dependenciesToCheck = null;
        try {
            // Any failure to build the BOM project is rethrown as an EnforcerRuleException naming
            // the BOM, which fails the rule.
            dependenciesToCheck = resolveDependenciesInBom(bom);
        } catch (Exception e) {
            throw new EnforcerRuleException(String.format("解析Bom %s dependencyManagement失败:", bom.toString()), e);
        }

        for (String key : depsDefInManagement.keySet()) {
            if (dependenciesToCheck.containsKey(key)) {
                String groupId = depsDefInManagement.get(key).selectSingleNode("*[local-name()='groupId']").getStringValue();
                String artifactId = depsDefInManagement.get(key).selectSingleNode("*[local-name()='artifactId']").getStringValue();
                // A management entry with no version element makes selectSingleNode return null;
                // the resulting exception is swallowed and the version stays empty.
                String version = "";
                try {
                    version = depsDefInManagement.get(key).selectSingleNode("*[local-name()='version']").getStringValue();
                } catch (Exception e) {
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("groupId", groupId);
                jsonObject.put("artifactId", artifactId);
                jsonObject.put("version", version);
                jsonObject.put("type", "dependencyManagement");
                invalidDeps.add(jsonObject);
            }
        }

        // Dependencies absent from the BOM are never reported; see isDependencyEqualsInBom.
        for (Dependency dependency : dependencies) {
            if (!isDependencyEqualsInBom(dependency, dependenciesToCheck)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("groupId", dependency.getGroupId());
                jsonObject.put("artifactId", dependency.getArtifactId());
                jsonObject.put("version", dependency.getVersion());
                jsonObject.put("type", "dependencies");
                invalidDeps.add(jsonObject);
            }
        }
        return invalidDeps;
    }

    /**
     * 解析并返回bom定义的所有依赖，返回map: groupId:artifactId -> dependency
     */
    private Map<String, Dependency> resolveDependenciesInBom(Artifact artifact) throws ComponentLookupException, ExpressionEvaluationException, ProjectBuildingException {
        Map<String, Dependency> dependenciesInBom = Maps.newHashMap();

        // The BOM is built as a Maven project from the repositories looked up in handleArtifacts,
        // so the built model is read rather than raw XML; a repeated groupId:artifactId keeps the
        // last entry.
        MavenProject bomProject = mavenProjectBuilder.buildFromRepository(artifact, remoteRepositories, localRepository);
        List<Dependency> dependencies = bomProject.getDependencyManagement().getDependencies();
        for (Dependency d : dependencies) {
            dependenciesInBom.put(String.format("%s:%s", d.getGroupId(), d.getArtifactId()), d);
        }
        return dependenciesInBom;
    }

    /**
     * 判断项目中的依赖与bom中的定义是否一致(不在bom中的依赖视为一致)
     */
    private boolean isDependencyEqualsInBom(Dependency d, Map<String, Dependency> dependencies) {
        // A dependency missing from the BOM counts as equal, so only dependencies that the BOM
        // also defines can fail. Each listed attribute must match exactly, and two nulls compare
        // equal. An empty or missing scope on either side counts as compile. Example: project x:y
        // 1.0 against BOM x:y 1.1 fails on version, and x:y 1.1 scoped test against an unscoped
        // BOM entry fails on scope.
        if (!dependencies.containsKey(String.format("%s:%s", d.getGroupId(), d.getArtifactId()))) {
            return true;
        }
        Dependency bomDep = dependencies.get(String.format("%s:%s", d.getGroupId(), d.getArtifactId()));
        return StringUtils.equals(d.getVersion(), bomDep.getVersion())
                && StringUtils.equals(d.getType(), bomDep.getType())
                && StringUtils.equals(d.getClassifier(), bomDep.getClassifier())
                && StringUtils.equals(Strings.isNullOrEmpty(d.getScope()) ? "compile" : d.getScope(),
                Strings.isNullOrEmpty(bomDep.getScope()) ? "compile" : bomDep.getScope())
                && StringUtils.equals(d.getSystemPath(), bomDep.getSystemPath())
                && StringUtils.equals(d.getOptional(), bomDep.getOptional())
                && exclusionEquals(d.getExclusions(), bomDep.getExclusions());
    }

    /**
     * 对比两组exclusion是否相同
     */
    private boolean exclusionEquals(List<Exclusion> exclusions1, List<Exclusion> exclusions2) {
        // Exclusions compare as groupId:artifactId keys, ignoring order, and the sizes must match
        // first. Example: [a:b, c:d] against [c:d, a:b] is equal, while [a:b, a:b] against [a:b,
        // c:d] fails because c:d has no match.
        if (exclusions1.size() != exclusions2.size()) {
            return false;
        }

        Set<String> e1 = Sets.newHashSet();
        for (Exclusion exclusion : exclusions1) {
            e1.add(String.format("%s:%s", exclusion.getGroupId(), exclusion.getArtifactId()));
        }

        for (Exclusion exclusion : exclusions2) {
            String es = String.format("%s:%s", exclusion.getGroupId(), exclusion.getArtifactId());
            if (e1.contains(es)) {
                // Removing each match stops one key from satisfying two entries of the second
                // list.
                e1.remove(es);
            } else {
                return false;
            }
        }

        return e1.size() == 0;
    }

    /**
     * 解析并返回pom文件dependencyManagement中所有依赖，返回map: groupId:artifactId -> dependency
     */
    private Map<String, Node> resolveDependenciesInPom(File file) throws EnforcerRuleException {
        // Reads the raw XML, so values keep any ${...} placeholder as written; fetchBom resolves
        // those itself. Child elements are matched by local name. An entry lacking groupId or
        // artifactId dereferences null, and that error is rethrown as an EnforcerRuleException. A
        // repeated key keeps the last node.
        HashMap<String, Node> dependenciesInBom = Maps.newHashMap();

        SAXReader reader = new SAXReader();
        try {
            // 禁止加载外部实体
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document doc = reader.read(file);
            List<Node> dependencies = doc.selectNodes("/project/*[local-name()='dependencyManagement']/*[local-name()='dependencies']/*[local-name()='dependency']");
            for (Node dependency : dependencies) {
                String groupId = dependency.selectSingleNode("*[local-name()='groupId']").getStringValue();
                String artifactId = dependency.selectSingleNode("*[local-name()='artifactId']").getStringValue();
                dependenciesInBom.put(String.format("%s:%s", groupId, artifactId), dependency);
            }
        } catch (Exception e) {
            throw new EnforcerRuleException("解析bom文件出错:", e);
        }

        return dependenciesInBom;
    }

    /**
     * 从dependencyManagement中获取bom定义，并校验其type与scope
     */
    private Artifact fetchBom(Map<String, Node> depsDefInManagement) throws EnforcerRuleException {
        // Returns null when no management entry has the configured BOM coordinates, which makes
        // handleArtifacts skip the comparison. Version, type and scope must all be present, and
        // each may contain a placeholder. Type and scope must then resolve to pom and import, or
        // the rule fails.
        String bomString = String.format("%s:%s", bomGroupId, bomArtifactId);
        if (!depsDefInManagement.containsKey(bomString)) {
            return null;
        }
        Node bomNode = depsDefInManagement.get(bomString);
        Node versionNode = bomNode.selectSingleNode("*[local-name()='version']");
        Node typeNode = bomNode.selectSingleNode("*[local-name()='type']");
        Node scopeNode = bomNode.selectSingleNode("*[local-name()='scope']");
        // This absolute path is evaluated against the whole document holding the BOM node.
        // Placeholders therefore resolve from the properties of the pom that declared the import,
        // which may be an ancestor's pom rather than the current project's.
        List<Node> properties = bomNode.selectNodes("/project/*[local-name()='properties']/*");
        if (versionNode == null || typeNode == null || scopeNode == null) {
            throw new EnforcerRuleException(String.format("请为bom %s 定义version, type, scope属性.", bomString));
        }
        String bomVersion = parseWithProperties(versionNode.getStringValue(), properties);
        String bomType = parseWithProperties(typeNode.getStringValue(), properties);
        String bomScope = parseWithProperties(scopeNode.getStringValue(), properties);
        if (!"pom".equals(bomType) || !"import".equals(bomScope)) {
            throw new EnforcerRuleException(String.format("请定义bom %s 的type为'pom', scope为'import'.", bomString));
        }

        // The artifact carries the resolved version and is what resolveDependenciesInBom builds
        // from.
        return artifactFactory.createArtifact(bomGroupId, bomArtifactId, bomVersion, bomScope, bomType);
    }

    /**
     * 解析配置文件中是否使用了变量 如: ${bom.version}
     */
    private String parseWithProperties(String stringValue, List<Node> properties) throws EnforcerRuleException {
        // The greedy pattern finds one placeholder, the last one: for 1.${a}-${b} only b is looked
        // up, and 1.${a}- is kept as written. Property names are the element names of the direct
        // children of properties. Example: ${bom.version} with bom.version set to 2.0 gives 2.0,
        // and v${x}-SNAPSHOT with x set to 1 gives v1-SNAPSHOT, because the prefix and suffix are
        // kept.
        Matcher matcher = Pattern.compile("(.*)\\$\\{(.*)}(.*)").matcher(stringValue);
        if (!matcher.matches()) {
            return stringValue;
        }

        String param = matcher.group(2);
        Map<String, String> props = Maps.newHashMap();
        for (Node property : properties) {
            if (property != null) {
                props.put(property.getName(), property.getStringValue());
            }
        }
        // An undefined property fails the rule instead of passing the placeholder through.
        if (!props.containsKey(param)) {
            throw new EnforcerRuleException("解析bom信息出错: 未在当前pom解析到变量" + param);
        }
        return String.format("%s%s%s", matcher.group(1), props.get(param), matcher.group(3));
    }

    /**
     * 获取当前bom最后一个release版本
     */
    private String getLatestBomVersion(String bomGroupId, String bomArtifactId, String nexusUrl, Log log) throws EnforcerRuleException {
        String releaseBomVersion = null;
        final String metadataUrl = String.format("%s/%s/%s/maven-metadata.xml", nexusUrl, bomGroupId.replace(".", "/"), bomArtifactId);
        SAXReader reader = new SAXReader();
        try {
            // 禁止加载外部实体
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document doc = reader.read(metadataUrl);
            Node node = doc.selectSingleNode("/metadata/versioning/release");
            releaseBomVersion = node.getStringValue();
        } catch (DocumentException e) {
            log.debug("读取bom metadata文件出错:", e);
        } catch (SAXException e) {
            log.debug("读取bom metadata文件出错:", e);
        }
        return releaseBomVersion;
    }

    /**
     * 通过api接口检查bom规则
     */
    private void checkBomRules(JSONArray invalidDeps, Artifact supom, Artifact bom, String javaVersion, String springFrameworkVersion, Log log, EnforcerRuleHelper helper, MavenProject project) throws EnforcerRuleException, ExpressionEvaluationException {
        // The configured remote URL and branch go to GitUtil, and its results replace the fields,
        // so the judge receives whatever GitUtil returns.
        srcRoot = GitUtil.fetchRemoteUrl(srcRoot);
        branchName = GitUtil.fetchRemoteBranch(branchName);

        String packaging = (String) helper.evaluate("${project.packaging}");
        // A missing packaging is treated as jar.
        if (packaging == null) {
            packaging = "jar";
        }
        // The module name is the base directory with the startup working directory prefix removed
        // and the leading separator dropped; jar projects always send an empty name. Example:
        // working directory /w and a war module at /w/web give /web, then web.
        String moduleName = project.getBasedir().getPath().replace(baseDir, "");
        if ("jar".equals(packaging)) {
            moduleName = "";
        }
        if (!moduleName.isEmpty()) {
            moduleName = moduleName.substring(1);
        }
        log.debug("moduleName:" + moduleName);
        String url = String.format("%s/api/standard/tcbom/judge", tcShadowApiUrl);

        // Response status 0 with data.status true logs success and returns, while data.status
        // false throws and fails the rule. A non-zero status or a RuleAPIException is only logged
        // at debug level, and control falls through to the policy below.
        try {
            JSONObject jsonObject = callBomAPI(url, packaging, srcRoot, branchName, moduleName, supom, bom, javaVersion, springFrameworkVersion, invalidDeps, log);
            int status = jsonObject.getIntValue("status");
            if (0 == status) {
                JSONObject data = jsonObject.getJSONObject("data");
                JSONArray content = data.getJSONArray("content");
                // Each content item is logged at its own level; items with any other level are
                // dropped.
                for (Object object : content) {
                    JSONObject contentItem = (JSONObject) object;
                    String level = contentItem.getString("level");
                    String errormsg = contentItem.getString("errormsg");
                    if ("warning".equals(level)) {
                        LogUtil.warn(log, "[requireBom] " + errormsg, logFormat);
                    } else if ("error".equals(level)) {
                        LogUtil.errorWithoutException(log, "[requireBom] " + errormsg, logFormat);
                    }
                }

                boolean pass = data.getBoolean("status");
                if (pass) {
                    LogUtil.info(log, "Rule requireBom : check ok", logFormat);
                    return;
                } else {
                    throw new EnforcerRuleException("Rule requireBom : failed.");
                }
            } else {
                LogUtil.debug(log, "调用规则校验接口返回异常，返回信息如下:" + jsonObject.toJSONString(), logFormat);
            }
        } catch (RuleAPIException e) {
            LogUtil.debug(log, "调用规则校验接口返回异常:" + e.getMessage(), logFormat);
        }

        // This point is reached only after a failed call or a non-zero status. In the warning
        // branch the method returns normally, so handleArtifacts records the run as passed.
        if (apiFailOnError) {
            String msg = String.format("调用%s检查bom规则出错或超时,根据策略,本次检查失败退出.", url);
            LogUtil.error(log, msg, logFormat);
        } else {
            String msg = String.format("调用%s检查bom规则出错或超时,根据策略,本次检查跳过bom规则检查.", url);
            LogUtil.warn(log, msg, logFormat);
        }
    }

    /**
     * 调用bom规则校验接口
     */
    private JSONObject callBomAPI(String url, String packaging, String gitRoot, String branchName, String moduleName, Artifact supom, Artifact bom, String javaVersion, String springFrameworkVersion, JSONArray invalidDeps, Log log) throws RuleAPIException {
        // Sends all findings as one JSON POST and returns the parsed body. The scope field is a
        // fixed value, and a null parent or BOM is sent as an empty JSON object. Every failure
        // ends as a RuleAPIException, because the catch also wraps the RuleAPIException thrown for
        // a non-200 code.
        Closer closer = Closer.create();
        try {
            JSONObject data = new JSONObject();
            data.put("packaging", packaging);
            data.put("src_root", gitRoot);
            data.put("input_rev", branchName);
            data.put("scope", "qunar");
            data.put("module_name", moduleName);
            data.put("invalid_deps", invalidDeps);
            data.put("deploy_type", deployType);
            data.put("supom", supom != null ? DepUtil.artifactToJSONObject(supom) : new JSONObject());
            data.put("bom", bom != null ? DepUtil.artifactToJSONObject(bom) : new JSONObject());
            data.put("javaVersion", javaVersion);
            data.put("springFrameworkVersion", springFrameworkVersion);

            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setDoOutput(true);
            // The connection must open within 5 seconds; reading then waits up to apiTimeout
            // seconds, 30 by default.
            conn.setConnectTimeout(5 * 1000);
            conn.setReadTimeout(apiTimeout * 1000);
            // Writer and reader are registered with the Closer, so the finally block closes both
            // on every path; an IOException while closing is ignored.
            OutputStreamWriter writer = closer.register(new OutputStreamWriter(conn.getOutputStream(), Charsets.UTF_8));
            String requestBody = data.toString();
            writer.write(requestBody);
            writer.flush();
            log.debug(url + "接口request:" + requestBody);

            // The body is read before the status code is checked. HttpURLConnection.getInputStream
            // throws IOException for 4xx and 5xx responses, so those errors reach the catch before
            // the status check.
            InputStreamReader reader = closer.register(new InputStreamReader(conn.getInputStream(), Charsets.UTF_8));
            String responseText = CharStreams.toString(reader);
            log.debug(url + "接口response:" + responseText);

            int statusCode = conn.getResponseCode();
            if (200 != statusCode) {
                throw new RuleAPIException(String.format("调用规则校验接口失败, code:%s, ret:%s", statusCode, responseText));
            }

            return JSONObject.parseObject(responseText);
        } catch (Exception e) {
            throw new RuleAPIException("调用规则校验接口失败:", e);
        } finally {
            try {
                closer.close();
            } catch (IOException e) {
            }
        }
    }


    /**
     * 初始化参数
     */
    private void initParams(EnforcerRuleHelper helper) throws ExpressionEvaluationException {
        // Refreshes every configurable field from the build's parameters, passing each field's
        // current value to the lookup; srcRoot and branchName are replaced again later in
        // checkBomRules.
        shouldIskip = EnforcerUtil.generateParamValue(helper, "requireBom_skip", shouldIskip);
        logFormat = EnforcerUtil.generateParamValue(helper, "log_format_info", logFormat);
        level = EnforcerUtil.generateParamValue(helper, "requireBom_level", level);
        bomGroupId = EnforcerUtil.generateParamValue(helper, "requireBom_bomGroupId", bomGroupId);
        bomArtifactId = EnforcerUtil.generateParamValue(helper, "requireBom_bomArtifactId", bomArtifactId);
        baseDepGroupId = EnforcerUtil.generateParamValue(helper, "requireBom_baseDepGroupId", baseDepGroupId);
        baseDepArtifactId = EnforcerUtil.generateParamValue(helper, "requireBom_baseDepArtifactId", baseDepArtifactId);
        nexusUrl = EnforcerUtil.generateParamValue(helper, "requireBom_nexusUrl", nexusUrl);
        supomGroupId = EnforcerUtil.generateParamValue(helper, "requireBom_supomGroupId", supomGroupId);
        supomArtifactId = EnforcerUtil.generateParamValue(helper, "requireBom_supomArtifactId", supomArtifactId);
        wikiUrl = EnforcerUtil.generateParamValue(helper, "requireBom_wikiUrl", wikiUrl);
        recordBomVersion = EnforcerUtil.generateParamValue(helper, "requireBom_recordBomVersion", recordBomVersion);
        deployType = EnforcerUtil.generateParamValue(helper, "bds_deployType", deployType);
        tcShadowApiUrl = EnforcerUtil.generateParamValue(helper, "rule_tc_shadow_api_url", tcShadowApiUrl);
        apiTimeout = EnforcerUtil.generateParamValue(helper,"rule_api_timeout",apiTimeout);
        apiFailOnError = EnforcerUtil.generateParamValue(helper,"rule_api_fail_on_error",apiFailOnError);
        srcRoot = EnforcerUtil.generateParamValue(helper,"git_src_root",srcRoot);
        branchName = EnforcerUtil.generateParamValue(helper,"git_branch_name",branchName);
    }

    public String getCacheId() {
        // The cache id reflects only the skip flag.
        return "" + shouldIskip;
    }

    public boolean isCacheable() {
        // No cached result is reused, so the rule runs on every build.
        return false;
    }

    public boolean isResultValid(EnforcerRule enforcerRule) {
        // Any earlier result is treated as stale.
        return false;
    }
}
