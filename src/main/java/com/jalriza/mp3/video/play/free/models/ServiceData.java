/*
 * Gson model of the converter's "validate" reply. Fields are filled by name, so each must keep the
 * exact spelling of its JSON key, including id_process.
 */
package com.jalriza.mp3.video.play.free.models;

/**
 * The converter's answer to "validate" (read with Gson): { "result": {...} }.
 */
public class ServiceData {
    private Result result;

    public Result getResult() {
        return result;
    }

    public static class Result {
        /**
         * A key missing from the reply leaves its field null.
         */
        private String id_process;
        private String serverId;
        private String dPageId;
        private String title;
        private String keyHash;
        private String serverUrl;

        public String getId_process() {
            return id_process;
        }

        public String getServerId() {
            return serverId;
        }

        public String getDPageId() {
            return dPageId;
        }

        public String getTitle() {
            return title;
        }

        public String getKeyHash() {
            return keyHash;
        }

        public String getServerUrl() {
            return serverUrl;
        }
    }
}
