/*
 * The stand-in server's platform calls: the platform list and each platform's switches.
 */
package com.ixdalio.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class PlatformHandlers {

    private PlatformHandlers() {
    }

    static void register(StandInServer server) {
        server.register("user/platformIds", r -> {
            JsonArray answer = new JsonArray();
            for (JsonElement element : r.state.list("platforms")) {
                JsonObject platform = element.getAsJsonObject();
                JsonObject row = new JsonObject();
                row.add("id", platform.get("id"));
                row.add("name", platform.get("name"));
                answer.add(row);
            }
            return answer;
        });
        server.register("app/platformConfig", r -> {
            JsonObject platform = r.state.find("platforms", "id", r.require("webPlatformId"));
            if (platform == null) throw new StandInServer.Failure(1, "平台不存在");
            return platform.get("config");
        });
    }
}
