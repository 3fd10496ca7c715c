/*
 * Holds a user's name, uuid and database id; only the name has a setter, the other two are
 * read-only here.
 */
package dalveza.portfolio.server.dto;

/**
 * A user of the server.
 */
public class User {
    private String name;
    private String uuid;
    private Long dbId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUuid() {
        return uuid;
    }

    public Long getDbId() {
        return dbId;
    }
}
