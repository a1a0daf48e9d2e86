/*
 * Holds fixed values used by the @Ignite annotation check.
 */
package talretro.scm.rule.vi;

/**
 * define some fixed value.
 *
 */
public class ViPluginConstant {

    public static final String VI_PLUGIN_CHECK_CONF =
            "http://conf.example/pages/viewpage.action?pageId=2038583906";

    public static final String[] MUST_FIELDS = new String[] {
            "bu", "department", "owner", "gitSource", "confLink", "importanceLevel"
    };
}
