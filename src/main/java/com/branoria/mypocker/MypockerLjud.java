/*
 * Records microphone audio as 16 kHz mono PCM, encodes it to AAC with ADTS headers and streams it
 * to JavaScript as Base64 chunks through Capacitor events. starta checks the permission, starts
 * the foreground service and spawns a thread running slinga; stoppa clears kor, waits for that
 * thread and stops the service. The volatile flags kor and pausad are the only link between plugin
 * calls and the recording thread. Listeners get bit events with audio, niva events with loudness
 * and fel events on failure.
 */
package com.branoria.mypocker;

import android.Manifest;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

@CapacitorPlugin(
    name = "MypockerLjud",
    permissions = @Permission(
        alias = "mikrofon",
        strings = { Manifest.permission.RECORD_AUDIO }
    )
)
public class MypockerLjud extends Plugin {

    private static final int FREKVENS = 16000;
    private static final int BITFART = 24000;
    /// Storlek på buntade bitar innan de levereras.
    private static final int BIT_BYTE = 98304;

    // Written by plugin calls and read by the recording thread, hence volatile; true from
    // startaPaRiktigt until stoppa or a loop error clears it.
    private volatile boolean kor = false;
    // While true the loop keeps reading the microphone and sending levels but feeds nothing to the
    // encoder, so paused time is absent from the output.
    private volatile boolean pausad = false;
    private Thread trad;
    private String lage = "session";

    @PluginMethod
    public void starta(PluginCall anrop) {
        if (getPermissionState("mikrofon") != PermissionState.GRANTED) {
            // Capacitor asks the user, then calls efterMikrofon by this name with the same call,
            // so the string must match that method.
            requestPermissionForAlias("mikrofon", anrop, "efterMikrofon");
            return;
        }
        startaPaRiktigt(anrop);
    }

    @PermissionCallback private void efterMikrofon(PluginCall anrop) {
        if (getPermissionState("mikrofon") != PermissionState.GRANTED) {
            anrop.reject("Mikrofonen nekades");
            return;
        }
        startaPaRiktigt(anrop);
    }

    private void startaPaRiktigt(PluginCall anrop) {
        if (kor) { anrop.reject("Spelar redan in"); return; }
        lage = anrop.getString("lage", "session");

        Intent i = new Intent(getContext(), MypockerTjanst.class);
        i.setAction(MypockerTjanst.STARTA);
        // From Android O a service started this way must call startForeground promptly, which
        // MypockerTjanst does for STARTA.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) getContext().startForegroundService(i);
        else getContext().startService(i);

        kor = true;
        pausad = false;
        trad = new Thread(this::slinga, "mypocker-ljud");
        trad.start();

        JSObject svar = new JSObject();
        svar.put("mimetyp", "audio/aac");
        svar.put("lage", lage);
        // Resolves once the thread is launched; a failure to open the microphone or encoder
        // arrives later as a fel event, not a rejection.
        anrop.resolve(svar);
    }

    @PluginMethod public void pausa(PluginCall anrop) { pausad = true; anrop.resolve(); }
    @PluginMethod public void fortsatt(PluginCall anrop) { pausad = false; anrop.resolve(); }

    @PluginMethod
    public void stoppa(PluginCall anrop) {
        kor = false;
        // Waits up to 3 seconds for the loop to send its last chunk and release the microphone and
        // encoder; after the timeout stopping continues anyway, and an interrupt is re-flagged.
        try { if (trad != null) trad.join(3000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        trad = null;

        Intent i = new Intent(getContext(), MypockerTjanst.class);
        i.setAction(MypockerTjanst.STOPPA);
        getContext().startService(i);

        JSObject svar = new JSObject();
        svar.put("mimetyp", "audio/aac");
        anrop.resolve(svar);
    }

    /// Själva inspelnings- och kodningsslingan, med egen AAC-kodare.
    private void slinga() {
        AudioRecord mik = null;
        MediaCodec kodare = null;
        ByteArrayOutputStream hink = new ByteArrayOutputStream(BIT_BYTE + 8192);

        try {
            int minsta = AudioRecord.getMinBufferSize(FREKVENS, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // Four times the platform minimum but at least 16000 bytes (0.5 s of 16-bit mono); a
            // minimum of 1280 gives max(5120, 16000) = 16000, and a negative error code also
            // yields 16000.
            int buffert = Math.max(minsta * 4, FREKVENS);
            mik = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION,
                FREKVENS, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, buffert);
            if (mik.getState() != AudioRecord.STATE_INITIALIZED) {
                skickaFel("mikrofonen gick inte att öppna");
                return;
            }

            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, FREKVENS, 1);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, BITFART);
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);
            kodare = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            kodare.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            kodare.start();
            mik.startRecording();

            byte[] pcm = new byte[2048];
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long nivaSist = 0;

            while (kor) {
                int lasta = mik.read(pcm, 0, pcm.length);
                if (lasta <= 0) continue;

                long nu = System.currentTimeMillis();

                // Nivå skickas oavsett paus, flera gånger i sekunden.
                if (nu - nivaSist > 150) {
                    // With full 2048-byte reads (64 ms each) the gap first exceeds 150 ms on every
                    // third pass, so a level goes out about every 192 ms; nivaSist starts at 0, so
                    // the first pass always sends.
                    skickaNiva(pcm, lasta);
                    nivaSist = nu;
                }

                if (pausad) continue;

                // Mata kodaren, med kort väntan på en ledig buffert.
                int indeks = kodare.dequeueInputBuffer(10_000);
                if (indeks >= 0) {
                    ByteBuffer b = kodare.getInputBuffer(indeks);
                    b.clear();
                    b.put(pcm, 0, lasta);
                    // Wall-clock milliseconds times 1000 give the presentation time in
                    // microseconds.
                    kodare.queueInputBuffer(indeks, 0, lasta, nu * 1000L, 0);
                }

                // Töm kodarens utkö och buntar bitarna till större stycken.
                while (true) {
                    // Timeout 0 makes this non-blocking; any negative value, including try-again
                    // and format-change notices, ends draining until the next pass.
                    int ut = kodare.dequeueOutputBuffer(info, 0);
                    if (ut < 0) break;
                    // Codec-config buffers hold decoder setup that each ADTS header already
                    // carries, so they are returned without output.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        kodare.releaseOutputBuffer(ut, false);
                        continue;
                    }
                    ByteBuffer b = kodare.getOutputBuffer(ut);
                    b.position(info.offset);
                    b.limit(info.offset + info.size);
                    // The ADTS length counts the 7 header bytes too: a 200-byte AAC frame becomes
                    // a 207-byte ADTS frame.
                    byte[] ram = new byte[info.size + 7];
                    skrivAdts(ram, ram.length);
                    b.get(ram, 7, info.size);
                    hink.write(ram);
                    kodare.releaseOutputBuffer(ut, false);

                    // At 98304 bytes the bucket goes out as one bit event and is emptied, so a
                    // chunk can exceed this by one frame.
                    if (hink.size() >= BIT_BYTE) {
                        skickaBit(hink.toByteArray());
                        hink.reset();
                    }
                }
            }

            // Skicka det som är kvar av buntan.
            if (hink.size() > 0) skickaBit(hink.toByteArray());

        } catch (Exception e) {
            // The exception path skips the final flush, so audio still in the bucket is not sent;
            // a null message becomes the text "null".
            skickaFel(String.valueOf(e.getMessage()));
        } finally {
            try { if (mik != null) { if (mik.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) mik.stop(); mik.release(); } } catch (Exception ignorerad) {}
            try { if (kodare != null) { kodare.stop(); kodare.release(); } } catch (Exception ignorerad) {}
            // kor still holds only after an error; then the recording ends here as in stoppa.
            if (kor) {
                kor = false;
                Intent i = new Intent(getContext(), MypockerTjanst.class);
                i.setAction(MypockerTjanst.STOPPA);
                getContext().startService(i);
            }
        }
    }

    /// Skriver en sjubytes ADTS-huvudrad framför en AAC-ram.
    private void skrivAdts(byte[] ram, int langd) {
        int profil = 2;     // AAC-LC
        int ljudIndex = 8;  // 16000 Hz
        int kanaler = 1;    // mono
        ram[0] = (byte) 0xFF;
        ram[1] = (byte) 0xF1;
        ram[2] = (byte) (((profil - 1) << 6) + (ljudIndex << 2) + (kanaler >> 2));
        // langd is the 13-bit frame length split 2+8+3 bits over bytes 3 to 5; for 207, byte 3 =
        // 0x40, byte 4 = 207>>3 = 25, byte 5 = (7<<5)+0x1F = 0xFF.
        ram[3] = (byte) (((kanaler & 3) << 6) + (langd >> 11));
        ram[4] = (byte) ((langd & 0x7FF) >> 3);
        ram[5] = (byte) (((langd & 7) << 5) + 0x1F);
        ram[6] = (byte) 0xFC;
    }

    // Base64 without line breaks carries binary audio in the JSON event; byte is the decoded
    // length, so 98304 bytes arrive as 131072 characters.
    private void skickaBit(byte[] data) {
        JSObject h = new JSObject();
        h.put("data", Base64.encodeToString(data, Base64.NO_WRAP));
        h.put("byte", data.length);
        notifyListeners("bit", h);
    }

    private void skickaNiva(byte[] pcm, int langd) {
        long summa = 0;
        int prov = 0;
        for (int i = 0; i + 1 < langd; i += 2) {
            short s = (short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8));
            summa += (long) s * s;
            prov++;
        }
        // Scaled to full scale, so samples all at ±16384 give 0.5 and silence gives 0; a trailing
        // odd byte is skipped by the loop bound.
        double rms = prov > 0 ? Math.sqrt((double) summa / prov) / 32768.0 : 0;
        JSObject h = new JSObject();
        h.put("rms", rms);
        notifyListeners("niva", h);
    }

    private void skickaFel(String text) {
        JSObject h = new JSObject();
        h.put("fel", text);
        notifyListeners("fel", h);
    }
}
