/*
 * Tests two rules against an HttpServer on a free localhost port. A catch-all context answers 200
 * for paths in released and 404 for the rest, serving as the release repository. A second context
 * returns ruleAnswer as the rule API's reply. Both handlers store what they received in
 * lastRequest, which the tests check after each run. setUp points the project's distribution
 * repository and the enforcer.custom.api.url property at the server. closedPortUrl gives a URL
 * where the tests expect no server to listen.
 */
package talretro.scm.rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static talretro.scm.rule.RuleHelper.failure;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import talretro.scm.rule.log.LogLevel;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;

import org.apache.maven.artifact.DefaultArtifact;
import org.apache.maven.artifact.handler.DefaultArtifactHandler;
import org.apache.maven.artifact.repository.ArtifactRepositoryPolicy;
import org.apache.maven.artifact.repository.MavenArtifactRepository;
import org.apache.maven.artifact.repository.layout.DefaultRepositoryLayout;
import org.apache.maven.artifact.versioning.VersionRange;
import org.apache.maven.model.DeploymentRepository;
import org.apache.maven.model.DistributionManagement;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * CheckDeployRelease and DistributionManagementRule against a small server on localhost.
 */
public class HttpRulesTest {

    /**
     * Gives each test a fresh base directory for the project.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private String base;
    private RuleHelper helper;

    /** Paths the repository holds; any other path is 404. */
    private final Set<String> released = new HashSet<>();
    /**
     * Holds the request path for the repository context and the request body for the API context;
     * each request overwrites it, so only the latest call can be checked.
     */
    private String lastRequest;
    private String ruleAnswer;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // HttpServer sends a request to the context with the longest matching path prefix, so this
        // handler gets every path except the rule API's.
        server.createContext("/", exchange -> {
            lastRequest = exchange.getRequestURI().getPath();
            int code = released.contains(lastRequest) ? 200 : 404;
            // A length of -1 sends the status with no body.
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        server.createContext("/api/distribution_management_rule/enforce", exchange -> {
            // The \A delimiter makes the whole body one token; next() fails on an empty body.
            lastRequest = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
            // Each test that runs DistributionManagementRule sets ruleAnswer before the rule
            // posts.
            byte[] body = ruleAnswer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();

        helper = new RuleHelper(tmp.getRoot(), "talretro.app", "app", "1.2.3");
        DistributionManagement dm = new DistributionManagement();
        dm.setRepository(new DeploymentRepository());
        dm.getRepository().setUrl(base + "/releases");
        helper.project.getModel().setDistributionManagement(dm);
        // The rule API base URL; the rule appends its endpoint path to it.
        helper.properties.setProperty("enforcer.custom.api.url", base);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Gives the project a 1.2.3 jar artifact and a release repository at url, which
     * CheckDeployRelease probes.
     */
    private void releaseRepository(String url) {
        helper.project.setArtifact(new DefaultArtifact("talretro.app", "app", VersionRange.createFromVersion("1.2.3"),
                null, "jar", null, new DefaultArtifactHandler("jar")));
        helper.project.setReleaseArtifactRepository(new MavenArtifactRepository("releases", url,
                new DefaultRepositoryLayout(), new ArtifactRepositoryPolicy(), new ArtifactRepositoryPolicy()));
    }

    /**
     * Binds a free port and closes the socket on return, so connections to the returned URL are
     * expected to be refused.
     */
    private static String closedPortUrl() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://localhost:" + socket.getLocalPort();
        }
    }

    @Test
    public void checkDeployReleasePassesUntilTheVersionIsReleased() throws Exception {
        releaseRepository(base + "/releases");
        new CheckDeployRelease().execute(helper);
        // The repository layout turns talretro.app:app:1.2.3 jar into groupId dots as slashes,
        // then artifactId, version and artifactId-version.jar under the repository URL; that path
        // is not in released, so it gets 404 and the check passes.
        assertEquals("/releases/talretro/app/app/1.2.3/app-1.2.3.jar", lastRequest);
        assertTrue(helper.logged(LogLevel.INFO).contains("RELEASE version check ok"));

        // Marking that exact path as released makes the next probe get 200, which the rule reports
        // as a warning.
        released.add(lastRequest);
        new CheckDeployRelease().execute(helper);
        assertTrue(helper.logged(LogLevel.WARN).contains(base + "/releases/talretro/app/app/1.2.3/app-1.2.3.jar already exist!"));

        releaseRepository(closedPortUrl());
        // With no server at the repository URL, the rule fails instead of warning.
        assertTrue(failure(new CheckDeployRelease(), helper).startsWith("请确认pom的properties中是否定义了release.repo"));
    }

    @Test
    public void distributionManagementRulePostsGroupAndUrlAndPassesOnApproval() throws Exception {
        // A top-level status 0 with data.status true is the approval answer.
        ruleAnswer = "{\"status\": 0, \"data\": {\"status\": true, \"content\": \"ok\"}}";
        new DistributionManagementRule().execute(helper);

        // The API handler stored the JSON body: group_id is the project's groupId and
        // repository_url is the distribution repository URL set in setUp.
        JSONObject request = JSONObject.parseObject(lastRequest);
        assertEquals("talretro.app", request.getString("group_id"));
        assertEquals(base + "/releases", request.getString("repository_url"));
        assertTrue(helper.logged(LogLevel.INFO).contains("Rule DistributionManagementRule : check ok"));
    }

    @Test
    public void distributionManagementRuleRejectionFailsOrWarnsByItsSetting() throws Exception {
        ruleAnswer = "{\"status\": 0, \"data\": {\"status\": false, \"content\": \"use the company repository\"}}";
        // By default a rejection throws, with data.content as the reason.
        assertEquals("[ERROR] [Example Corp Enforcer Rules] DistributionManagementRule FAILED: use the company repository",
                failure(new DistributionManagementRule(), helper));

        // Setting this to false turns the same rejection into a WARN line.
        helper.properties.setProperty("enforcer.distributionManagementRule.onerror.fail", "false");
        new DistributionManagementRule().execute(helper);
        assertTrue(helper.logged(LogLevel.WARN).contains("DistributionManagementRule FAILED: use the company repository"));
    }

    @Test
    public void distributionManagementRuleFailsOnAnErrorStatus() throws Exception {
        // A non-zero top-level status still fails the rule, even with
        // enforcer.custom.api.onerror.fail set to false; the message carries the HTTP status and
        // the answer's message field.
        ruleAnswer = "{\"status\": 1, \"message\": \"group_id is required\"}";
        helper.properties.setProperty("enforcer.custom.api.onerror.fail", "false");
        assertTrue(failure(new DistributionManagementRule(), helper)
                .endsWith("Call Rule API Failed, Status: 200, Body: group_id is required"));
    }

    @Test
    public void anUnreachableRuleApiFailsOrIsSkippedByItsSetting() throws Exception {
        String api = closedPortUrl();
        helper.properties.setProperty("enforcer.custom.api.url", api);
        // By default an unreachable API fails the rule, and the message names the full endpoint
        // URL.
        assertTrue(failure(new DistributionManagementRule(), helper)
                .contains("调用 " + api + "/api/distribution_management_rule/enforce 出错或超时,根据策略,本次检查失败."));

        // With the error setting false, the unreachable API only logs a warning and the rule
        // passes.
        helper.properties.setProperty("enforcer.custom.api.onerror.fail", "false");
        new DistributionManagementRule().execute(helper);
        assertTrue(helper.logged(LogLevel.WARN).contains("出错或超时,根据策略,本次检查跳过."));
    }
}
