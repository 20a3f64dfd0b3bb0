package com.miritra.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.Test;

public class ArchiveTest {
    private static Match finished(String home) {
        return Match.create(home, "Owls", 12, 30, 5, false, 1_000L).start(2_000L)
                .record(Match.Kind.GOAL, true, 3_000L).finish(4_000L);
    }

    /** An archive in an older format: version 1 has no anchor and no colours, 2 adds the anchor. */
    private static byte[] older(int version, Match match) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0x544C0000 | version);
        out.writeInt(1);
        out.writeUTF(match.id); out.writeUTF(match.home); out.writeUTF(match.away);
        out.writeInt(match.age); out.writeInt(match.minutes); out.writeInt(match.breakMinutes);
        out.writeBoolean(match.northAtlantic); out.writeInt(match.period); out.writeInt(match.revision);
        out.writeUTF(match.phase.name()); out.writeLong(match.startedAt); out.writeLong(match.frozenElapsed);
        out.writeLong(match.updatedAt);
        out.writeInt(match.events.size());
        for (Match.Event event : match.events) {
            out.writeUTF(event.id()); out.writeUTF(event.kind().name()); out.writeBoolean(event.home());
            out.writeInt(event.period()); out.writeLong(event.elapsed()); out.writeLong(event.at());
        }
        if (version == 2) out.writeBoolean(false);
        out.writeInt(0);
        return bytes.toByteArray();
    }

    @Test
    public void everyVersionDecodesAndEncodingIsStable() throws Exception {
        Match match = finished("Hawks");
        for (int version = 1; version <= 2; version++) {
            Archive old = Archive.decode(older(version, match));
            assertEquals(TeamColor.BLUE, old.matches.get(0).homeColor);
            assertEquals(TeamColor.RED, old.matches.get(0).awayColor);
            assertEquals(1, old.matches.get(0).score(true));
        }
        Match colored = Match.create("Lions", "Bears", 10, 25, 5, false, TeamColor.TEAL, TeamColor.PINK,
                new ClockReading(1, 2, "boot")).start(new ClockReading(3, 4, "boot"));
        Archive archive = Archive.empty().save(match).save(colored).clearFinished();
        Archive decoded = Archive.decode(archive.encode());
        assertEquals(TeamColor.PINK, decoded.current().awayColor);
        assertEquals(new Match.Timing("boot", 4, 0), decoded.current().timing);
        assertEquals(Set.of(match.id), decoded.deleted);
        assertTrue(Arrays.equals(archive.encode(), decoded.encode()));
    }

    @Test
    public void malformedArchivesAreRefused() throws Exception {
        byte[] good = Archive.empty().save(finished("Hawks")).encode();
        byte[] trailing = Arrays.copyOf(good, good.length + 1);
        assertThrows(IOException.class, () -> Archive.decode(trailing));
        byte[] magic = good.clone();
        magic[3] = 9;
        assertThrows(IOException.class, () -> Archive.decode(magic));
        byte[] count = good.clone();
        count[7] = (byte) 201;
        assertThrows(IOException.class, () -> Archive.decode(count));
        assertThrows(IOException.class, () -> Archive.decode(Arrays.copyOf(good, good.length - 3)));
        assertThrows(IOException.class, () -> Archive.decode(new byte[4 * 1024 * 1024 + 1]));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        String id = UUID.randomUUID().toString();
        out.writeInt(0x544C0003); out.writeInt(0); out.writeInt(2); out.writeUTF(id); out.writeUTF(id);
        assertThrows(IOException.class, () -> Archive.decode(bytes.toByteArray()));
    }

    @Test
    public void archiveRulesHoldOnSave() {
        Match running = Match.create("A", "B", 12, 30, 5, false, 0L);
        Archive archive = Archive.empty().save(running);
        assertThrows(IllegalArgumentException.class, () -> archive.save(Match.create("C", "D", 12, 30, 5, false, 0L)));
        Match later = running.start(10L);
        Archive saved = archive.save(later);
        assertThrows(IllegalArgumentException.class, () -> saved.save(running));
        Match done = later.finish(20L);
        Archive cleared = saved.save(done).clearFinished();
        assertEquals(List.of(), cleared.matches);
        assertThrows(IllegalArgumentException.class, () -> cleared.save(done));
        assertThrows(IllegalArgumentException.class, () -> new Archive(List.of(), Set.of("not-a-uuid")));
    }
}
