package com.quaririx.telexapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the tests ask of the backend stand-in (stubs/backend.py): the codes it "sent" by SMS, its
 * settings file, and accounts made ready through its REST calls.
 */
final class Backend {

    static final String SERVICE = "http://localhost:8765/api/v1/";
    private static final File RUN = new File("stubs/run");
    private static final Gson GSON = new Gson();

    private Backend() {
    }

    /**
     * A login nobody used yet.
     */
    static String newLogin(String prefix) {
        return prefix + Long.toString(System.currentTimeMillis() % 100000000L, 36) + (int) (Math.random() * 1000);
    }

    /**
     * The last verification code the stand-in sent to the phone.
     */
    static String smsCode(String phone) throws IOException {
        List<String> lines = Files.readAllLines(new File(RUN, "backend.log").toPath(), StandardCharsets.UTF_8);
        Pattern pattern = Pattern.compile("SMS to " + Pattern.quote(phone) + ": code (\\d+)");
        String code = null;
        for (String line : lines) {
            Matcher matcher = pattern.matcher(line);
            if (matcher.find()) {
                code = matcher.group(1);
            }
        }
        assertNotNull("no SMS to " + phone, code);
        return code;
    }

    /**
     * Writes the stand-in's settings (backend.json), or removes them when null.
     */
    static void settings(String json) throws IOException {
        File file = new File(RUN, "backend.json");
        if (json == null) {
            file.delete();
        } else {
            Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Makes the account (and its XMPP account) and verifies its phone, as the app's sign-in would.
     */
    static void verifiedAccount(String login, String password, String phone) throws IOException {
        String token = post("auth", "{\"login\":\"" + login + "\",\"password\":\"" + password + "\"}").get("token").getAsString();
        post("verify/phone", "{\"token\":\"" + token + "\",\"phone\":\"" + phone + "\"}");
        JsonObject result = post("verify/code", "{\"token\":\"" + token + "\",\"code\":\"" + smsCode(phone) + "\"}");
        assertEquals("VALIDATED", result.get("result").getAsString());
    }

    private static JsonObject post(String path, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVICE + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        out.write(body.getBytes(StandardCharsets.UTF_8));
        out.close();
        assertEquals(200, connection.getResponseCode());
        InputStream in = connection.getInputStream();
        String answer = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        return GSON.fromJson(answer, JsonObject.class);
    }
}
