/*
 * Runs mvn validate as a child process in the bom-project test directory, with the rule API URL
 * pointed at an HttpServer on a free localhost port. The handler records each JSON request. It
 * answers status true unless some invalid_deps item has type dependencies, and it lists every item
 * as an error or warning entry carrying its artifactId. Each test then checks the recorded
 * requests, the combined Maven output and the bomVersion file the run leaves in the project
 * directory. validate adds the fixed options to the test's own ones, and run keeps the output in a
 * field for the assertions.
 */
package talretro.scm.rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.io.CharStreams;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs RequireBom through Maven itself on src/test/resources/bom-project, against a bom rule API
 * on localhost that fails a project for each dependency that differs from the bom.
 */
public class RequireBomIT {

    /**
     * Resolved against the working directory, so the test is expected to run from the module root
     * after resources are copied to target/test-classes.
     */
    private final File project = new File("target/test-classes/bom-project");
    /**
     * One entry per API call, so its size shows how many calls a run made; JUnit makes a new
     * instance per test, so each test starts with an empty list.
     */
    private final List<JSONObject> requests = new ArrayList<>();
    private HttpServer server;
    private String output;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/api/standard/tcbom/judge", exchange -> {
            JSONObject request = JSONObject.parseObject(
                    read(exchange.getRequestBody()));
            requests.add(request);
            JSONArray content = new JSONArray();
            boolean pass = true;
            for (Object dep : request.getJSONArray("invalid_deps")) {
                // Only type dependencies marks a differing dependency; a dependencyManagement item
                // gives a warning entry and leaves pass true.
                boolean differs = "dependencies".equals(((JSONObject) dep).getString("type"));
                // One differing item is enough to make pass false for the whole request.
                pass &= !differs;
                JSONObject item = new JSONObject();
                item.put("level", differs ? "error" : "warning");
                item.put("errormsg", ((JSONObject) dep).getString("artifactId"));
                content.add(item);
            }
            JSONObject data = new JSONObject();
            data.put("status", pass);
            data.put("content", content);
            JSONObject answer = new JSONObject();
            answer.put("status", 0);
            answer.put("data", data);
            byte[] body = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Needs the maven.home and rules.version system properties; without them the command names a
     * path that does not exist.
     */
    private int validate(String... settings) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("maven.home") + "/bin/mvn", "-B", "validate",
                "-Drules.version=" + System.getProperty("rules.version"),
                "-Denforcer.tc.shadow.api.url=http://localhost:" + server.getAddress().getPort(),
                "-Denforcer.requireBom.recordBomVersion=true"));
        command.addAll(Arrays.asList(settings));
        return run(command.toArray(new String[0]));
    }

    private int run(String... command) throws Exception {
        // Merging stderr into stdout lets one read drain both, and reading to the end before
        // waitFor keeps the child from blocking on a full pipe.
        Process process = new ProcessBuilder(command).directory(project).redirectErrorStream(true).start();
        output = read(process.getInputStream());
        System.out.println(output);
        // Returns Maven's exit code; 0 means the build and the rule passed.
        return process.waitFor();
    }

    private static String read(InputStream in) throws IOException {
        return CharStreams.toString(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    private String bomVersion() throws Exception {
        // The file holds bomVersion=<version> and pass=<true|false> on separate lines.
        return new String(Files.readAllBytes(new File(project, "bomVersion").toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void sendsTheBomAndItsRedeclarationsAndPasses() throws Exception {
        // A git repository with an origin remote and a branch whose merge setting names it, so the
        // request carries src_root and input_rev; the empty commit gives the new branch a HEAD.
        run("git", "init", "-q");
        run("git", "checkout", "-q", "-b", "feature/bom");
        run("git", "-c", "user.name=it", "-c", "user.email=it@localhost", "commit", "-q", "--allow-empty", "-m", "it");
        run("git", "remote", "add", "origin", "https://git.example/app.git");
        run("git", "config", "branch.feature/bom.merge", "refs/heads/feature/bom");
        assertEquals(0, validate());

        JSONObject request = requests.get(0);
        assertEquals("https://git.example/app.git", request.getString("src_root"));
        assertEquals("feature/bom", request.getString("input_rev"));
        assertEquals("{\"groupId\":\"org.junit\",\"artifactId\":\"junit-bom\",\"version\":\"5.10.2\"}",
                request.getJSONObject("bom").toJSONString());
        JSONArray invalid = request.getJSONArray("invalid_deps");
        // Only junit-jupiter-engine is sent, as a dependencyManagement item, so the API answers
        // with a warning and the build passes.
        assertEquals(1, invalid.size());
        assertEquals("junit-jupiter-engine", invalid.getJSONObject(0).getString("artifactId"));
        assertEquals("dependencyManagement", invalid.getJSONObject(0).getString("type"));
        assertTrue(output.contains("[WARNING] [Example Corp Enforcer Rules] [requireBom] junit-jupiter-engine"));
        assertTrue(output.contains("[INFO] [Example Corp Enforcer Rules] Rule requireBom : check ok"));
        assertEquals("bomVersion=5.10.2\npass=true", bomVersion());

        // Naming an artifact the project lacks skips the rule without calling the API, so requests
        // still holds only the first call.
        assertEquals(0, validate("-Denforcer.requireBom.baseDepArtifactId=junit-jupiter-none"));
        assertTrue(output.contains("Rule requireBom : SKIPPED"));
        assertEquals(1, requests.size());
    }

    @Test
    public void failsWhenADependencyDiffersFromTheBom() throws Exception {
        // The params.version property is expected to set junit-jupiter-params to 5.10.0 against
        // the bom's 5.10.2, which the API treats as differing.
        assertNotEquals(0, validate("-Dparams.version=5.10.0"));

        JSONObject differs = requests.get(0).getJSONArray("invalid_deps").getJSONObject(1);
        assertEquals("junit-jupiter-params", differs.getString("artifactId"));
        assertEquals("5.10.0", differs.getString("version"));
        assertEquals("dependencies", differs.getString("type"));
        assertTrue(output.contains("[ERROR] [Example Corp Enforcer Rules] [requireBom] junit-jupiter-params"));
        assertTrue(output.contains("Rule requireBom : failed."));
        // The file is written with pass=false even though the build failed.
        assertEquals("bomVersion=5.10.2\npass=false", bomVersion());
    }
}
