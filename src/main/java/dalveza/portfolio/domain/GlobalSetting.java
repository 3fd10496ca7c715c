/*
 * Each constant carries the string key under which the setting is stored, and getName returns that
 * key rather than the constant's own name.
 */
package dalveza.portfolio.domain;

/**
 * Server-wide settings, each read under its name.
 */
public enum GlobalSetting {
    dalvezaAccountSystemId("dalveza.account.system.id");

    private final String name;

    GlobalSetting(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
