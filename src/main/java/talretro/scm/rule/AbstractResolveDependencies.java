/*
 * Builds the project's dependency tree, gathers the artifacts in it into a set and passes that set
 * to the subclass's handleArtifacts. The tree builder and resolver come from the helper's
 * component lookups. The project and the repositories come from its expression evaluation. The
 * resolver and repositories are kept in fields so that a subclass can call resolveArtifacts from
 * inside handleArtifacts, which makes doExecute the call that must come first. A failed lookup, a
 * failed evaluation or an unbuildable tree is rethrown as EnforcerRuleException, so the rule fails
 * before the subclass is reached.
 */
package talretro.scm.rule;

import com.alibaba.fastjson.JSONArray;

import talretro.scm.rule.dependency.CustomDependencyNodeVisitor;

import java.io.StringWriter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.repository.ArtifactRepository;
import org.apache.maven.artifact.resolver.ArtifactResolver;
import org.apache.maven.enforcer.rule.api.EnforcerRuleException;
import org.apache.maven.enforcer.rule.api.EnforcerRuleHelper;
import org.apache.maven.project.MavenProject;
import org.apache.maven.shared.dependency.tree.DependencyNode;
import org.apache.maven.shared.dependency.tree.DependencyTreeBuilder;
import org.apache.maven.shared.dependency.tree.DependencyTreeBuilderException;
import org.codehaus.plexus.component.configurator.expression.ExpressionEvaluationException;
import org.codehaus.plexus.component.repository.exception.ComponentLookupException;

/**
 * Base for rules that look at the project's dependencies. It builds the dependency tree, collects
 * every artifact in it and hands the set to the subclass.
 */
public abstract class AbstractResolveDependencies extends AbstractEnforcerRule {

    /**
     * Null until doExecute assigns it; resolveArtifacts needs it set.
     */
    private ArtifactResolver artifactResolver;
    private ArtifactRepository localRepository;
    /**
     * Taken from the project.remoteArtifactRepositories expression and passed with the local
     * repository on every resolve.
     */
    private List<ArtifactRepository> remoteRepositories;

    @Override
    protected void doExecute(EnforcerRuleHelper helper) throws EnforcerRuleException {
        DependencyTreeBuilder treeBuilder;
        MavenProject project;
        try {
            treeBuilder = (DependencyTreeBuilder) helper.getComponent(DependencyTreeBuilder.class);
            artifactResolver = (ArtifactResolver) helper.getComponent(ArtifactResolver.class);
        } catch (ComponentLookupException e) {
            throw new EnforcerRuleException("Unable to lookup component: ", e);
        }
        try {
            project = (MavenProject) helper.evaluate("${project}");
            localRepository = (ArtifactRepository) helper.evaluate("${localRepository}");
            // Unchecked cast: whatever the expression yields is used as the repository list.
            remoteRepositories = (List<ArtifactRepository>) helper.evaluate("${project.remoteArtifactRepositories}");
        } catch (ExpressionEvaluationException e) {
            throw new EnforcerRuleException("Unable to lookup an expression " + e.getLocalizedMessage(), e);
        }

        // A set, so equal artifacts reached through more than one path in the tree are kept once.
        Set<Artifact> artifacts = new HashSet<Artifact>();
        try {
            DependencyNode rootNode = treeBuilder.buildDependencyTree(project, localRepository, null);
            // The visitor fills artifacts; the StringWriter and JSONArray given to it are not
            // kept, so only the set is used afterwards.
            rootNode.accept(new CustomDependencyNodeVisitor(new StringWriter(), new JSONArray(), artifacts, false));
        } catch (DependencyTreeBuilderException e) {
            throw new EnforcerRuleException("Could not build dependency tree " + e.getLocalizedMessage(), e);
        }
        // Runs only once every lookup and the tree build have succeeded.
        handleArtifacts(helper, artifacts);
    }

    /**
     * Receives the set gathered from the tree; a subclass may call resolveArtifacts on its
     * members.
     */
    protected abstract void handleArtifacts(EnforcerRuleHelper helper, Set<Artifact> artifacts) throws EnforcerRuleException;

    /**
     * Resolves the artifact's file from the local repository and the project's remote ones.
     */
    protected void resolveArtifacts(Artifact artifact) throws EnforcerRuleException {
        try {
            // Any exception, runtime ones included, is turned into a rule failure naming the
            // artifact.
            artifactResolver.resolve(artifact, remoteRepositories, localRepository);
        } catch (Exception e) {
            throw new EnforcerRuleException("Unable to resolve " + artifact + ": " + e.getLocalizedMessage(), e);
        }
    }
}
