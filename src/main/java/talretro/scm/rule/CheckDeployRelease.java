/*
 * Before deploy, asks the release repository whether the project's artifact already exists by
 * requesting the artifact's path over a plain HTTP connection. doExecute reads its parameters
 * through initParams, skips war packaging, requires a distribution repository, and probes only
 * when that repository's id is releases. A 404 passes. A 200 or any other code only logs a
 * warning, which the base class turns into a WARN entry in its report.
 */
package talretro.scm.rule;

import talretro.scm.rule.util.EnforcerUtil;
import talretro.scm.rule.util.LogUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.repository.ArtifactRepository;
import org.apache.maven.enforcer.rule.api.EnforcerRule;
import org.apache.maven.enforcer.rule.api.EnforcerRuleException;
import org.apache.maven.enforcer.rule.api.EnforcerRuleHelper;
import org.apache.maven.plugin.logging.Log;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.component.configurator.expression.ExpressionEvaluationException;

/**
 * 在deploy阶段之前，检查nexus上是否已经存在
 * RELEASE版本的处理
 */
public class CheckDeployRelease extends AbstractEnforcerRule {

    /**
     * initParams refreshes both fields at the start of each run, passing the current value into
     * EnforcerUtil.generateParamValue.
     */
    private boolean shouldIskip = false;
    private String logFormat = "Example Corp Enforcer Rules";

    @Override
    protected void doExecute(EnforcerRuleHelper helper)
            throws EnforcerRuleException {
        Log log = helper.getLog();
        try {
            initParams(helper);
            if (!shouldIskip) {
                // get the various expressions out of the helper.
                MavenProject project = (MavenProject) helper.evaluate("${project}");
                String packaging = (String) helper.evaluate("${project.packaging}");

                //判断packaging，如果packaging是war包，直接返回
                if (packaging != null && "war".equals(packaging)) {
                    LogUtil.debug(log, "Packaging type is war which will not be uploaded to nexus. Skip checking existing version.", logFormat);
                    return;
                }

                Artifact artifact = project.getArtifact();
                ArtifactRepository artifactRepo = project.getDistributionManagementArtifactRepository();
                // Without a distribution repository there is nothing to probe; the outer handler
                // catches only expression errors, so this exception fails the rule.
                if ( artifactRepo == null)
                {
                    throw new EnforcerRuleException( "未定义distributionManagement." );
                }

                String repositoryUrl = artifactRepo.getUrl();
                String path = artifactRepo.pathOf(artifact);
                String id = artifactRepo.getId();
                // Only a repository whose id is exactly releases is checked; any other id ends the
                // rule without a message at the return below.
                if(id.equals("releases")) {
                    // The address is the repository URL plus the repository's layout path for the
                    // artifact, joined by a single slash.
                    String releaseUrl = repositoryUrl + "/" + path;
                    try{
                        URL url = new URL(releaseUrl);
                        URLConnection urlConnection = url.openConnection();
                        HttpURLConnection httpUrlConnection = (HttpURLConnection) urlConnection;
                        // 5*60*1000 milliseconds gives five-minute connect and read timeouts.
                        httpUrlConnection.setConnectTimeout(5*60*1000);
                        httpUrlConnection.setReadTimeout(5*60*1000);
                        httpUrlConnection.connect();
                        int code = httpUrlConnection.getResponseCode();
                        httpUrlConnection.getResponseMessage();
                        httpUrlConnection.disconnect();
                        LogUtil.info(log, "Accessing " + url, logFormat);
                        // A 404 means no release with these coordinates exists yet, which is the
                        // passing case.
                        if (code == 404) {
                            LogUtil.info(log, "RELEASE version check ok", logFormat);
                            return;
                        } else if (code == 200) {
                            // A 200 means the release already exists; this only warns and does not
                            // throw, so the build continues with a WARN report entry.
                            LogUtil.warn(log, url + " already exist!",logFormat);
                        } else {
                            String msg = String.format("Access Failed : %s : %s.", code, url);
                            LogUtil.warn(log, msg, logFormat);
                        }
                    }catch (Exception e){
                        throw new EnforcerRuleException("请确认pom的properties中是否定义了release.repo或者release.repo的地址是否配置正确, Example Corp用户请参考http://wiki.example/pages/viewpage.action?pageId=126140185", e);
                    }
                }
                return;
            }
            else{
                LogUtil.info(log, "Rule checkDeployRelease : SKIPPED", logFormat);
            }
        } catch (ExpressionEvaluationException e) {
            throw new EnforcerRuleException("Unable to retrieve the project.", e);
        }
    }
    private void initParams(EnforcerRuleHelper helper) throws ExpressionEvaluationException {//获取插件的参数信息
        shouldIskip = EnforcerUtil.generateParamValue(helper, "checkDeployRelease_skip", shouldIskip);
        logFormat = EnforcerUtil.generateParamValue(helper, "log_format_info", logFormat);
    }

    @Override
    public boolean isCacheable() {
        return false;
    }

    @Override
    public boolean isResultValid( EnforcerRule rule ) {
        return false;
    }

    /**
     * isCacheable returns false, so this id only renders the skip flag as true or false.
     */
    @Override
    public String getCacheId() {
        return "" + shouldIskip;
    }


}
