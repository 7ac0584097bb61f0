/*
 * Checks the parsing rules of the result objects and the USB handler directly, without a reader. A
 * checksum that does not match its field turns a success code into ERROR_COMM_USB, while an error
 * code is kept even when its checksum is wrong. A reply with another field count leaves the object
 * as it was, and a code with no constant gives null. Chunks from the serial port are joined until
 * a chunk ends in a newline.
 */
package br.com.peltemex.idbio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import br.com.peltemex.idbio.enums.EnumCIDBIO;
import br.com.peltemex.idbio.enums.EnumMessages;
import br.com.peltemex.idbio.objects.BaseReturn;
import br.com.peltemex.idbio.objects.ImageData;
import br.com.peltemex.idbio.objects.ImageTemplateData;
import br.com.peltemex.idbio.objects.ScoreData;
import br.com.peltemex.idbio.objects.TemplateData;
import br.com.peltemex.idbio.objects.TemplateQualityData;

/**
 * The rules that the jobs rest on: replies joined from chunks, field counts, checksums and codes.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void resultObjects_checksumMismatchGivesCommError_unlessAnErrorIsThere() {
        ImageData image = new ImageData();
        // Checksum 1 is not the byte sum of "AA==", which is 65 + 65 + 61 + 61 = 252.
        image.setMensagemCompletaParaAC("0|1|1|1|AA==");
        assertEquals(EnumCIDBIO.ERROR_COMM_USB, image.getCodRet());

        ImageTemplateData imageTemplate = new ImageTemplateData();
        // The image checksum is right here; it is the template's checksum 1 against "T" (84) that
        // fails.
        imageTemplate.setMensagemCompletaParaAC("0|1|1|" + Utils.calculateChecksum("AA==") + "|AA==|50|1|T");
        assertEquals(EnumCIDBIO.ERROR_COMM_USB, imageTemplate.getCodRet());

        TemplateQualityData templateQuality = new TemplateQualityData();
        templateQuality.setMensagemCompletaParaAC("0|50|1|T");
        assertEquals(EnumCIDBIO.ERROR_COMM_USB, templateQuality.getCodRet());

        TemplateData template = new TemplateData();
        // Code -14 is kept although its checksum 1 is wrong.
        template.setMensagemCompletaParaAC("-14|1|T");
        assertEquals(EnumCIDBIO.ERROR_NO_TEMPLATE_WITH_ID, template.getCodRet());
        template.setMensagemCompletaParaAC("0|" + Utils.calculateChecksum("T") + "|T");
        assertEquals(EnumCIDBIO.SUCCESS, template.getCodRet());
    }

    @Test
    public void resultObjects_otherFieldCountLeavesObject_unknownCodeIsNull() {
        ScoreData score = new ScoreData();
        score.setMensagemCompletaParaAC("0|7|extra");
        assertEquals(EnumCIDBIO.ERROR_UNKNOWN, score.getCodRet());
        assertEquals(0, score.getScore());

        BaseReturn unknown = new BaseReturn();
        // A code that matches no EnumCIDBIO constant leaves getCodRet null.
        unknown.setMensagemCompletaParaAC("-22");
        assertNull(unknown.getCodRet());
    }

    @Test
    public void usbHandler_joinsChunksUntilTheTerminatorEndsTheReply() {
        List<String> replies = new ArrayList<>();
        IDBio.getInstance().setOnMessageWaitListener(replies::add);
        USBHandler handler = new USBHandler(Looper.getMainLooper());
        handler.setLastCommand(EnumMessages.MESSAGE_RECEIVE);

        // A newline ends a reply only when it ends a chunk. "0|a\nb" keeps its inner newline,
        // "c|d" is appended, "\n" completes the first reply, and "0|e\n" gives the second.
        for (String chunk : new String[]{"0|a\nb", "c|d", "\n", "0|e\n"}) {
            handler.handleMessage(Message.obtain(handler, USBManager.MESSAGE_FROM_SERIAL_PORT, chunk.getBytes()));
        }
        // Clears the listener set on the shared instance.
        IDBio.getInstance().setOnMessageWaitListener(null);

        assertEquals(List.of("0|a\nbc|d", "0|e"), replies);
    }
}
