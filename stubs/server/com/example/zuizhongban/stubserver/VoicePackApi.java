// Part of the stand-in backend (StubServer): the voice-pack REST API that voice/ (VoicePackRepository,
// VoicePackConfig.getApiUrl(path)) talks to. Data: stubs/data/voice_packs.json; audio is generated.
//
// Shapes (all JSON UTF-8; "url"/"cover" are absolute URLs on this server; duration in milliseconds):
//   GET api/health                      -> {"status":"ok","packs":3,"time":1700000000000}
//   GET api/voice-packs                 -> [ Pack, ... ]            (bare array, no voices inside)
//        Pack  = {"name":"funny","title":"搞笑语音","description":"…",
//                 "cover":"http://…/img/pack_funny.png","count":3}
//   GET api/voice-packs/{name}          -> Pack + "voices":[ Voice, ... ]
//        unknown pack or voice: HTTP 404 {"code":404,"success":false,"error":"语音包或语音不存在","msg":…}
//        Voice = {"id":"funny-1","name":"哈哈哈","url":"http://…/api/voice-packs/funny/funny-1.wav",
//                 "duration":500,"packName":"funny"}
//   GET api/voice-packs/{name}/{id}.wav -> audio/wav (0.5 s tone, PCM16 mono 22050 Hz)
package com.example.zuizhongban.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;

import static com.example.zuizhongban.stubserver.StubServer.obj;

final class VoicePackApi {
    static final int VOICE_MILLIS = 500;
    private final JsonArray packs;

    VoicePackApi(JsonArray packs) {
        this.packs = packs;
    }

    /** The JSON answer for api/health or api/voice-packs*, or null once the audio is sent. */
    JsonElement handle(StubRequest req, String base) throws IOException {
        String p = req.path;
        JsonArray all = new JsonArray();
        for (JsonElement e : packs) all.add(summary(e.getAsJsonObject(), base));
        switch (p) {
            case "api/health": return obj("status", "ok", "packs", packs.size(), "time", System.currentTimeMillis());
            case "api/voice-packs": return all;
            default: break;
        }
        String[] parts = p.substring(Math.min(p.length(), "api/voice-packs/".length())).split("/");
        for (JsonElement e : packs) {
            JsonObject pack = e.getAsJsonObject(), detail = summary(pack, base);
            if (parts.length > 2 || !parts[0].equals(pack.get("name").getAsString())) continue;
            JsonArray list = new JsonArray();
            for (JsonElement v : pack.getAsJsonArray("voices")) {
                JsonObject voice = v.getAsJsonObject();
                list.add(voice(pack, voice, base));
                if (parts.length == 2 && parts[1].equals(voice.get("id").getAsString() + ".wav")) {
                    byte[] tone = StubAudio.tone(voice.get("freq").getAsDouble(), VOICE_MILLIS, 22050);
                    StubServer.send(req.exchange, 200, "audio/wav", tone);
                    return null;
                }
            }
            detail.add("voices", list);
            if (parts.length == 1) return detail;
        }
        throw new StubServer.Refusal(404, "语音包或语音不存在");
    }

    private static JsonObject summary(JsonObject pack, String base) {
        return obj("name", pack.get("name"), "title", pack.get("title"), "description", pack.get("description"),
                "cover", base + pack.get("cover").getAsString(), "count", pack.getAsJsonArray("voices").size());
    }

    private static JsonObject voice(JsonObject pack, JsonObject v, String base) {
        String packName = pack.get("name").getAsString();
        return obj("id", v.get("id"), "name", v.get("name"), "url", base + "api/voice-packs/" + packName + "/"
                + v.get("id").getAsString() + ".wav", "duration", VOICE_MILLIS, "packName", packName);
    }
}
