/* Host stand-in: a perspective (user mode): a name, a description and a tree of action groups. */
package com.nomagic.magicdraw.usermodes;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class UserMode {
    private String name;
    private String description;
    private final List<UserModeActionGroup> groups = new ArrayList<>();

    public UserMode(String name, String description, UserModeActionGroup... groups) {
        this.name = name;
        this.description = description;
        this.groups.addAll(List.of(groups));
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** A top-level group by name, or null. */
    public UserModeActionGroup getUserModeActionGroup(String name) {
        return groups.stream().filter(g -> g.getGroupName().equals(name)).findFirst().orElse(null);
    }

    public List<UserModeActionGroup> getUserModeActionGroups() {
        return groups;
    }

    /** A deep copy. */
    @Override
    public UserMode clone() {
        return fromJson(toJson());
    }

    JSONObject toJson() {
        JSONArray array = new JSONArray();
        groups.forEach(g -> array.put(g.toJson()));
        return new JSONObject().put("name", name).put("description", description == null ? "" : description).put("groups", array);
    }

    static UserMode fromJson(JSONObject json) {
        UserMode mode = new UserMode(json.getString("name"), json.getString("description"));
        json.getJSONArray("groups").forEach(g -> mode.groups.add(UserModeActionGroup.fromJson((JSONObject) g)));
        return mode;
    }
}
