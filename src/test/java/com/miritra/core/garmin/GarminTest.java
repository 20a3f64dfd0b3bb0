/*
 * Tests how finished-match reports from a watch are parsed, stored and answered, and how wire
 * messages are encoded. GarminFinishedRecord parses a report built by report and gives it an id
 * taken from its content and owner. GarminReportStore keeps records and tombstones on a Disk and
 * writes only through compareAndWrite, so a store with a stale view fails instead of overwriting.
 * GarminImportReceipt.receive runs the store and turns its outcome, or a failed write, into a
 * result, and GarminWireMessage must refuse anything that is not a small, shallow JSON map.
 */
package com.miritra.core.garmin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.Test;

public class GarminTest {
    /**
     * Every record in these tests belongs to this owner, and the record id depends on it.
     */
    private static final UUID WATCH = GarminAndroidDevice.reportOwner(165_001L);
    /**
     * A finished record of two 30-minute periods with one home goal in period 1. Each broken case
     * below changes one field of it.
     */
    private static final String RECORD = "\"record\":{\"phase\":\"finished\",\"period\":2,\"age\":12,\"north\":false,"
            + "\"minutes\":30,\"break\":5,\"frozen\":1800,\"revision\":3,\"start\":1000,\"finished\":5000,"
            + "\"events\":[{\"kind\":\"goal\",\"team\":\"home\",\"period\":1,\"seconds\":600,\"recordedAt\":1200}]}";

    private static byte[] report(String transfer, String record) {
        return ("{\"schemaVersion\":2,\"kind\":\"garminFinishedMatch\",\"transferID\":\"" + transfer + "\","
                + record + "}").getBytes(StandardCharsets.UTF_8);
    }

    /** A disk in memory that can be changed behind the store's back. */
    private static class Memory implements GarminReportStore.Disk {
        /**
         * null models a disk that holds no history at all.
         */
        byte[] bytes;

        /**
         * Arrays are copied in both directions, so neither the store nor the test can change the
         * other's bytes later.
         */
        @Override public byte[] read() { return bytes == null ? null : bytes.clone(); }
        @Override public void compareAndWrite(byte[] expected, byte[] replacement) throws IOException {
            // Refusing any write whose expected bytes differ from what is held is how a store with
            // a stale view is caught.
            if (!java.util.Arrays.equals(expected, bytes)) throw new IOException("Garmin history changed");
            bytes = replacement.clone();
        }
    }

    @Test
    public void reportsHaveStableIdsAndBadOnesAreRefused() throws Exception {
        GarminFinishedRecord record = new GarminFinishedRecord(report("a".repeat(32), RECORD), WATCH);
        // Same record, but with reordered keys, a different transferID and an unknown extra field.
        String reordered = "{ \"transferID\":\"" + "b".repeat(32) + "\", \"kind\":\"garminFinishedMatch\", "
                + RECORD + ", \"schemaVersion\":2, \"extra\":1}";
        GarminFinishedRecord again = new GarminFinishedRecord(reordered.getBytes(StandardCharsets.UTF_8), WATCH);
        // The id and the normalized payload ignore key order, extra fields and the transferID, but
        // not the owner.
        assertEquals(record.id, again.id);
        assertArrayEquals(record.normalizedPayload(), again.normalizedPayload());
        assertNotEquals(record.id, new GarminFinishedRecord(report("a".repeat(32), RECORD),
                GarminAndroidDevice.reportOwner(2L)).id);
        // score(true) counts the single home goal.
        assertEquals(1, record.score(true));
        assertEquals(null, record.homeColor);
        String[] broken = {RECORD.replace("\"minutes\":30", "\"minutes\":31"),
                RECORD.replace("\"seconds\":600", "\"seconds\":1801").replace("\"period\":1,", "\"period\":2,"),
                RECORD.replace("\"phase\":\"finished\"", "\"phase\":\"playing\""),
                RECORD.replace("\"break\":5", "\"break\":7"),
                RECORD.replace("\"north\":false", "\"north\":0")};
        for (String bad : broken) {
            assertThrows(IllegalArgumentException.class, () -> new GarminFinishedRecord(report("a".repeat(32), bad), WATCH));
        }
        // Anything after the JSON object is refused, even a second valid object.
        byte[] trailing = (new String(report("a".repeat(32), RECORD), StandardCharsets.UTF_8) + " {}").getBytes(StandardCharsets.UTF_8);
        assertThrows(IllegalArgumentException.class, () -> new GarminFinishedRecord(trailing, WATCH));
        // An input of 8193 bytes is refused.
        assertThrows(IllegalArgumentException.class, () -> new GarminFinishedRecord(new byte[8193], WATCH));
    }

    @Test
    public void theStoreSavesOnceKeepsTombstonesAndComparesBeforeWriting() throws Exception {
        Memory disk = new Memory();
        GarminReportStore store = new GarminReportStore(disk);
        byte[] payload = report("c".repeat(32), RECORD);
        // The model name is stored trimmed.
        assertEquals(GarminReportStore.Outcome.saved, store.accept(payload, WATCH, " Forerunner 165 "));
        assertEquals("Forerunner 165", store.reports().get(0).modelName());
        // The same payload sent again is a duplicate, and a null model name is allowed here.
        assertEquals(GarminReportStore.Outcome.duplicate, store.accept(payload, WATCH, null));
        UUID id = store.reports().get(0).record().id;
        // A second store on the same disk deletes the record. The random id matches nothing and is
        // not kept as a tombstone.
        GarminReportStore other = new GarminReportStore(disk);
        other.delete(Set.of(id, UUID.randomUUID()));
        assertEquals(Set.of(id), other.deletedIDs());
        // The first store's view is now stale, so its write fails the compare and throws instead
        // of overwriting the deletion.
        assertThrows(IOException.class, () -> store.accept(payload, WATCH, "Forerunner 165"));
        store.reload();
        // After reload, the tombstone makes the same payload report deleted instead of being saved
        // again.
        assertEquals(GarminReportStore.Outcome.deleted, store.accept(payload, WATCH, "Forerunner 165"));
        assertEquals(List.of(), new GarminReportStore(disk).reports());
        assertThrows(IOException.class, () -> store.accept(report("d".repeat(32), RECORD.replace("\"revision\":3", "\"revision\":4")), WATCH, " "));
        // Losing the history bytes entirely, or replacing them with four bytes that are not a
        // store, gives an IOException on reload and on construction.
        disk.bytes = null;
        assertThrows(IOException.class, store::reload);
        disk.bytes = new byte[] {1, 2, 3, 4};
        assertThrows(IOException.class, () -> new GarminReportStore(disk));
    }

    @Test
    public void receiptsAnswerEveryResultAndRetryWhenSavingFails() throws Exception {
        GarminReportStore store = new GarminReportStore(new Memory());
        byte[] payload = report("e".repeat(32), RECORD);
        // receive turns each store Outcome into a receipt naming the transfer and the result.
        assertEquals(new GarminImportReceipt("e".repeat(32), "saved"), GarminImportReceipt.receive(payload, WATCH, "FR165", store));
        assertEquals("duplicate", GarminImportReceipt.receive(payload, WATCH, "FR165", store).result());
        // When every write fails, receive answers retry instead of throwing.
        Memory failing = new Memory() {
            @Override public void compareAndWrite(byte[] expected, byte[] replacement) throws IOException {
                throw new IOException("disk full");
            }
        };
        assertEquals("retry", GarminImportReceipt.receive(payload, WATCH, "FR165", new GarminReportStore(failing)).result());
        // An upper-case transferID is refused outright rather than answered with a receipt.
        assertThrows(IllegalArgumentException.class, () -> GarminImportReceipt.receive(report("E".repeat(32), RECORD), WATCH, "FR165", store));
        // Only known result words are allowed.
        assertThrows(IllegalArgumentException.class, () -> new GarminImportReceipt("e".repeat(32), "lost"));
        assertEquals("{\"schemaVersion\":2,\"kind\":\"garminImportResult\",\"transferID\":\"" + "e".repeat(32)
                + "\",\"result\":\"saved\"}", new String(new GarminImportReceipt("e".repeat(32), "saved").encode(), StandardCharsets.UTF_8));
    }

    @Test
    public void wireMessagesAreBoundedJson() throws Exception {
        // A null inside a list is written as null.
        assertEquals("{\"a\":[1,true,null]}", new String(GarminWireMessage.encode(
                Map.of("a", java.util.Arrays.asList(1, true, null))), StandardCharsets.UTF_8));
        // Only a map may be the top-level value.
        assertThrows(IllegalArgumentException.class, () -> GarminWireMessage.encode(List.of(1)));
        assertThrows(IllegalArgumentException.class, () -> GarminWireMessage.encode(Map.of("a", Double.NaN)));
        assertThrows(IllegalArgumentException.class, () -> GarminWireMessage.encode(Map.of(1, "a")));
        Object deep = "x";
        // Nine nested maps wrap the string. The result is copied into nine because the lambda
        // needs an effectively final variable.
        for (int i = 0; i < 9; i++) deep = Map.of("k", deep);
        Object nine = deep;
        assertThrows(IllegalArgumentException.class, () -> GarminWireMessage.encode(nine));
        // The key, quotes and braces add 8 bytes to the 8,190-character value, so this message
        // would be 8,198 bytes long.
        assertThrows(IllegalArgumentException.class, () -> GarminWireMessage.encode(Map.of("a", "x".repeat(8_190))));
    }
}
