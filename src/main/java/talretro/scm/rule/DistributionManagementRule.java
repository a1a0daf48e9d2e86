/*
 * Asks an external rule API whether the project's groupId may deploy to the repository URL
 * declared in its distributionManagement. doExecute refreshes parameters, extracts both values
 * with getGroupIDAndRepositoryURL, posts them through callRuleAPI and judges the reply in
 * checkRuleAPIResponse. Two flags decide what a failure means: apiFailOnError for a call that
 * errors or times out, and failOnError for a reply that rejects the project or cannot be read.
 * When the relevant flag is false, the failure is only logged as a warning.
 */
package talretro.scm.rule;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Strings;

import talretro.scm.rule.exception.RuleAPIException;
import talretro.scm.rule.util.EnforcerUtil;
import talretro.scm.rule.util.LogUtil;

import java.util.HashMap;

import jodd.http.HttpRequest;
import jodd.http.HttpResponse;
import jodd.http.net.SocketHttpConnection;

import org.apache.maven.enforcer.rule.api.EnforcerRule;
import org.apache.maven.enforcer.rule.api.EnforcerRuleException;
import org.apache.maven.enforcer.rule.api.EnforcerRuleHelper;
import org.apache.maven.model.DeploymentRepository;
import org.apache.maven.model.DistributionManagement;
import org.apache.maven.plugin.logging.Log;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.component.configurator.expression.ExpressionEvaluationException;

public class DistributionManagementRule extends AbstractEnforcerRule {

  private Log log;
  private String logFormat = "Example Corp Enforcer Rules";

  /**
   * Defaults that initParams may replace on each run; apiTimeout is in seconds, and apiUrl has no
   * default.
   */
  private boolean shouldIskip = false;
  private int apiTimeout = 30;
  private boolean apiFailOnError = true;
  private String apiUrl;
  private boolean failOnError = true;
  private String url;

  @Override
  protected void doExecute(EnforcerRuleHelper helper) throws EnforcerRuleException {
    Log log = helper.getLog();
    // This first test sees the value left by any earlier run of this instance, so the refreshed
    // value is tested again after initParams.
    if (!shouldIskip) {
      try {

        initParams(helper);
        if (shouldIskip) {
          LogUtil.info(log, "Rule DistributionManagementRule SKIPPED", logFormat);
          return;
        }

        String[] groupIDAndRepositoryURL = getGroupIDAndRepositoryURL(helper);
        String groupID = groupIDAndRepositoryURL[0];
        String repositoryURL = groupIDAndRepositoryURL[1];

        HttpResponse response;
        try {
          response = callRuleAPI(
              groupID,
              repositoryURL,
              log);
        } catch (RuleAPIException e) {
          // url was set by callRuleAPI before the request was attempted, so the message names the
          // endpoint that was called.
          if (apiFailOnError) {
            String msg = String.format("调用 %s 出错或超时,根据策略,本次检查失败.", url);
            throw new EnforcerRuleException(msg);
          } else {
            String msg = String.format("调用 %s 出错或超时,根据策略,本次检查跳过.", url);
            LogUtil.warn(log, msg, logFormat);
            return;
          }
        }

        try {
          checkRuleAPIResponse(response, log);
          return;
        } catch (RuleAPIException e) {
          if (failOnError) {
            throw new EnforcerRuleException(e.getMessage());
          } else {
            LogUtil.warn(log, e.getMessage(), logFormat);
            return;
          }
        }
      } catch (Exception e) {
        // This also catches the EnforcerRuleExceptions thrown above, so every failure surfaces as
        // "[ERROR] [logFormat] message" built from the inner message.
        throw new EnforcerRuleException(String.format("[ERROR] [%s] %s", logFormat, e.getMessage()));
      }
    } else {
      LogUtil.info(log, "Rule DistributionManagementRule SKIPPED", logFormat);
    }
  }

  /**
   * Returns {groupId, repository URL}. A missing distributionManagement, a missing repository or
   * an empty URL fails, and any other exception, such as a failed evaluation, is rewrapped keeping
   * only its message.
   */
  private String[] getGroupIDAndRepositoryURL(EnforcerRuleHelper helper)
      throws EnforcerRuleException {
    try {
      MavenProject mavenProject = (MavenProject) helper.evaluate("${project}");
      DistributionManagement distributionManagement = mavenProject.getDistributionManagement();
      if (distributionManagement == null) {
        throw new EnforcerRuleException("Distribution Management can not be blank");
      }
      DeploymentRepository deploymentRepository = distributionManagement.getRepository();
      if (deploymentRepository == null) {
        throw new EnforcerRuleException("Repository can not be blank");
      }
      String repositoryURL = deploymentRepository.getUrl();
      if (Strings.isNullOrEmpty(repositoryURL)) {
        throw new EnforcerRuleException("Repository URL can not be blank");
      }

      String groupID = mavenProject.getGroupId();
      return new String[]{groupID, repositoryURL};
    } catch (Exception e) {
      throw new EnforcerRuleException(e.getMessage());
    }
  }

  /**
   * Three levels must all pass: HTTP 200, a JSON body whose status is 0, and a data object whose
   * status is true; a 200 reply with status 0 and data.status false fails with the data's content
   * text.
   */
  private void checkRuleAPIResponse(HttpResponse response, Log log) throws RuleAPIException {
    try {
      int statusCode = response.statusCode();
      if (statusCode != 200) {
        String message = String
            .format("Call Rule API Failed, Status: %s, Body: %s", statusCode, response.bodyText());
        throw new RuleAPIException(message);
      } else {
        JSONObject responseBody = JSONObject.parseObject(response.bodyText());
        int status = responseBody.getIntValue("status");
        if (status != 0) {
          String message = String.format("Call Rule API Failed, Status: %s, Body: %s", statusCode,
              responseBody.get("message"));
          throw new RuleAPIException(message);
        } else {
          JSONObject data = responseBody.getJSONObject("data");
          boolean pass = data.getBoolean("status");
          if (!pass) {
            String message = String.format("DistributionManagementRule FAILED: %s", data.get("content"));
            throw new RuleAPIException(message);
          } else {
            LogUtil.info(log, "Rule DistributionManagementRule : check ok", logFormat);
          }
        }
      }
    } catch (Exception e) {
      throw new RuleAPIException(e.getMessage());
    }
  }

  private HttpResponse callRuleAPI(String groupID, String repositoryURL, Log log)
      throws RuleAPIException {
    // The JSON body has two keys, group_id and repository_url.
    HashMap<String, String> requestBodyHashMap = new HashMap<>();
    requestBodyHashMap.put("group_id", groupID);
    requestBodyHashMap.put("repository_url", repositoryURL);

    String requestBody = JSON.toJSONString(requestBodyHashMap);
    url = String.format("%s/api/distribution_management_rule/enforce", apiUrl);
    SocketHttpConnection connection = null;
    try {
      HttpRequest request = HttpRequest.post(url).bodyText(requestBody, "application/json", "utf-8");
      request.open();
      connection = (SocketHttpConnection) request.httpConnection();
      // The socket read timeout is set after open and before send; the default of 30 gives 30000
      // ms.
      connection.getSocket().setSoTimeout(apiTimeout * 1000);
      LogUtil.debug(log, "Request:\n" + request, logFormat);
      HttpResponse response = request.send().charset("utf-8");
      LogUtil.debug(log, "Response:\n" + response, logFormat);
      return response;
    } catch (Exception e) {
      // The connection is closed here only on failure; on success the response is returned to the
      // caller.
      if (connection != null) {
        connection.close();
      }
      throw new RuleAPIException(e.getMessage());
    }
  }

  private void initParams(EnforcerRuleHelper helper) throws ExpressionEvaluationException {
    // logFormat is read first, so even the skip message after initParams uses the configured tag.
    logFormat = EnforcerUtil.generateParamValue(helper, "log_format_info", logFormat);
    shouldIskip = EnforcerUtil
        .generateParamValue(helper, "distributionManagementRule_skip", shouldIskip);
    failOnError = EnforcerUtil
        .generateParamValue(helper, "distributionManagementRule_fail_on_error", failOnError);
    apiFailOnError = EnforcerUtil
        .generateParamValue(helper, "rule_api_fail_on_error", apiFailOnError);
    apiTimeout = EnforcerUtil.generateParamValue(helper, "rule_api_timeout", apiTimeout);
    apiUrl = EnforcerUtil.generateParamValue(helper, "rule_api_url", apiUrl);
  }

  @Override
  public boolean isCacheable() {
    return false;
  }

  @Override
  public boolean isResultValid(EnforcerRule rule) {
    return false;
  }

  /**
   * isCacheable returns false, so this id only renders the skip flag.
   */
  @Override
  public String getCacheId() {
    return "" + shouldIskip;
  }
}
