/*
 * Exposes the reader's operations as blocking calls that each send one text command and wrap the
 * text reply. Each CIDBIO_ method builds the command from a name and, where there are arguments,
 * joins them with Utils.pipeJoin. It passes the command to getResponse and stores the reply in a
 * result object via setMensagemCompletaParaAC. getResponse installs a one-shot OnMessageWait
 * listener on IDBio, sends through sendCommand and blocks on a Resposta until the listener hands
 * over the reply. sendCommand records the message type on the USB handler, sets IDBio's processing
 * flag, and writes the command bytes ending in 0x0A. usbManager and its handler must be set before
 * any command is issued.
 */
package br.com.peltemex.idbio.communication;

import android.util.Base64;
import android.util.Log;

import br.com.peltemex.idbio.IDBio;
import br.com.peltemex.idbio.Resposta;
import br.com.peltemex.idbio.USBManager;
import br.com.peltemex.idbio.Utils;
import br.com.peltemex.idbio.enums.EnumMessages;
import br.com.peltemex.idbio.objects.BaseReturn;
import br.com.peltemex.idbio.objects.DeviceIdentificationData;
import br.com.peltemex.idbio.objects.IdentifyBioData;
import br.com.peltemex.idbio.objects.ImageData;
import br.com.peltemex.idbio.objects.ImageTemplateData;
import br.com.peltemex.idbio.objects.MathData;
import br.com.peltemex.idbio.objects.ScoreData;
import br.com.peltemex.idbio.objects.TemplateData;
import br.com.peltemex.idbio.objects.TemplateQualityData;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SendController {

    /**
     * Assigned outside this class. sendCommand dereferences it and its handler, so it must be
     * non-null before the first command.
     */
    protected USBManager usbManager;
    /**
     * One lock shared by every Resposta this controller creates.
     */
    private Lock lock = new ReentrantLock();

    public ImageData CIDBIO_CaptureImage() {
        // Blocks the calling thread until the reader replies, like every CIDBIO_ method here.
        String response = getResponse("GetDedo");

        ImageData imageData = new ImageData();
        imageData.setMensagemCompletaParaAC(response);

        return imageData;
    } /* end CIDBIO_CaptureImage() */

    public ImageData CIDBIO_CheckFingerprint() {
        String response = getResponse("GetDedoImmediate");

        ImageData imageData = new ImageData();
        imageData.setMensagemCompletaParaAC(response);

        return imageData;
    } /* CIDBIO_CheckFingerprint() */

    public ImageData CIDBIO_CaptureRawImage() {
        String response = getResponse("GetRawImage");

        ImageData imageData = new ImageData();
        imageData.setMensagemCompletaParaAC(response);

        return imageData;
    } /* end CIDBIO_CaptureRawImage() */

    public ImageData CIDBIO_CaptureAdjustedImage() {
        String response = getResponse("GetAdjustedImage");

        ImageData imageData = new ImageData();
        imageData.setMensagemCompletaParaAC(response);

        return imageData;
    } /* end CIDBIO_CaptureAdjustedImage() */

    public BaseReturn CIDBIO_CaptureAndEnroll(final int finger) {
        // The finger number is sent as a decimal argument after the command name.
        String message = Utils.pipeJoin(new String[]{"GetAdjustedImage", String.valueOf(finger)});
        String res = getResponse(message);

        BaseReturn baseReturn = new BaseReturn();
        baseReturn.setMensagemCompletaParaAC(res);

        return baseReturn;
    } /* end CIDBIO_CaptureAndEnroll() */

    public ImageTemplateData CIDBIO_CaptureImageAndTemplate() {
        String response = getResponse("GetFingerprint");

        ImageTemplateData imageTemplateData = new ImageTemplateData();
        imageTemplateData.setMensagemCompletaParaAC(response);

        return imageTemplateData;
    } /* end CIDBIO_CaptureImageAndTemplate() */

    public MathData CIDBIO_CaptureAndMatch(final int finger) {
        // The command carries the finger number as its argument, and MathData receives the full
        // reply text.
        String message = Utils.pipeJoin(new String[]{"MatchFingerprint", String.valueOf(finger)});
        String response = getResponse(message);

        MathData mathData = new MathData();
        mathData.setMensagemCompletaParaAC(response);

        return mathData;
    } /* end CIDBIO_CaptureAndMatch() */

    public TemplateData CIDBIO_GetTemplate(final int finger) {
        String message = Utils.pipeJoin(new String[]{"GetTemplate", String.valueOf(finger)});
        String response = getResponse(message);

        TemplateData templateData = new TemplateData();
        templateData.setMensagemCompletaParaAC(response);

        return templateData;
    } /* end CIDBIO_GetTemplate() */

    public BaseReturn CIDBIO_GetTemplateIDs() {
        String response = getResponse("ReadBio");
        // The raw reply is logged under its own tag before it is wrapped.
        Log.d("TAG_RESPONSE", response);

        BaseReturn baseReturn = new BaseReturn();
        baseReturn.setMensagemCompletaParaAC(response);

        return baseReturn;
    } /* end CIDBIO_GetTemplateIDs() */

    public BaseReturn CIDBIO_DeleteTemplate(final int finger) {
        String message = Utils.pipeJoin(new String[]{"DeleteBio", String.valueOf(finger)});
        String response = getResponse(message);

        BaseReturn baseReturn = new BaseReturn();
        baseReturn.setMensagemCompletaParaAC(response);

        return baseReturn;
    } /* end CIDBIO_DeleteTemplate() */

    public BaseReturn CIDBIO_DeleteAllTemplates() {
        // Takes no argument, unlike DeleteBio, which names a single finger.
        String response = getResponse("DeleteAll");
        BaseReturn baseReturn = new BaseReturn();
        baseReturn.setMensagemCompletaParaAC(response);

        return baseReturn;
    }

    public TemplateData CIDBIO_MergeTemplates(final String template1, final String template2, final String template3) {
        // The three templates are passed as they are, as separate arguments, in the given order.
        String message = Utils.pipeJoin(new String[]{"MergeTemplates", template1, template2, template3});
        String response = getResponse(message);

        TemplateData templateData = new TemplateData();
        templateData.setMensagemCompletaParaAC(response);

        return templateData;
    } /* end CIDBIO_MergeTemplates() */

    public ScoreData CIDBIO_MatchTemplates(final String template1, final String template2) {
        // ScoreData receives the reader's reply to the comparison of the two templates.
        String message = Utils.pipeJoin(new String[]{"MatchTemplates", template1, template2});
        String response = getResponse(message);

        ScoreData scoreData = new ScoreData();
        scoreData.setMensagemCompletaParaAC(response);

        return scoreData;
    } /* end CIDBIO_MatchTemplates() */

    public ScoreData CIDBIO_MatchTemplateByID(final int id, final String template) {
        // The stored id goes first, then the template to compare against it.
        String message = Utils.pipeJoin(new String[]{"MatchTemplateByID", String.valueOf(id), template});
        String response = getResponse(message);

        ScoreData scoreData = new ScoreData();
        scoreData.setMensagemCompletaParaAC(response);

        return scoreData;
    } /* end CIDBIO_MatchTemplateByID() */

    public IdentifyBioData CIDBIO_CaptureAndIdentify() {
        String response = getResponse("IdentifyBio");

        IdentifyBioData identifyBioData = new IdentifyBioData();
        identifyBioData.setMensagemCompletaParaAC(response);

        return identifyBioData;
    } /* end CIDBIO_CaptureAndIdentify() */

    /**
     * The raw image bytes are sent Base64-encoded, with width and height as decimal strings. For
     * example, a 2×2 image of 4 bytes becomes 8 Base64 characters.
     */
    public TemplateQualityData CIDBIO_ExtractTemplateFromImage(final long imageWidth, final long imageHeight, final byte[] image) {
        // NO_WRAP: a line break would be taken as the 0x0A that ends the command.
        String img64 = Base64.encodeToString(image, Base64.NO_WRAP);
        String message = Utils.pipeJoin(new String[]{"ExtractTemplate", String.valueOf(imageWidth), String.valueOf(imageHeight), img64});
        String response = getResponse(message);

        TemplateQualityData templateQualityData = new TemplateQualityData();
        templateQualityData.setMensagemCompletaParaAC(response);

        return templateQualityData;
    } /* end CIDBIO_ExtractTemplateFromImage() */

    public BaseReturn CIDBIO_SetParameter(final int type) {
        String message = Utils.pipeJoin(new String[]{"SetConfig", String.valueOf(type)});
        String response = getResponse(message);

        BaseReturn baseReturn = new BaseReturn();
        baseReturn.setMensagemCompletaParaAC(response);

        return baseReturn;
    } /* end CIDBIO_SetParameter() */

    public BaseReturn CIDBIO_UpdateFirmware(final String firmware) {
        // The checksum of the firmware string is appended as the last argument.
        String message = Utils.pipeJoin(new String[]{"UpdateFirmware", firmware, String.valueOf(Utils.calculateChecksum(firmware))});
        String response = getResponse(message);

        BaseReturn baseReturn = new BaseReturn();
        baseReturn.setMensagemCompletaParaAC(response);

        return baseReturn;
    } /* end CIDBIO_UpdateFirmware() */

    public BaseReturn CIDBIO_SaveTemplate(final int id, final String template) {
        // The id goes before the template, the same order as MatchTemplateByID.
        String message = Utils.pipeJoin(new String[]{"SaveTemplate", String.valueOf(id), template});
        String response = getResponse(message);

        BaseReturn baseReturn = new BaseReturn();
        baseReturn.setMensagemCompletaParaAC(response);

        return baseReturn;
    } /* end CIDBIO_SaveTemplate() */

    public DeviceIdentificationData CIDBIO_GetDeviceInfo() {
        // Takes no arguments, and the reply is wrapped in DeviceIdentificationData.
        String response = getResponse("GetDeviceIdentification");

        DeviceIdentificationData deviceData = new DeviceIdentificationData();
        deviceData.setMensagemCompletaParaAC(response);

        return deviceData;
    }

    ///////////////////////////////////////////////////////

    private synchronized String getResponse(final String command) {
        // Synchronized: a second caller waits here until the first one has its reply, instead of
        // having its command dropped and its listener replace the first one's.
        // The listener is installed before sending so that a fast reply is not missed. It removes
        // itself before signalling, so a later reply cannot reach this Resposta.
        final Resposta resposta = new Resposta(lock);
        // The listener is stored on the shared IDBio instance, so only one waiter can be
        // registered at a time.
        IDBio.getInstance().setOnMessageWaitListener(new IDDeviceListeners.OnMessageWait() {
            @Override
            public void complete(String message) {
                IDBio.getInstance().setOnMessageWaitListener(null);
                resposta.responder(message);
            }
        });

        // Every command is sent with the MESSAGE_RECEIVE type, whatever operation it is.
        sendCommand(EnumMessages.MESSAGE_RECEIVE, command);

        // Returns the exact text passed to responder by the listener.
        return resposta.awaitRespondido();
    }

    /**
     * Writes only while IDBio is not processing, and sets processing before writing. Clearing the
     * flag is left to the code that receives the reply.
     */
    private void sendCommand(final EnumMessages type, final String command) {
        Log.d(IDBio.TAG, "SEND: " + type.toString());

        // envia somente se nenhum comando estiver aguardando resposta
        if (!IDBio.getInstance().isProcessing()) {
            // The type is handed to the USB handler before the bytes go out, so it is in place
            // when the reply arrives. getHandler must not return null here.
            usbManager.getHandler().setLastCommand(type);

            // bloqueia novos envios ate a resposta chegar
            IDBio.getInstance().setProcessing(true);

            Log.d(IDBio.TAG, "SEND_COMMAND ::: " + command);

            // USBManager.sendData also checks IDBio's connected status and only logs when
            // disconnected.
            usbManager.sendData(dataWithParams(command));

        } else {
            Log.d(IDBio.TAG, "Serial port waiting for reply");
        }
    }

    private byte[] dataWithParams(final String command) {
        // Converts the command to bytes and appends the terminator. The hex round trip adds byte
        // 0x0A, so "ReadBio" (7 bytes) is sent as 8 bytes ending in 0x0A.
        byte[] commandBytes = command.getBytes();

        String hex = Utils.byte2hex(commandBytes);
        hex = hex + "0A"; // 0A define o fim do dado
        return Utils.hexString2Byte(hex);
    }

}
