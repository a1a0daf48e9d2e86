/*
 * Enforcer rule that walks the project's declared repositories and logs, for each one, whether its
 * id equals repositoryId or the default id central. Every outcome, accepted or not, goes through
 * LogUtil.warn with the logFormat label. Only a failure to evaluate ${project} raises
 * EnforcerRuleException, and results are never cached.
 */
package talretro.scm.rule;

import talretro.scm.rule.util.LogUtil;

import java.util.Iterator;
import java.util.List;

import org.apache.maven.enforcer.rule.api.EnforcerRule;
import org.apache.maven.enforcer.rule.api.EnforcerRuleException;
import org.apache.maven.enforcer.rule.api.EnforcerRuleHelper;
import org.apache.maven.model.Repository;
import org.apache.maven.plugin.logging.Log;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.component.configurator.expression.ExpressionEvaluationException;

// 检测repositoryId是否合法
public class requireRepositoryId extends AbstractEnforcerRule{
    // 是否跳过检测，默认false
    private boolean shouldIskip = false;
    // 日志格式，默认组件名
    private String logFormat = "Ctrip Group Enforcer Rules";
    // 要求的Repository id
    private String repositoryId = null;

    // default Repository ID
    private String RepositoryIdDefault = "central";


    @Override
    protected void doExecute(EnforcerRuleHelper helper) throws EnforcerRuleException {
        Log log = helper.getLog();
        // The skip flag is checked before the project is read, so a skipped run never evaluates
        // ${project}.
        if (!shouldIskip) {
            try {
                // get current project
                MavenProject project = (MavenProject) helper.evaluate("${project}");
                // get project artifact id for error output
                String artifactId = project.getArtifactId();
                // get project repositories, id is string
                List<Repository> repositoryList = project.getRepositories();
                // A null list gets one warning and no per-repository lines, while an empty list
                // produces no output at all.
                if(null==repositoryList){
                    LogUtil.warn(log, "[Qunar Enforcer Rules] Repository is null !", logFormat);
                }else{
                    for (Iterator<Repository> i = repositoryList.iterator(); i.hasNext();) {
                        Repository projectRepository = i.next();
                        String id = projectRepository.getId();
                        // A repository passes if its id equals repositoryId or is exactly central;
                        // with repositoryId null, only central passes. Example: with repositoryId
                        // releases, the ids central and releases pass and mirror does not.
                        if(id.equals(repositoryId)||RepositoryIdDefault.equals(id)){
                            LogUtil.warn(log, "[Qunar Enforcer Rules] Repository Id is " + id + " go ahead!", logFormat);
                        }else{
                            LogUtil.warn(log, "[Qunar Enforcer Rules] Repository Id of " + artifactId + ":" + id + "! must be " + repositoryId, logFormat);
                        }
                    }
                }
            } catch ( ExpressionEvaluationException e ) {
                throw new EnforcerRuleException( "[Qunar Enforcer Rules] Unable to retrieve the project.", e );
            }
        }else {
            // This line goes straight to the Maven log, so logFormat is not applied to it.
            log.info( "[Qunar Enforcer Rules] Rule requireRepositoryId : SKIPPED");
        }
    }

    public boolean getshouldIskip() {
        return shouldIskip;
    }
    public String getrepositoryId() {
        return repositoryId;
    }

    @Override
    public String getCacheId() {
        return "0";
    }

    @Override
    public boolean isCacheable(){
        return false;
    }

    @Override
    public boolean isResultValid(EnforcerRule enforcerRule){
        return false;
    }


}
