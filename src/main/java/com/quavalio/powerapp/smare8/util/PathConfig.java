package com.quavalio.powerapp.smare8.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Where each path key ("\"home_path\"" and the like) stands in the raw settings answer.
 */
public class PathConfig {

    private static final PathConfig instance = new PathConfig();

    private Map<String, Integer> pathIndexMap = new HashMap<>();

    public static PathConfig getInstance() {
        return instance;
    }

    public void setPathIndexMap(Map<String, Integer> pathIndexMap) {
        this.pathIndexMap = pathIndexMap;
    }
}
