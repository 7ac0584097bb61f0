/*
 * Drives the library through IDBio as an app would, against a simulated reader plugged into
 * Robolectric's USB host. Each test calls connect, which plugs the reader in with permission,
 * starts the connection and runs the main looper, where the permission answer and USB broadcasts
 * are delivered. The statuses the library reports are collected in a list through the listener set
 * in setUp. tearDown unplugs the reader whenever a test left the library connected, so the next
 * test starts disconnected.
 */
package br.com.peltemex.idbio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import br.com.peltemex.idbio.enums.EnumCIDBIO;
import br.com.peltemex.idbio.enums.EnumStatus;
import br.com.peltemex.idbio.objects.DeviceIdentificationData;
import br.com.peltemex.idbio.objects.IdentifyBioData;
import br.com.peltemex.idbio.objects.ImageData;
import br.com.peltemex.idbio.objects.ImageTemplateData;
import br.com.peltemex.idbio.objects.TemplateQualityData;
import standin.ReaderStandIn;
import standin.ShadowReaderUsbManager;

/**
 * The library's jobs, driven through IDBio as an app does, against the reader stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReaderUsbManager.class)
public class JobsTest {

    private final IDBio idBio = IDBio.getInstance();
    /**
     * Every status reported, in order; tests compare it with exact lists, so one extra report
     * fails them.
     */
    private final List<EnumStatus> statuses = new ArrayList<>();
    /**
     * A fresh simulated reader per test, with no templates and no finger until a test adds them.
     */
    private final ReaderStandIn reader = new ReaderStandIn();

    @Before
    public void setUp() {
        // Gives the library the application context before any test starts a connection.
        IDBio.config(RuntimeEnvironment.getApplication());
        // Set anew for each test object, so reports go into this object's own list.
        idBio.setOnChangeConnection(statuses::add);
    }

    @After
    public void tearDown() {
        // Unplugs only when connected; the detach broadcast is then handled once the looper idles.
        if (idBio.isConnected()) {
            reader.unplug();
            idle();
        }
    }

    /**
     * Runs everything queued on the main looper, such as the permission answer that
     * requestPermission sends and the detach broadcasts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void connect() {
        reader.plugIn(true);
        idBio.startConnection();
        idle();
        // Fails here if the permission answer did not lead to a connection.
        assertTrue(idBio.isConnected());
    }

    @Test
    public void connect_reportsStatus_andNotWithoutReaderOrPermission() {
        // With no reader plugged in, the library reports DISCONNECTED exactly once and stays
        // disconnected.
        idBio.startConnection();
        idle();
        assertEquals(Arrays.asList(EnumStatus.DISCONNECTED), statuses);
        assertFalse(idBio.isConnected());

        // A reader that is present but refused permission must not connect either; its unplug is
        // idled so that its broadcast is handled before the later connect.
        reader.plugIn(false);
        idBio.startConnection();
        idle();
        assertFalse(idBio.isConnected());
        reader.unplug();
        idle();

        connect();
        // Only the last status is checked, since the earlier steps may have added more.
        assertEquals(EnumStatus.CONNECTED, statuses.get(statuses.size() - 1));
    }

    @Test
    public void unplug_disconnects_andStartConnectionConnectsAgain() {
        connect();
        // A different device with other vendor and product ids; the library must ignore its detach
        // and stay connected.
        UsbDevice other = new UsbDevice.Builder("/dev/bus/usb/001/009", 1, 2, 0, 0, 0, "Other", "Keyboard", "1.0",
                new UsbConfiguration[0], null, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return null;
                    }
                });
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, other));
        idle();
        assertTrue(idBio.isConnected());

        reader.unplug();
        idle();
        // Exactly one CONNECTED and then one DISCONNECTED: the other device's detach added no
        // status.
        assertEquals(Arrays.asList(EnumStatus.CONNECTED, EnumStatus.DISCONNECTED), statuses);
        assertFalse(idBio.isConnected());

        // Reconnecting after an unplug must work, shown by a command that needs the reader to
        // answer.
        connect();
        assertEquals(EnumCIDBIO.SUCCESS, idBio.CIDBIO_GetDeviceInfo().getCodRet());
    }

    @Test
    public void captureImage_givesTheFingersImage_orNoFinger() {
        connect();
        // A 4 by 3 finger of grey 200 is 12 bytes, all equal to 200, which each of the four
        // capture calls must return unchanged.
        reader.layFinger(4, 3, 200);
        byte[] expected = new byte[12];
        Arrays.fill(expected, (byte) 200);
        for (ImageData image : Arrays.asList(idBio.CIDBIO_CaptureImage(), idBio.CIDBIO_CheckFingerprint(),
                idBio.CIDBIO_CaptureRawImage(), idBio.CIDBIO_CaptureAdjustedImage())) {
            assertEquals(EnumCIDBIO.SUCCESS, image.getCodRet());
            assertEquals(4, image.getWidth());
            assertEquals(3, image.getHeight());
            assertArrayEquals(expected, image.getImg());
        }

        reader.liftFinger();
        assertEquals(EnumCIDBIO.ERROR_NO_FINGER_DETECTED, idBio.CIDBIO_CaptureImage().getCodRet());
    }

    @Test
    public void captureImageAndTemplate_givesTheTemplateThatExtractGives() {
        connect();
        reader.layFinger(8, 8, 90);
        ImageTemplateData captured = idBio.CIDBIO_CaptureImageAndTemplate();
        assertEquals(EnumCIDBIO.SUCCESS, captured.getCodRet());
        // Quality is the mean brightness on a 0 to 100 scale: grey 90 gives 90 * 100 / 255 = 35
        // after integer division.
        assertEquals(35, captured.getQuality());

        TemplateQualityData extracted = idBio.CIDBIO_ExtractTemplateFromImage(8, 8, captured.getImg());
        assertEquals(EnumCIDBIO.SUCCESS, extracted.getCodRet());
        assertEquals(captured.getTemplate(), extracted.getTemplate());
    }

    @Test
    public void enroll_thenIdentifyFindsTheId_andVerifyScoresIt() {
        connect();
        // Enrolling under id 5 stores this finger's template, so later captures of the same finger
        // match it.
        reader.layFinger(6, 6, 50);
        assertEquals(EnumCIDBIO.SUCCESS, idBio.CIDBIO_CaptureAndEnroll(5).getCodRet());

        IdentifyBioData identified = idBio.CIDBIO_CaptureAndIdentify();
        assertEquals(EnumCIDBIO.SUCCESS, identified.getCodRet());
        assertEquals(5, identified.getId());
        assertEquals(ReaderStandIn.MATCH_SCORE, idBio.CIDBIO_CaptureAndMatch(5).getScore());
        // Id 6 was never stored, so matching against it reports the missing template rather than a
        // zero score.
        assertEquals(EnumCIDBIO.ERROR_NO_TEMPLATE_WITH_ID, idBio.CIDBIO_CaptureAndMatch(6).getCodRet());
    }

    @Test
    public void templatesOnTheReader_saveListGetDelete() {
        connect();
        // Saved ids come back in ascending order after the code, as 0|1|2.
        assertEquals(EnumCIDBIO.SUCCESS, idBio.CIDBIO_SaveTemplate(1, "AAAA").getCodRet());
        assertEquals(EnumCIDBIO.SUCCESS, idBio.CIDBIO_SaveTemplate(2, "BBBB").getCodRet());
        assertEquals("0|1|2", idBio.CIDBIO_GetTemplateIDs().getMensagemCompletaParaAC());
        assertEquals("BBBB", idBio.CIDBIO_GetTemplate(2).getTemplate());

        assertEquals(EnumCIDBIO.SUCCESS, idBio.CIDBIO_DeleteTemplate(1).getCodRet());
        assertEquals("0|2", idBio.CIDBIO_GetTemplateIDs().getMensagemCompletaParaAC());
        assertEquals(EnumCIDBIO.SUCCESS, idBio.CIDBIO_DeleteAllTemplates().getCodRet());
        // Once no templates remain, listing ids gives a warning code instead of success.
        assertEquals(EnumCIDBIO.WARNING_NO_IDS_ON_DEVICE, idBio.CIDBIO_GetTemplateIDs().getCodRet());
    }

    @Test
    public void workOnTemplates_matchMergeExtract() {
        connect();
        idBio.CIDBIO_SaveTemplate(3, "CCCC");
        assertEquals(ReaderStandIn.MATCH_SCORE, idBio.CIDBIO_MatchTemplates("CCCC", "CCCC").getScore());
        assertEquals(0, idBio.CIDBIO_MatchTemplates("CCCC", "DDDD").getScore());
        assertEquals(ReaderStandIn.MATCH_SCORE, idBio.CIDBIO_MatchTemplateByID(3, "CCCC").getScore());
        // Merging succeeds only when all three templates are equal, and it returns that template.
        assertEquals("CCCC", idBio.CIDBIO_MergeTemplates("CCCC", "CCCC", "CCCC").getTemplate());

        byte[] image = new byte[10 * 10]; // its Base64 is longer than one 76-character line
        TemplateQualityData extracted = idBio.CIDBIO_ExtractTemplateFromImage(10, 10, image);
        assertEquals(EnumCIDBIO.SUCCESS, extracted.getCodRet());
        assertEquals(ReaderStandIn.template(image), extracted.getTemplate());
    }

    @Test
    public void theReaderItself_infoParameterFirmware() throws InterruptedException {
        connect();
        // two callers at once: the second waits for the first's reply, then gets its own
        List<DeviceIdentificationData> answers = Collections.synchronizedList(new ArrayList<>());
        Thread first = new Thread(() -> answers.add(idBio.CIDBIO_GetDeviceInfo()));
        Thread second = new Thread(() -> answers.add(idBio.CIDBIO_GetDeviceInfo()));
        first.start();
        second.start();
        // Each join waits at most 20 seconds, so a stalled reply fails the size check instead of
        // hanging the test.
        first.join(20_000);
        second.join(20_000);
        // Both threads must have got an answer, in whichever order they finished.
        assertEquals(2, answers.size());
        assertEquals(EnumCIDBIO.SUCCESS, answers.get(0).getCodRet());
        assertEquals(EnumCIDBIO.SUCCESS, answers.get(1).getCodRet());

        DeviceIdentificationData info = idBio.CIDBIO_GetDeviceInfo();
        assertEquals(EnumCIDBIO.SUCCESS, info.getCodRet());
        assertEquals("1.0.0", info.getVersion());
        assertEquals("0001", info.getSerialNumber());
        assertEquals("stand-in", info.getModel());

        assertEquals(EnumCIDBIO.SUCCESS, idBio.CIDBIO_SetParameter(1).getCodRet());
        // SUCCESS here needs the firmware text to reach the reader along with a matching byte-sum
        // checksum.
        assertEquals(EnumCIDBIO.SUCCESS, idBio.CIDBIO_UpdateFirmware("firmware v2").getCodRet());
    }
}
