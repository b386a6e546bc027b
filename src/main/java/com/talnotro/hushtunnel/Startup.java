package com.talnotro.hushtunnel;

import java.util.HashMap;
import java.util.Map;

public interface Startup {

    Map<String, String> installedApps = new HashMap<>();

    void getInstalledPrograms();
}
