/*
 * Checks the MypockerLjud plugin through the stub bridge, using a fake microphone and an encoder
 * that keeps every output it gives. Setup installs both fakes, builds MainActivity and collects
 * niva, bit and fel events into lists. These lists are thread-safe because the events arrive while
 * the test thread polls them. Tests that need recording grant RECORD_AUDIO through tillat before
 * starta. They read queued service intents in order through nastaTjanst and wait on the lists with
 * vanta, and teardown always sends stoppa.
 */
package com.branoria.mypocker;

import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaFormat;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MypockerLjudTest {

    private MainActivity aktivitet;
    /**
     * Filled by listener callbacks while the test thread reads them, hence copy-on-write lists.
     */
    private final List<Double> nivaer = new CopyOnWriteArrayList<>();
    private final List<JSObject> bitar = new CopyOnWriteArrayList<>();
    private final List<String> fel = new CopyOnWriteArrayList<>();
    /** What the encoder gave, output by output. */
    private final List<byte[]> kodat = new CopyOnWriteArrayList<>();
    /**
     * A test sets this to make the encoder throw with this message; volatile so the test thread's
     * write is seen where the encoder reads it.
     */
    private volatile String kodfel;

    @Before
    public void starta() {
        // Samples of +8191 and -8191 in turn (low bytes 0xFF and 0x01), one block a millisecond.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] pcm, int start, int langd, boolean blockerande) {
                // The pattern restarts at every read, so samples stay aligned only while reads are
                // a multiple of 4 bytes long.
                for (int i = 0; i < langd; i++) pcm[start + i] = new byte[] { -1, 0x1F, 1, -32 }[i % 4];
                // A fixed 1 ms per read, whatever its length.
                LockSupport.parkNanos(1_000_000);
                return langd;
            }
        });
        // Gives the PCM and three more bytes, the last one numbering the output.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(16384, 16384, (in, ut) -> {
            // Throwing inside the codec's conversion is how kodarfelBlirFel makes the encoder
            // fail.
            if (kodfel != null) throw new IllegalStateException(kodfel);
            // Output is the input plus 3 bytes; with the 2058-byte frames checked below, inputs
            // are 2058 - 7 header bytes - 3 = 2048 bytes.
            byte[] ram = new byte[in.remaining() + 3];
            in.get(ram, 0, ram.length - 3);
            // The cast keeps the low 8 bits, so output 256 is numbered 0 again.
            ram[ram.length - 1] = (byte) kodat.size();
            kodat.add(ram);
            ut.put(ram);
        }));
        // setup() runs onCreate, where the stub bridge creates the registered plugins, so
        // getPlugin can find this one.
        aktivitet = Robolectric.buildActivity(MainActivity.class).setup().get();
        Plugin ljud = aktivitet.getPlugin("MypockerLjud");
        ljud.addListener("niva", h -> nivaer.add(h.optDouble("rms")));
        ljud.addListener("bit", bitar::add);
        ljud.addListener("fel", h -> fel.add(h.optString("fel")));
    }

    @After
    public void stoppa() {
        // Ends any recording a test left running, so it does not keep sending events after the
        // test.
        anropa("stoppa", new JSObject());
    }

    @Test
    public void appenRegistrerarPluginen() {
        assertEquals("com.branoria.mypocker", RuntimeEnvironment.getApplication().getPackageName());
        assertTrue(aktivitet.getPlugin("MypockerLjud") instanceof MypockerLjud);
    }

    @Test
    public void startaFragarEfterMikrofonen() {
        PluginCall nekad = anropa("starta", new JSObject());
        // Without tillat the permission is missing, so starta asks for RECORD_AUDIO first and the
        // call stays open until the answer arrives.
        assertEquals(RECORD_AUDIO, shadowOf(aktivitet).getLastRequestedPermission().requestedPermissions[0]);
        aktivitet.onRequestPermissionsResult(0, new String[] { RECORD_AUDIO }, new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals("Mikrofonen nekades", nekad.getError());
        // A refused start queues no service intent.
        assertNull(nastaTjanst());

        PluginCall beviljad = anropa("starta", new JSObject());
        // The shadow grant must precede the answer, since the stub's permission check reads
        // checkSelfPermission rather than the results array.
        tillat();
        aktivitet.onRequestPermissionsResult(0, new String[] { RECORD_AUDIO }, new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals("audio/aac", beviljad.getResult().optString("mimetyp"));
        assertEquals(MypockerTjanst.STARTA, nastaTjanst());
    }

    @Test
    public void startaSvararEnGangOchStoppaAvslutar() {
        tillat();
        // With the permission already held, starta answers at once, and lage defaults to session.
        JSObject svar = anropa("starta", new JSObject()).getResult();
        assertEquals("audio/aac", svar.optString("mimetyp"));
        assertEquals("session", svar.optString("lage"));
        assertEquals(MypockerTjanst.STARTA, nastaTjanst());
        // A second starta while one runs is rejected and queues nothing, as the next intent read
        // is STOPPA.
        assertEquals("Spelar redan in", anropa("starta", new JSObject()).getError());

        assertEquals("audio/aac", anropa("stoppa", new JSObject()).getResult().optString("mimetyp"));
        assertEquals(MypockerTjanst.STOPPA, nastaTjanst());
        // Once stopped, starta is accepted again and echoes the lage it was given.
        assertEquals("mote", anropa("starta", new JSObject().put("lage", "mote")).getResult().optString("lage"));
    }

    @Test
    public void inspelningenSkickarNivaOchHelaAdtsRamar() throws Exception {
        tillat();
        anropa("starta", new JSObject());
        // Two of each ensures at least one chunk is not the last, so the full-size check below
        // actually runs.
        vanta(() -> bitar.size() >= 2 && nivaer.size() >= 2);
        anropa("stoppa", new JSObject());

        // Every level must be 8191/32768, about 0.25, the RMS of samples that are all plus or
        // minus 8191.
        for (double rms : nivaer) assertEquals(8191 / 32768.0, rms, 1e-9);
        ByteArrayOutputStream strom = new ByteArrayOutputStream();
        for (JSObject bit : bitar) {
            byte[] data = Base64.decode(bit.optString("data"), Base64.NO_WRAP);
            assertEquals(data.length, bit.optInt("byte"));
            // 48 frames of 2058 bytes are the first to reach 98304; only the last chunk is smaller.
            if (bit != bitar.get(bitar.size() - 1)) assertEquals(48 * 2058, data.length);
            strom.write(data);
        }
        byte[] alla = strom.toByteArray();
        // Every encoder output must have reached a chunk by the time stoppa returned, each grown
        // by exactly the 7 header bytes.
        assertEquals(kodat.size() * 2058, alla.length);
        for (int r = 0; r < kodat.size(); r++) {
            byte[] ram = Arrays.copyOfRange(alla, r * 2058, (r + 1) * 2058);
            // Mono in the top bits of byte 3, then the length 2058 = 0x80A over bytes 3 to 5.
            assertArrayEquals(new byte[] { -1, (byte) 0xF1, 0x60, 0x41, 0x01, 0x5F, (byte) 0xFC }, Arrays.copyOf(ram, 7));
            // Each frame body must be that encoder output itself, in the same order, so frames are
            // neither reordered nor altered.
            assertArrayEquals(kodat.get(r), Arrays.copyOfRange(ram, 7, 2058));
        }
    }

    @Test
    public void pausaHallerKodarenTomMenNivanGarVidare() {
        tillat();
        anropa("starta", new JSObject());
        // Waits until encoding has begun, so the pause interrupts a running session.
        vanta(() -> !kodat.isEmpty());
        anropa("pausa", new JSObject());
        int fore = nivaer.size();
        // Counting starts only after one more level, so output already underway when pausa ran is
        // not held against the pause.
        vanta(() -> nivaer.size() > fore);
        int kodade = kodat.size();
        int sedan = nivaer.size();
        // Two more levels pass with no new encoder output: levels keep flowing while paused, but
        // nothing is encoded.
        vanta(() -> nivaer.size() > sedan + 1);
        assertEquals(kodade, kodat.size());

        anropa("fortsatt", new JSObject());
        vanta(() -> kodat.size() > kodade);
    }

    @Test
    public void kodarfelBlirFel() {
        // Set before starta so that the first encode throws.
        kodfel = "kodaren dog";
        tillat();
        anropa("starta", new JSObject());
        vanta(() -> !fel.isEmpty());
        assertEquals("kodaren dog", fel.get(0));
        // The start intent is still queued ahead of the stop; the wait below then shows that the
        // session ended itself.
        assertEquals(MypockerTjanst.STARTA, nastaTjanst());
        // nastaTjanst removes one intent per call, so this polls through the queue until a STOPPA
        // arrives.
        vanta(() -> MypockerTjanst.STOPPA.equals(nastaTjanst()));
        kodfel = null;
        // Starting again succeeds, so the failure ended the session instead of leaving it running.
        assertNull(anropa("starta", new JSObject()).getError());
    }

    private PluginCall anropa(String metod, JSObject data) {
        PluginCall anrop = new PluginCall(data);
        aktivitet.callPluginMethod("MypockerLjud", metod, anrop);
        return anrop;
    }

    private void tillat() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO);
    }

    private String nastaTjanst() {
        // Removes the intent it returns from the shadow's queue, and gives null when none is left.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return i == null ? null : i.getAction();
    }

    private static void vanta(BooleanSupplier klart) {
        // Polls every 10 ms and fails the test after 10 seconds.
        long slut = System.currentTimeMillis() + 10_000;
        while (!klart.getAsBoolean()) {
            assertTrue("väntade förgäves", System.currentTimeMillis() < slut);
            LockSupport.parkNanos(10_000_000);
        }
    }
}
