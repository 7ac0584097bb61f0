/*
 * The README's example: what an app does with the library, run under Robolectric with the reader
 * stand-in (stubs/reader) plugged in. Run it alone: mvn -q test -Dtest=ReadmeExample
 */
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import br.com.peltemex.idbio.IDBio;
import br.com.peltemex.idbio.objects.DeviceIdentificationData;
import br.com.peltemex.idbio.objects.IdentifyBioData;
import standin.ReaderStandIn;
import standin.ShadowReaderUsbManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReaderUsbManager.class)
public class ReadmeExample {

    @Test
    public void run() {
        ReaderStandIn reader = new ReaderStandIn();
        reader.plugIn(true);
        reader.layFinger(32, 32, 128);

        IDBio.config(RuntimeEnvironment.getApplication());
        IDBio idBio = IDBio.getInstance();
        idBio.setOnChangeConnection(status -> System.out.println("status: " + status));
        idBio.startConnection();
        shadowOf(Looper.getMainLooper()).idle(); // the permission answer arrives on the main looper

        DeviceIdentificationData info = idBio.CIDBIO_GetDeviceInfo();
        System.out.println("device: version " + info.getVersion() + ", serial " + info.getSerialNumber() + ", model " + info.getModel());
        System.out.println("enroll as 7: " + idBio.CIDBIO_CaptureAndEnroll(7).getCodRet());
        IdentifyBioData found = idBio.CIDBIO_CaptureAndIdentify();
        System.out.println("identify: " + found.getCodRet() + ", id " + found.getId() + ", score " + found.getScore());

        reader.unplug();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
