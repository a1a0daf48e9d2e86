package talretro.scm.rule.vi;

import com.google.common.base.Strings;

import talretro.scm.rule.util.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.maven.enforcer.rule.api.EnforcerRuleException;
import org.apache.maven.plugin.logging.Log;

public class ViPluginValidUtil {

    private static final String IGNITE_PREFIX = "@Ignite" ;

    private static final String IGNITE_REG = "^@Ignite\\s?\\(.*?\\).*";

    private static final String IGNITE_REG_CONTENT = "^@Ignite\\s?\\((.*?)\\).*";

    private static final Pattern p_ignite = Pattern.compile(IGNITE_REG);

    /**
     * start with @Ignite,
     * at most one whitespace is allowed between @Ignite and (
     * captures the content between ( and the first )
     */
    private static final Pattern p_ignite_inner_content = Pattern.compile(IGNITE_REG_CONTENT);

    /**
     * check all java files that changed.
     *
     * @throws EnforcerRuleException
     * @return list of failure java files.
     */
    public static List<String> validateJavaFiles(List<File> javaFiles, Log log, String logFormat,
                                                 Set<String> whiteListPlugins) throws EnforcerRuleException {
        // Only file names are collected, not paths.
        List<String> failFileList = new ArrayList<>();
        // Null or empty input gives an empty list.
        if(javaFiles != null && javaFiles.size() > 0) {
            for(File f : javaFiles) {
                if(! validateJavaFiles(f, log, logFormat, whiteListPlugins)) {
                    failFileList.add(f.getName());
                }
            }
        }
        return failFileList;
    }

    /**
     * check single java file that has changed.
     *
     * @param javaFile
     * @param log
     * @param logFormat
     * @throws EnforcerRuleException
     * @return is the java file valid own.
     */
    public static boolean validateJavaFiles(File javaFile, Log log, String logFormat,
                                            Set<String> whiteListPlugins)
            throws EnforcerRuleException {

        // Trimmed annotation lines are joined here without separators.
        StringBuilder sb = new StringBuilder(200);

        try (BufferedReader reader = new BufferedReader(new FileReader(javaFile))) {

            String line = null;
            boolean appendStart = false, leftBracket = false;
            boolean hasIgnite = false;
            // Only the first @Ignite in the file is examined, because reading stops once it is
            // gathered.
            while ((line = reader.readLine()) != null) {
                line = line.trim();

                // A one-line annotation is checked at once. Otherwise the following lines are
                // appended until a ) appears after a (.
                if(line.startsWith(IGNITE_PREFIX)) {
                    sb.append(line);
                    appendStart = true;
                    if(p_ignite.matcher(line).matches()) {
                        // find right plugin, check sub fields.
                        hasIgnite = true;
                        break;
                    } else {
                        // judge left ( have in first line.
                        if(line.contains("(")) {
                            leftBracket = true;
                        }
                        continue;
                    }
                } else if(appendStart) {
                    // On a continuation line, a ( counts only when the line starts with it.
                    sb.append(line);

                    // judge left ( have in current line.
                    if(line.startsWith("(")) {
                        leftBracket = true;
                    }

                    // match right ) if left ( have been matched,
                    //  end this plugin if hava ) in current line.
                    if(leftBracket && line.contains(")")) {
                        appendStart = false;
                        break;
                    }
                }
            }

            // With no @Ignite, or when the file ends before the closing ), the text fails the
            // pattern and the file passes.
            String content = sb.toString();
            if(hasIgnite || p_ignite.matcher(content).matches()) {
                return checkContainMustField(content, whiteListPlugins);
            }
        } catch (Exception e) {
            // A read failure stops the build through the throwing error call instead of marking
            // the file invalid.
            LogUtil.error(log, "Rule checkViPlugin : read source file error", logFormat);
        }

        return true;
    }

    /**
     * check fields that must be included in vi plugin.
     *
     * @param line
     * @return
     */
    private static boolean checkContainMustField(String line, Set<String> whiteListPlugins) {
        Map<String, String> map = parseFieldString2Map(line);

        // A whitelisted id skips the required-field check entirely.
        if(whiteListPlugins.contains(map.get("id"))) {
            return true;
        } else {
            for(String field : ViPluginConstant.MUST_FIELDS) {
                // A field given as empty quotes, e.g. bu="", counts as missing.
                if(!map.containsKey(field) || Strings.isNullOrEmpty(map.get(field))) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * parse inner fields in @Ignite plugin to map.
     *
     * @param line
     * @return
     */
    private static Map<String, String> parseFieldString2Map(String line) {
        Map<String, String> map = new HashMap<>();
        Matcher matcher = p_ignite_inner_content.matcher(line);
        if(matcher.find()) {
            // Example: @Ignite(id="a", bu=x) gives id→a and bu→x. Segments without = or with an
            // empty key are dropped. Splitting at the first = keeps any later = inside the value.
            String[] fields = matcher.group(1).split(",");
            for(String field : fields) {
                String[] kv = field.split("=", 2);
                if(kv.length >= 2) {
                    String key = kv[0].trim();
                    String value = kv[1].trim();
                    // Only one pair of surrounding double quotes is removed.
                    if(value != null
                            && value.startsWith("\"") && value.endsWith("\"")) {
                        value = value.substring(1, value.length() - 1);
                    }
                    if(! Strings.isNullOrEmpty(key)) {
                        map.put(key, value);
                    }
                }
            }
        }

        return map;
    }
}
