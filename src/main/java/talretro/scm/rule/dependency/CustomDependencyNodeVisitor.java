/*
 * Visitor for a dependency tree walk that records each node's artifact in a set supplied by the
 * caller. When writing is enabled, it also adds a JSON object per node to deps and prints the node
 * through the serializing superclass.
 */
package talretro.scm.rule.dependency;

import com.alibaba.fastjson.JSONArray;

import talretro.scm.rule.util.DepUtil;

import java.io.Writer;
import java.util.Set;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.shared.dependency.tree.DependencyNode;
import org.apache.maven.shared.dependency.tree.traversal.SerializingDependencyNodeVisitor;

public class CustomDependencyNodeVisitor extends SerializingDependencyNodeVisitor {
    private final JSONArray deps;
    private Set<Artifact> dependencies;
    private boolean shouldWrite;

    public CustomDependencyNodeVisitor(Writer treeWriter, JSONArray deps,
                                       Set<Artifact> dependencies, boolean shouldWriteDeps) {
        super(treeWriter, STANDARD_TOKENS);
        this.deps = deps;
        this.dependencies = dependencies;
        this.shouldWrite = shouldWriteDeps;
    }

    @Override
    public boolean visit(DependencyNode theNode) {
        dependencies.add(theNode.getArtifact());
        boolean visit = true;
        if (shouldWrite) {
            deps.add(DepUtil.artifactToJSONObject(theNode.getArtifact()));
            // The superclass result decides whether children are visited; with writing off, true
            // is returned, so no branch is cut from the walk.
            visit = super.visit(theNode);
        }
        return visit;
    }
}
