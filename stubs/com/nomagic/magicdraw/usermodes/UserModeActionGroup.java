/* Host stand-in: an action group of a perspective, with the ids it hides and those it keeps for expert mode. */
package com.nomagic.magicdraw.usermodes;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class UserModeActionGroup {
    private final String groupName;
    private Set<String> hiddenIDS = new LinkedHashSet<>();
    private Set<String> expertIDS = new LinkedHashSet<>();
    private final List<UserModeActionGroup> children = new ArrayList<>();

    public UserModeActionGroup(String groupName, List<String> expert, UserModeActionGroup... children) {
        this.groupName = groupName;
        expertIDS.addAll(expert);
        this.children.addAll(List.of(children));
    }

    public String getGroupName() {
        return groupName;
    }

    public Collection<String> getHiddenIDS() {
        return hiddenIDS;
    }

    public void setHiddenIDS(Set<String> ids) {
        hiddenIDS = new LinkedHashSet<>(ids);
    }

    public Collection<String> getExpertIDS() {
        return expertIDS;
    }

    public void setExpertIDS(Set<String> ids) {
        expertIDS = new LinkedHashSet<>(ids);
    }

    public List<UserModeActionGroup> getChildren() {
        return children;
    }

    JSONObject toJson() {
        JSONArray kids = new JSONArray();
        children.forEach(c -> kids.put(c.toJson()));
        return new JSONObject().put("name", groupName).put("hidden", hiddenIDS).put("expert", expertIDS).put("children", kids);
    }

    static UserModeActionGroup fromJson(JSONObject json) {
        List<UserModeActionGroup> kids = new ArrayList<>();
        json.getJSONArray("children").forEach(c -> kids.add(fromJson((JSONObject) c)));
        UserModeActionGroup group = new UserModeActionGroup(json.getString("name"), strings(json.getJSONArray("expert")),
                kids.toArray(new UserModeActionGroup[0]));
        group.hiddenIDS.addAll(strings(json.getJSONArray("hidden")));
        return group;
    }

    private static List<String> strings(JSONArray array) {
        List<String> out = new ArrayList<>();
        array.forEach(o -> out.add(o.toString()));
        return out;
    }
}
