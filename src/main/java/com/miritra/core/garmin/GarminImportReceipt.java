/*
 * Checks a Garmin finished-match report, passes it to a GarminReportStore, and pairs the store's
 * outcome with the report's transfer ticket in a receipt that encodes back to the device as JSON.
 */
package com.miritra.core.garmin;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public record GarminImportReceipt(String transferID, String result) {
    public GarminImportReceipt {
        // The transfer ID must be exactly 32 lowercase hex characters, and the result one of the
        // four listed words.
        if (transferID == null || !transferID.matches("[0-9a-f]{32}") ||
            !Set.of("saved", "duplicate", "deleted", "retry").contains(result)) {
            throw new IllegalArgumentException("Invalid Garmin receipt");
        }
    }

    public byte[] encode() throws JSONException {
        return new JSONObject()
            .put("schemaVersion", 2)
            .put("kind", "garminImportResult")
            .put("transferID", transferID)
            .put("result", result)
            .toString()
            .getBytes(StandardCharsets.UTF_8);
    }

    public static GarminImportReceipt receive(
        byte[] payload,
        UUID deviceID,
        String modelName,
        GarminReportStore store
    ) throws Exception {
        // Built only for validation, so an invalid report throws before the store is touched.
        new GarminFinishedRecord(payload, deviceID);
        // The transfer ticket is read from the raw root, because the normalized record drops it.
        Object value = new JSONObject(new String(payload, StandardCharsets.UTF_8)).get("transferID");
        if (!(value instanceof String transferID) || !transferID.matches("[0-9a-f]{32}")) {
            throw new IllegalArgumentException("Invalid Garmin transfer ticket");
        }
        String result;
        try {
            // The store's result name must be one of the allowed words, or building the receipt
            // below throws.
            result = store.accept(payload, deviceID, modelName).name();
        } catch (Exception unexpected) {
            // Any failure while storing the report is answered with a retry result.
            result = "retry";
        }
        return new GarminImportReceipt(transferID, result);
    }
}
