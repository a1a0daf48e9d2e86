package talretro.example;

/** The plugin annotation that CheckViPlugin reads. */
public @interface Ignite {
    String id();
    String bu();
    String department();
    String owner();
    String gitSource();
    String confLink();
    String importanceLevel();
}
