/*
 * Declares a class carrying the Ignite annotation with every field set to a non-empty value.
 */
package talretro.example;

@Ignite(id = "example-plugin",
        bu = "retail", department = "platform", owner = "example-team",
        gitSource = "https://git.example/example.git", confLink = "https://wiki.example/example-plugin",
        importanceLevel = "P2")
public class ExamplePlugin {
}
