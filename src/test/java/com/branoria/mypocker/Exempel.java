/*
 * Runs one recording session from start to end and prints what each side sees; it checks nothing
 * beyond its wait timeouts. A fake microphone and a pass-through AAC encoder are installed first.
 * Then MainActivity is built, listeners are attached to the MypockerLjud plugin, and starta is
 * called and answered by granting the microphone. The queued intent is handed to MypockerTjanst by
 * hand. Counted level and chunk events then drive pausa, fortsatt and stoppa, and the stop intent
 * finally goes to the same service instance.
 */
package com.branoria.mypocker;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaFormat;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Kör appen som dess användare gör: `mvn -q test -Dtest=Exempel`. Robolectric spelar telefonen,
 * den här klassen spelar enheten (mikrofon och kodare), systemet och webblagret.
 */
@RunWith(RobolectricTestRunner.class)
public class Exempel {

    /**
     * Counters bumped by the listeners, which the stub's notifyListeners may run on any thread;
     * atomics let vanta on the test thread read them safely.
     */
    private final AtomicInteger nivaer = new AtomicInteger();
    private final AtomicInteger bitar = new AtomicInteger();

    @Test
    public void kor() throws Exception {
        // The device: a 440 Hz tone at half scale, in real time, and an encoder that passes the PCM through.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Sample index kept across reads, so the sine carries on without a jump from one
            // buffer to the next.
            long prov;

            @Override
            public int readInByteArray(byte[] pcm, int start, int langd, boolean blockerande) {
                // Fills byte pairs as 16-bit little-endian samples, and an odd trailing byte is
                // left unwritten. 16384 is half of the 32768 full scale, and the division by
                // 16000.0 assumes 16000 samples a second.
                for (int i = 0; i + 1 < langd; i += 2, prov++) {
                    short s = (short) (16384 * Math.sin(2 * Math.PI * 440 * prov / 16000.0));
                    pcm[start + i] = (byte) s;
                    pcm[start + i + 1] = (byte) (s >> 8);
                }
                // Sleeps for as long as the bytes would play: langd/2 samples at 16 samples per
                // millisecond is langd/32 ms, so 3200 bytes take 100 ms. An interrupt ends the
                // read with 0 bytes.
                try { Thread.sleep(langd / 32); } catch (InterruptedException e) { return 0; }
                return langd;
            }
        });
        // The codec copies each input block to its output unchanged, with 16384-byte buffers on
        // both sides.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
            new ShadowMediaCodec.CodecConfig(16384, 16384, (in, ut) -> ut.put(in)));

        MainActivity aktivitet = Robolectric.buildActivity(MainActivity.class).setup().get();
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Startad: " + app.getPackageName());

        Plugin ljud = aktivitet.getPlugin("MypockerLjud");
        ljud.addListener("niva", h -> {
            // Prints only the 1st, 6th, 11th and later levels, because count % 5 == 1 only for
            // those.
            if (nivaer.incrementAndGet() % 5 == 1) System.out.printf("niva: rms %.3f%n", h.optDouble("rms"));
        });
        ljud.addListener("bit", h -> {
            bitar.incrementAndGet();
            byte[] data = Base64.decode(h.optString("data"), Base64.NO_WRAP);
            System.out.printf("bit: %d byte, börjar %02x %02x %02x%n", h.optInt("byte"), data[0], data[1], data[2]);
        });
        ljud.addListener("fel", h -> System.out.println("fel: " + h.optString("fel")));

        // The microphone is not granted yet, so starta asks for it and leaves the call unanswered,
        // and anropa prints the waiting text.
        PluginCall starta = anropa(aktivitet, "starta", new JSObject().put("lage", "mote"));
        String[] fragade = shadowOf(aktivitet).getLastRequestedPermission().requestedPermissions;
        System.out.println("Frågar efter: " + String.join(", ", fragade));
        // Granting comes before the answer because the stub's getPermissionState goes by
        // checkSelfPermission, not by the results array passed to the callback.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Request code 0 is the plugin's index in the stub BridgeActivity, so this relies on
        // MypockerLjud being the first registered plugin.
        aktivitet.onRequestPermissionsResult(0, fragade, new int[] { PackageManager.PERMISSION_GRANTED });
        System.out.println("starta: " + starta.getResult());

        // Nothing starts the service by itself here: leverera takes the intent that starta queued
        // and builds the service from it.
        ServiceController<MypockerTjanst> tjanst = leverera(null, app);
        Notification notis = shadowOf(tjanst.get()).getLastForegroundNotification();
        System.out.println("Tjänsten i förgrunden: " + notis.extras.getString(Notification.EXTRA_TITLE));

        // Six levels come before pausing, levels must keep arriving while paused (12 in all), and
        // after fortsatt one chunk and three more levels must come before stopping.
        vanta(() -> nivaer.get() >= 6);
        anropa(aktivitet, "pausa", new JSObject());
        vanta(() -> nivaer.get() >= 12);
        anropa(aktivitet, "fortsatt", new JSObject());
        vanta(() -> bitar.get() >= 1);
        int sedan = nivaer.get();
        vanta(() -> nivaer.get() >= sedan + 3);

        anropa(aktivitet, "stoppa", new JSObject());
        // Delivers the stop intent to the same controller, so the shadow shows stopSelf and the
        // removed notification on the instance that went to the foreground.
        leverera(tjanst, app);
        System.out.println("Tjänsten stoppad: " + shadowOf(tjanst.get()).isStoppedBySelf()
            + ", notisen borta: " + shadowOf(tjanst.get()).isForegroundStopped());
    }

    /** Webblagrets del: anropar pluginen och skriver ut svaret. */
    private static PluginCall anropa(MainActivity aktivitet, String metod, JSObject data) {
        PluginCall anrop = new PluginCall(data);
        aktivitet.callPluginMethod("MypockerLjud", metod, anrop);
        // A null result prints as waiting for permission, and a rejected call, whose result is
        // also null, prints the same.
        System.out.println(metod + ": " + (anrop.getResult() != null ? anrop.getResult() : "väntar på tillstånd"));
        return anrop;
    }

    /** Systemets del: lämnar nästa startade intent till tjänsten. */
    private static ServiceController<MypockerTjanst> leverera(ServiceController<MypockerTjanst> tjanst, Application app) {
        // Removes the next queued intent from the shadow application, so each call sees a
        // different one.
        Intent i = shadowOf(app).getNextStartedService();
        System.out.println("Till tjänsten: " + i.getAction());
        // The first delivery builds and creates the service and later ones reuse it; startCommand
        // passes flags 0 and start id 1 every time.
        if (tjanst == null) tjanst = Robolectric.buildService(MypockerTjanst.class, i).create();
        return tjanst.withIntent(i).startCommand(0, 1);
    }

    private static void vanta(BooleanSupplier klart) throws InterruptedException {
        // Polls every 50 ms up to 200 times, about 10 seconds, then checks once more before
        // failing.
        for (int i = 0; i < 200 && !klart.getAsBoolean(); i++) Thread.sleep(50);
        if (!klart.getAsBoolean()) throw new IllegalStateException("väntade förgäves");
    }
}
