/*
 * Parses a five-field image response of status, width, height, image checksum and Base64 image. It
 * decodes the image and downgrades the status when the checksum fails. ImageTemplateData passes 8
 * fields to reuse this parsing.
 */
package br.com.peltemex.idbio.objects;

import android.util.Base64;

import br.com.peltemex.idbio.Utils;
import br.com.peltemex.idbio.enums.EnumCIDBIO;

public class ImageData extends BaseReturn{
	private long width = 0;
	private long height = 0;
	private byte[] img = {};
	
	public long getWidth() {
		return width;
	}

	public void setWidth(long width) {
		this.width = width;
	}

	public long getHeight() {
		return height;
	}

	public void setHeight(long height) {
		this.height = height;
	}

	public byte[] getImg() {
		return img;
	}

	public void setImg(byte[] img) {
		this.img = img;
	}

	@Override
	public void setMensagemCompletaParaAC(String mensagem) {
		setMensagemCompletaParaAC(mensagem, 5);
	}

	/**
	 * tamanhoArray is the exact field count expected. On any other count nothing is set and the
	 * status stays at its previous value.
	 */
	public void setMensagemCompletaParaAC(String mensagem, int tamanhoArray) {
		String[] response = Utils.stringArray(mensagem);
		if(response.length == tamanhoArray) {
			super.setMensagemCompletaParaAC(mensagem);
			this.width = Long.parseLong(response[1]);
			this.height = Long.parseLong(response[2]);
			this.img = Base64.decode(response[4], Base64.DEFAULT);
			// On checksum mismatch keep an existing error code, otherwise report a communication error
			if(!Utils.validateChecksum(response[4], Long.parseLong(response[3]))) {
				// For example, SUCCESS (0) or WARNING_ALREADY_INIT (1) become ERROR_COMM_USB (-7),
				// while ERROR_CAPTURE_TIMEOUT (-6) is kept.
				this.setCodRet(this.getCodRet() != null && this.getCodRet().getCod() < EnumCIDBIO.SUCCESS.getCod()?this.getCodRet():EnumCIDBIO.ERROR_COMM_USB);
			}
		}
	}
}
