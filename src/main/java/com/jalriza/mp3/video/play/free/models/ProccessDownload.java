package com.jalriza.mp3.video.play.free.models;

/**
 * The converter's answer to "getStatusVideo" (read with Gson): { "result": { "status": ... } }.
 */
public class ProccessDownload {
    /**
     * Gson leaves this null when the answer has no result object.
     */
    private Result result;

    public Result getResult() {
        return result;
    }

    public static class Result {
        private String status;

        public String getStatus() {
            return status;
        }
    }
}
