package talretro.scm.rule.util;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.plugin.logging.Log;

public class DepUtil {

    /**
     * The coordinates of one artifact, under the field names the rule API reads.
     */
    public static JSONObject artifactToJSONObject(Artifact artifact) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("groupId", artifact.getGroupId());
        jsonObject.put("artifactId", artifact.getArtifactId());
        jsonObject.put("version", artifact.getVersion());
        return jsonObject;
    }

    /**
     * Replaces the file's content with the text.
     */
    public static void write(String content, File file, Log log) throws IOException {
        Files.write(content, file, Charsets.UTF_8);
        log.info("write " + file.getPath() + " success");
    }
}
