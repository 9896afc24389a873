package com.jalriza.mp3.video.play.free.models;

/**
 * The converter's answer to "processVideo" and "getDownloadVideoFilename" (read with Gson):
 * { "result": { "dPageId": ... } }.
 */
public class RedirectDownload {
    /**
     * Gson leaves this null when the answer has no result object.
     */
    private Result result;

    public Result getResult() {
        return result;
    }

    public static class Result {
        /**
         * Gson matches by field name, so this field must keep the key's spelling.
         */
        private String dPageId;

        public String getDPageId() {
            return dPageId;
        }
    }
}
